/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/** The values of one AMF message (command name, transaction id, command object, arguments). */
public class AMFDataList extends AMFData {
	private final List<AMFData> values = new ArrayList<AMFData>();

	public void add(AMFData value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	public AMFData get(int index) {
		return values.get(index);
	}

	/** The value at index as an object, or null when it is not one. */
	public AMFDataObj getObject(int index) {
		AMFData value = index < values.size() ? values.get(index) : null;
		return value instanceof AMFDataObj ? (AMFDataObj) value : null;
	}
}
