/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl {
	void resetTimecodes();
}
