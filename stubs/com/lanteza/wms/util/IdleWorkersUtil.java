/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.util;

/** The timings of a vhost's idle workers (the threads that poll idle connections). */
public class IdleWorkersUtil {
	private int minimumWaitTime = 50;
	private int pollFreq = 500;

	public void setMinimumWaitTime(int minimumWaitTime) {
		this.minimumWaitTime = minimumWaitTime;
	}

	public void setPollFreq(int pollFreq) {
		this.pollFreq = pollFreq;
	}
}
