/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;

/** A media caster: the server pulling a stream from a remote source. */
public interface IMediaCaster {
	MediaCasterStreamItem getMediaCasterStreamItem();

	IMediaStream getStream();
}
