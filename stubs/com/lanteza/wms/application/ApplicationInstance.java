/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCasterStreamLookup;
import com.lanteza.wms.mediacaster.RTPMediaCaster;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** An instance of an application: its modules, settings and media casters. */
public class ApplicationInstance implements IApplicationInstance {
	private final String name;
	private final Application application;
	private final Map<String, ModuleItem> moduleList = Collections.synchronizedMap(new LinkedHashMap<String, ModuleItem>());
	private final WMSProperties properties = new WMSProperties();
	private final MediaCasterStreamLookup mediaCasterStreams = new MediaCasterStreamLookup();
	private final List<IMediaCasterNotify2> mediaCasterListeners = new CopyOnWriteArrayList<IMediaCasterNotify2>();
	private String streamType = "default";
	private int applicationTimeout = 60000;
	private int rtspSessionTimeout = 90000;
	private Object mediaCasterValidator;
	private String streamStorageDir = "";

	public ApplicationInstance(String name, Application application) {
		this.name = name;
		this.application = application;
	}

	public IApplication getApplication() {
		return application;
	}

	public String getName() {
		return name;
	}

	public Map<String, ModuleItem> getModuleList() {
		return moduleList;
	}

	public Object getModuleInstance(String moduleName) {
		ModuleItem item = moduleList.get(moduleName);
		return item == null ? null : item.getInstance();
	}

	public IVHost getVHost() {
		return application.getVHost();
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public void setApplicationTimeout(int timeout) {
		this.applicationTimeout = timeout;
	}

	public void setRTSPSessionTimeout(int timeout) {
		this.rtspSessionTimeout = timeout;
	}

	public void setMediaCasterValidator(Object validator) {
		this.mediaCasterValidator = validator;
	}

	public void setStreamStorageDir(String dir) {
		this.streamStorageDir = dir;
	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public MediaCasterStreamLookup getMediaCasterStreams() {
		return mediaCasterStreams;
	}

	/** Pulls the stream that the file streamName in the storage dir names (type "rtp": RTSP). */
	public void startMediaCasterStream(String streamName, String mediaCasterType) {
		RTPMediaCaster.start(streamStorageDir, mediaCasterStreams, mediaCasterListeners, streamName, mediaCasterType);
	}

	public void stopMediaCasterStream(String streamName) {
		RTPMediaCaster.stop(mediaCasterStreams, streamName);
	}

	public void addMediaCasterListener(IMediaCasterNotify2 listener) {
		mediaCasterListeners.add(listener);
	}

	public void removeMediaCasterListener(IMediaCasterNotify2 listener) {
		mediaCasterListeners.remove(listener);
	}

	/** Calls onAppStop(IApplicationInstance) of every module that has one, in list order. */
	void shutdown() {
		List<ModuleItem> items;
		synchronized (moduleList) {
			items = new ArrayList<ModuleItem>(moduleList.values());
		}
		for (ModuleItem item : items) {
			Object module = item.getInstance();
			if (module == null)
				continue;
			try {
				Method onAppStop = module.getClass().getMethod("onAppStop", IApplicationInstance.class);
				onAppStop.invoke(module, this);
			} catch (NoSuchMethodException e) {
				// a module need not handle the stop
			} catch (Exception e) {
				System.err.println("Module " + module.getClass().getName() + " failed to stop: " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		RTPMediaCaster.stopAll(mediaCasterStreams);
	}
}
