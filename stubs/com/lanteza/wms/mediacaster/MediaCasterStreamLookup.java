/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running media casters of an application instance, by id. */
public class MediaCasterStreamLookup {
	private final Map<String, MediaCasterStreamItem> items = new ConcurrentHashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamItem getMediaCaster(String mediaCasterId) {
		return items.get(mediaCasterId);
	}

	public void put(MediaCasterStreamItem item) {
		items.put(item.getMediaCasterId(), item);
	}

	public List<String> ids() {
		return new ArrayList<String>(items.keySet());
	}

	public MediaCasterStreamItem remove(String mediaCasterId) {
		return items.remove(mediaCasterId);
	}
}
