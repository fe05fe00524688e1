/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of one AMF message (command name, transaction id, command object, arguments). Nested in
 * another value it is an AMF0 strict array.
 */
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

	public void serialize(ByteArrayOutputStream out) {
		out.write(STRICT_ARRAY);
		int count = values.size();
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write(count >>> shift);
		for (AMFData value : values)
			value.serialize(out);
	}

	/** The values one after another, as an AMF0 message body holds them. */
	public byte[] serializeBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFData value : values)
			value.serialize(out);
		return out.toByteArray();
	}

	/**
	 * Decodes an AMF0 message body; what is left after an undecodable or truncated value is
	 * dropped, the values before it are kept.
	 */
	public static AMFDataList deserializeBody(byte[] body, int offset, int length) {
		AMFDataList list = new AMFDataList();
		ByteBuffer in = ByteBuffer.wrap(body, offset, length);
		try {
			while (in.hasRemaining()) {
				AMFData value = deserialize(in);
				if (value == null)
					break;
				list.add(value);
			}
		} catch (RuntimeException truncated) {
			// keep what was decoded
		}
		return list;
	}
}
