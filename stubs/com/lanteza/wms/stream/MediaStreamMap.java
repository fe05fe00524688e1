/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.stream;

import com.lanteza.wms.netconnection.INetConnection;

/** The streams of one connection. RTMP client behaviour comes with the RTMP issue. */
public class MediaStreamMap {
	public int getNextStreamIndex(INetConnection netConnection) {
		return 0;
	}

	public IMediaStream getStream(INetConnection netConnection, int index, boolean create) {
		return null;
	}
}
