/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.vhost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the vhost listeners that server listeners register; every vhost tells them. */
public class VHostSingleton {
	private static final List<IVHostNotify> listeners = new CopyOnWriteArrayList<IVHostNotify>();

	public static void addVHostListener(IVHostNotify listener) {
		listeners.add(listener);
	}

	public static List<IVHostNotify> getVHostListeners() {
		return listeners;
	}
}
