/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import org.apache.mina.common.IoSession;

/** An RTMP client connection. RTMP client behaviour comes with the RTMP issue. */
public class NetConnection implements INetConnection {
	private final IOPerformanceCounter counter = new IOPerformanceCounter();
	private final MediaStreamMap streams = new MediaStreamMap();

	public NetConnection(IApplicationInstance appInstance, int id) {
	}

	public void setIdleFrequency(int frequency) {
	}

	public void setIdleHandler(INetConnectionIdle handler) {
	}

	public void connect(String host, int port, int timeout, INetConnectionCallResult result) {
	}

	public IoSession getSession() {
		return null;
	}

	public void close() {
	}

	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return counter;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public void sendMediaStreamBufferTime(IMediaStream stream, int bufferTime) {
	}

	public void call(String method, INetConnectionCallResult result, Object... params) {
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params) {
	}

	public void setClientId(int clientId) {
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj) {
	}
}
