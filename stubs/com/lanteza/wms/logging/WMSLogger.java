/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.logging;

import org.apache.log4j.Logger;

/** The server's logger: a log4j logger under the server's name. */
public class WMSLogger {
	private final Logger logger;

	WMSLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void error(Object message) {
		logger.error(message);
	}
}
