/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.RTPStreamInfo;

/**
 * The stream a media caster feeds: its byte counter and the RTP session it pulls. It has no
 * connection and no callbacks (those belong to RTMP streams).
 */
public class MediaCasterStream implements IMediaStream, RTPStreamInfo {
	private final IOPerformanceCounter counter = new IOPerformanceCounter();
	private volatile long sessionId;

	public INetConnection getNetConnection() {
		return null;
	}

	public void setNetConnection(INetConnection netConnection) {
	}

	public void registerOnStatus(IMediaStreamCallback callback) {
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback) {
	}

	public void registerCallback(String name, IMediaStreamCallback callback) {
	}

	public IOPerformanceCounter getMediaIOPerformance() {
		return counter;
	}

	public RTPStreamInfo getRTPStream() {
		return this;
	}

	public long getStreamSessionId() {
		return sessionId;
	}

	/** The RTSP session id: a number as it is, a text id (often so) as a non-negative hash. */
	void setSession(String session) {
		long id;
		try {
			id = Long.parseLong(session);
		} catch (NumberFormatException e) {
			id = session.hashCode() & 0x7fffffffL;
		}
		sessionId = id;
	}
}
