/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify2 {
	void onMediaCasterCreate(IMediaCaster mediaCaster);

	void onMediaCasterDestroy(IMediaCaster mediaCaster);

	void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);

	void onConnectStart(IMediaCaster mediaCaster);

	void onConnectSuccess(IMediaCaster mediaCaster);

	void onConnectFailure(IMediaCaster mediaCaster);

	void onStreamStart(IMediaCaster mediaCaster);

	void onStreamStop(IMediaCaster mediaCaster);
}
