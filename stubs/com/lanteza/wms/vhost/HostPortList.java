/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

public class HostPortList {
	private final List<HostPort> hostPorts = new ArrayList<HostPort>();

	public void add(HostPort hostPort) {
		hostPorts.add(hostPort);
	}

	public int size() {
		return hostPorts.size();
	}

	public HostPort get(int index) {
		return hostPorts.get(index);
	}
}
