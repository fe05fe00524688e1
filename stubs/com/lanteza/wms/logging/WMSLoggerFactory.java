/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.logging;

public class WMSLoggerFactory {
	/** The logger of a class; null gives the server's own logger. */
	public static WMSLogger getLogger(Class<?> cls) {
		return new WMSLogger(cls == null ? "server" : cls.getName());
	}
}
