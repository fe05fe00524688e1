/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.util;

import java.util.concurrent.atomic.AtomicLong;

/** Counts bytes in, out and lost; a rate is bytes per second since the previous rate reading. */
public class IOPerformanceCounter {
	private final AtomicLong in = new AtomicLong();
	private final AtomicLong out = new AtomicLong();
	private final AtomicLong loss = new AtomicLong();
	private final long[][] lastSample = new long[3][2];

	public IOPerformanceCounter() {
		long now = System.currentTimeMillis();
		for (long[] sample : lastSample)
			sample[0] = now;
	}

	public void addInBytes(long bytes) {
		in.addAndGet(bytes);
	}

	public void addOutBytes(long bytes) {
		out.addAndGet(bytes);
	}

	public void addLossBytes(long bytes) {
		loss.addAndGet(bytes);
	}

	public long getMessagesInBytes() {
		return in.get();
	}

	public long getMessagesOutBytes() {
		return out.get();
	}

	public long getMessagesLossBytes() {
		return loss.get();
	}

	public double getMessagesInBytesRate() {
		return rate(0, in.get());
	}

	public double getMessagesOutBytesRate() {
		return rate(1, out.get());
	}

	public double getMessagesLossBytesRate() {
		return rate(2, loss.get());
	}

	private synchronized double rate(int which, long bytes) {
		long now = System.currentTimeMillis();
		long[] sample = lastSample[which];
		long elapsed = now - sample[0];
		if (elapsed <= 0)
			return 0;
		double rate = (bytes - sample[1]) * 1000.0 / elapsed;
		sample[0] = now;
		sample[1] = bytes;
		return rate;
	}
}
