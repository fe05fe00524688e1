/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

public interface IServer {
	WMSProperties getProperties();

	void setInitiateWOWZConnections(boolean initiate);

	void setRestServerEnabled(boolean enabled);

	void setCoreHandlerPoolSize(int size);

	void setCoreTransportPoolSize(int size);

	String getVersion();

	String getDateStarted();

	String getTimeRunning();
}
