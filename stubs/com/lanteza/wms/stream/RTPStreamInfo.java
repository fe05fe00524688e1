/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.stream;

/** The RTP side of a pulled stream. */
public interface RTPStreamInfo {
	/** A number for the remote session (a text session id is hashed to one). */
	long getStreamSessionId();
}
