/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An application of a vhost, with its instances. */
public class Application implements IApplication {
	private final String name;
	private final IVHost vhost;
	private final List<IApplicationInstanceNotify> instanceListeners = new CopyOnWriteArrayList<IApplicationInstanceNotify>();
	private final Map<String, ApplicationInstance> instances = new ConcurrentHashMap<String, ApplicationInstance>();

	public Application(String name, IVHost vhost) {
		this.name = name;
		this.vhost = vhost;
	}

	public String getName() {
		return name;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener) {
		instanceListeners.add(listener);
	}

	public synchronized IApplicationInstance getAppInstance(String instanceName) {
		ApplicationInstance instance = instances.get(instanceName);
		if (instance == null) {
			instance = new ApplicationInstance(instanceName, this);
			instances.put(instanceName, instance);
			for (IApplicationInstanceNotify listener : instanceListeners)
				listener.onApplicationInstanceCreate(instance);
		}
		return instance;
	}

	/** Stops every instance: its modules' onAppStop, then the instance listeners. */
	public synchronized void shutdown() {
		for (ApplicationInstance instance : instances.values()) {
			instance.shutdown();
			for (IApplicationInstanceNotify listener : instanceListeners)
				listener.onApplicationInstanceDestroy(instance);
		}
		instances.clear();
	}
}
