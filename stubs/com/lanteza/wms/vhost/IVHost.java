/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.vhost;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.util.IdleWorkersUtil;

public interface IVHost {
	String getName();

	void setFileIOPoolSize(int size);

	void setIdleCheckFrequency(int frequency);

	void setIdleMinimumWaitTime(int time);

	void setNetConnectionIdleFrequency(int frequency);

	HostPortList getHostPortsList();

	void addApplicationListener(IApplicationNotify listener);

	/** The named application, created (and its listeners told) on the first call. */
	IApplication getApplication(String name);

	void shutdown();

	IdleWorkersUtil getIdleWorkers();

	int getNextNetConnectionId();

	ConnectionCounter getConnectionCounter();

	IOPerformanceCounter getIoPerformanceCounter();
}
