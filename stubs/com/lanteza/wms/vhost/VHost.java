/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.vhost;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.http.HTTPServer;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.util.IdleWorkersUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A virtual host: its host ports (served over HTTP), applications and counters. Applications exist
 * where the server home has a folder applications/NAME.
 */
public class VHost implements IVHost {
	private final String name;
	private final String home;
	private final HostPortList hostPorts;
	private final List<IApplicationNotify> applicationListeners = new CopyOnWriteArrayList<IApplicationNotify>();
	private final Map<String, Application> applications = new ConcurrentHashMap<String, Application>();
	private final List<HTTPServer> httpServers = new ArrayList<HTTPServer>();
	private final IdleWorkersUtil idleWorkers = new IdleWorkersUtil();
	private final ConnectionCounter connectionCounter = new ConnectionCounter();
	private final IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private final AtomicInteger netConnectionIds = new AtomicInteger();
	private int fileIOPoolSize = 16;
	private int idleCheckFrequency = 250;
	private int idleMinimumWaitTime = 50;
	private int netConnectionIdleFrequency = 250;
	private boolean running = true;

	public VHost(String name, String home, HostPortList hostPorts) {
		this.name = name;
		this.home = home;
		this.hostPorts = hostPorts;
	}

	public String getName() {
		return name;
	}

	public void setFileIOPoolSize(int size) {
		this.fileIOPoolSize = size;
	}

	public void setIdleCheckFrequency(int frequency) {
		this.idleCheckFrequency = frequency;
	}

	public void setIdleMinimumWaitTime(int time) {
		this.idleMinimumWaitTime = time;
	}

	public void setNetConnectionIdleFrequency(int frequency) {
		this.netConnectionIdleFrequency = frequency;
	}

	public HostPortList getHostPortsList() {
		return hostPorts;
	}

	public void addApplicationListener(IApplicationNotify listener) {
		applicationListeners.add(listener);
	}

	public synchronized IApplication getApplication(String appName) {
		Application application = applications.get(appName);
		if (application == null && running && new File(home, "applications/" + appName).isDirectory()) {
			application = new Application(appName, this);
			applications.put(appName, application);
			for (IApplicationNotify listener : applicationListeners)
				listener.onApplicationCreate(application);
		}
		return application;
	}

	/** Starts serving HTTP on every host port, after binding its providers. */
	public synchronized void startHTTP(int bindPort) throws IOException {
		for (int i = 0; i < hostPorts.size(); i++) {
			HostPort hostPort = hostPorts.get(i);
			for (IHTTPProvider2 provider : hostPort.getHttpProviders())
				provider.onBind(this, hostPort);
			HTTPServer server = new HTTPServer(this, hostPort, bindPort);
			httpServers.add(server);
		}
	}

	/** The port the first host port really listens on (the bind port may be 0: any free port). */
	public int getListenPort() {
		return httpServers.isEmpty() ? -1 : httpServers.get(0).getListenPort();
	}

	public boolean isRunning() {
		return running;
	}

	/** Stops the HTTP servers and the applications (their modules' onAppStop), then tells the vhost listeners. */
	public void shutdown() {
		synchronized (this) {
			if (!running)
				return;
			running = false;
		}
		for (HTTPServer server : httpServers)
			server.stop();
		for (Application application : applications.values())
			application.shutdown();
		for (IApplicationNotify listener : applicationListeners)
			for (Application application : applications.values())
				listener.onApplicationDestroy(application);
		for (IVHostNotify listener : VHostSingleton.getVHostListeners())
			listener.onVHostShutdownStart(this);
		for (IVHostNotify listener : VHostSingleton.getVHostListeners())
			listener.onVHostShutdownComplete(this);
	}

	public IdleWorkersUtil getIdleWorkers() {
		return idleWorkers;
	}

	public int getNextNetConnectionId() {
		return netConnectionIds.incrementAndGet();
	}

	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}
}
