/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.stream;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.RTMPMediaStream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The streams of one RTMP client connection, by message stream id. */
public class MediaStreamMap {
	private final Map<Integer, IMediaStream> streams = new ConcurrentHashMap<>();
	private volatile int nextStreamIndex = 1;

	/** The stream id the server gave in the latest createStream result (1 before any). */
	public int getNextStreamIndex(INetConnection netConnection) {
		return nextStreamIndex;
	}

	/** Set by the connection when a createStream result arrives. */
	public void setNextStreamIndex(int index) {
		nextStreamIndex = index;
	}

	public IMediaStream getStream(INetConnection netConnection, int index, boolean create) {
		if (!create)
			return streams.get(index);
		return streams.computeIfAbsent(index, i -> new RTMPMediaStream(netConnection, i));
	}
}
