/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.stream;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.netconnection.INetConnection;

public interface IMediaStream {
	INetConnection getNetConnection();

	void setNetConnection(INetConnection netConnection);

	void registerOnStatus(IMediaStreamCallback callback);

	void registerOnPlayStatus(IMediaStreamCallback callback);

	void registerCallback(String name, IMediaStreamCallback callback);

	IOPerformanceCounter getMediaIOPerformance();

	RTPStreamInfo getRTPStream();
}
