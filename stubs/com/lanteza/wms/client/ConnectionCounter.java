/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.client;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the connections a vhost accepted and rejected. */
public class ConnectionCounter {
	private final AtomicLong accepted = new AtomicLong();
	private final AtomicLong rejected = new AtomicLong();

	public void incAccepted() {
		accepted.incrementAndGet();
	}

	public void incRejected() {
		rejected.incrementAndGet();
	}

	public long getTotalAccepted() {
		return accepted.get();
	}

	public long getTotalRejected() {
		return rejected.get();
	}
}
