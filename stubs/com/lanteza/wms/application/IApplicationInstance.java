/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCasterStreamLookup;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IApplicationInstance {
	IApplication getApplication();

	String getName();

	Map<String, ModuleItem> getModuleList();

	/** The instance of the module listed under name, or null. */
	Object getModuleInstance(String name);

	IVHost getVHost();

	void setStreamType(String streamType);

	void setApplicationTimeout(int timeout);

	void setRTSPSessionTimeout(int timeout);

	void setMediaCasterValidator(Object validator);

	void setStreamStorageDir(String dir);

	String getStreamStorageDir();

	WMSProperties getProperties();

	MediaCasterStreamLookup getMediaCasterStreams();

	/** Starts pulling the stream that the file streamName in the storage dir names. */
	void startMediaCasterStream(String streamName, String mediaCasterType);

	void stopMediaCasterStream(String streamName);

	void addMediaCasterListener(IMediaCasterNotify2 listener);

	void removeMediaCasterListener(IMediaCasterNotify2 listener);
}
