/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

import java.util.Date;

/** The running server: its properties, start time and pool settings. */
public class Server implements IServer {
	public static final String VERSION = "Stand-in server 1.0";
	private static Server instance;

	private final WMSProperties properties;
	private final Date started = new Date();
	private boolean initiateWOWZConnections = true;
	private boolean restServerEnabled = true;
	private int coreHandlerPoolSize = 60;
	private int coreTransportPoolSize = 40;

	public Server(WMSProperties properties) {
		this.properties = properties;
		instance = this;
	}

	public static Server getInstance() {
		return instance;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setInitiateWOWZConnections(boolean initiate) {
		this.initiateWOWZConnections = initiate;
	}

	public void setRestServerEnabled(boolean enabled) {
		this.restServerEnabled = enabled;
	}

	public void setCoreHandlerPoolSize(int size) {
		this.coreHandlerPoolSize = size;
	}

	public void setCoreTransportPoolSize(int size) {
		this.coreTransportPoolSize = size;
	}

	public String getVersion() {
		return VERSION;
	}

	/** As Date.toString(), e.g. "Thu Dec 17 15:38:26 UTC 2026". */
	public String getDateStarted() {
		return started.toString();
	}

	public String getTimeRunning() {
		long seconds = (System.currentTimeMillis() - started.getTime()) / 1000;
		return (seconds / 86400) + " days " + (seconds / 3600 % 24) + " hours " + (seconds / 60 % 60) + " minutes "
				+ (seconds % 60) + " seconds";
	}
}
