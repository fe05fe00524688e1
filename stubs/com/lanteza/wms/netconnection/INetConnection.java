/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/** A client connection to a remote RTMP server. */
public interface INetConnection {
	MediaStreamMap getStreams();

	void sendMediaStreamBufferTime(IMediaStream stream, int bufferTime);

	void call(String method, INetConnectionCallResult result, Object... params);

	void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params);

	void setClientId(int clientId);

	void callConnect(INetConnectionCallResult result, AMFDataObj connectObj);
}
