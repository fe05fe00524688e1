/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** An AMF object: named values in the order they were put. */
public class AMFDataObj extends AMFData {
	protected final List<String> keys = new ArrayList<String>();
	protected final List<AMFData> values = new ArrayList<AMFData>();

	public void put(String key, AMFData value) {
		int i = keys.indexOf(key);
		if (i >= 0) {
			values.set(i, value);
		} else {
			keys.add(key);
			values.add(value);
		}
	}

	public int size() {
		return keys.size();
	}

	public AMFData get(int index) {
		return values.get(index);
	}

	public AMFData get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public String getKey(int index) {
		return keys.get(index);
	}

	/** The value as text, or null when the key is missing or holds null. */
	public String getString(String key) {
		AMFData value = get(key);
		if (value instanceof AMFDataItem && ((AMFDataItem) value).getValue() != null)
			return value.toString();
		return null;
	}

	public int getInt(String key) {
		AMFData value = get(key);
		if (value instanceof AMFDataItem && ((AMFDataItem) value).getValue() instanceof Number)
			return ((Number) ((AMFDataItem) value).getValue()).intValue();
		return 0;
	}

	public void serialize(ByteArrayOutputStream out) {
		out.write(OBJECT);
		writePairs(out);
	}

	void writePairs(ByteArrayOutputStream out) {
		for (int i = 0; i < keys.size(); i++) {
			writeString(out, keys.get(i), false);
			values.get(i).serialize(out);
		}
		out.write(0);
		out.write(0);
		out.write(OBJECT_END);
	}
}
