/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.RTPStreamInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A played stream of an RTMP client connection: its message stream id, the callbacks registered on
 * it by message name ("onStatus", "onPlayStatus", "onMetaData", ...), and its audio/video bytes.
 */
public class RTMPMediaStream implements IMediaStream, IMediaStreamTimecodeControl {
	private final int streamId;
	private volatile INetConnection netConnection;
	private final Map<String, List<IMediaStreamCallback>> callbacks = new ConcurrentHashMap<>();
	private final IOPerformanceCounter media = new IOPerformanceCounter();

	public RTMPMediaStream(INetConnection netConnection, int streamId) {
		this.netConnection = netConnection;
		this.streamId = streamId;
	}

	/** The RTMP message stream id the server gave in createStream's result. */
	public int getStreamId() {
		return streamId;
	}

	public INetConnection getNetConnection() {
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection) {
		this.netConnection = netConnection;
	}

	public void registerOnStatus(IMediaStreamCallback callback) {
		registerCallback("onStatus", callback);
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback) {
		registerCallback("onPlayStatus", callback);
	}

	public void registerCallback(String name, IMediaStreamCallback callback) {
		if (name != null && callback != null)
			callbacks.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(callback);
	}

	/** The callbacks registered under a message name (empty if none). */
	List<IMediaStreamCallback> callbacks(String name) {
		return callbacks.getOrDefault(name, List.of());
	}

	void addMediaBytes(int bytes) {
		media.addInBytes(bytes);
	}

	/** Audio and video payload bytes received on this stream. */
	public IOPerformanceCounter getMediaIOPerformance() {
		return media;
	}

	public RTPStreamInfo getRTPStream() {
		return null;
	}

	public void resetTimecodes() {
	}
}
