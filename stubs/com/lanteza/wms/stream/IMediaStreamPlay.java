/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.stream;

/** A player of a stream; the plug-in uses no member of it. */
public interface IMediaStreamPlay {
}
