/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A port a vhost listens on, with the HTTP providers that serve it, in order. */
public class HostPort {
	private final String address;
	private final int port;
	private final List<IHTTPProvider2> httpProviders = new CopyOnWriteArrayList<IHTTPProvider2>();

	public HostPort(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public List<IHTTPProvider2> getHttpProviders() {
		return httpProviders;
	}
}
