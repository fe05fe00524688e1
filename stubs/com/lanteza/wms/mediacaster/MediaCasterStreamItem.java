/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

/** One running media caster, under the name of the stream file it was started with. */
public class MediaCasterStreamItem {
	private final String mediaCasterId;
	private final IMediaCaster mediaCaster;

	public MediaCasterStreamItem(String mediaCasterId, IMediaCaster mediaCaster) {
		this.mediaCasterId = mediaCasterId;
		this.mediaCaster = mediaCaster;
	}

	public IMediaCaster getMediaCaster() {
		return mediaCaster;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}
}
