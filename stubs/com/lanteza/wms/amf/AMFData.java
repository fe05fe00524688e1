/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Common base of the AMF values, with their AMF0 encoding. */
public abstract class AMFData {
	static final int NUMBER = 0x00, BOOLEAN = 0x01, STRING = 0x02, OBJECT = 0x03, NULL = 0x05,
			UNDEFINED = 0x06, REFERENCE = 0x07, ECMA_ARRAY = 0x08, OBJECT_END = 0x09, STRICT_ARRAY = 0x0A,
			DATE = 0x0B, LONG_STRING = 0x0C, XML_DOCUMENT = 0x0F, TYPED_OBJECT = 0x10;

	/** Appends this value in AMF0. */
	public abstract void serialize(ByteArrayOutputStream out);

	/**
	 * Reads one AMF0 value. Null and undefined give an empty AMFDataItem, an object AMFDataObj, an
	 * ECMA array AMFDataMixedArray, a strict array AMFDataList, a date its time in ms. Returns null
	 * (and leaves the buffer at its end) for an AMF3 switch or an unknown marker.
	 */
	public static AMFData deserialize(ByteBuffer in) {
		int marker = in.get() & 0xff;
		switch (marker) {
		case NUMBER:
			return new AMFDataItem(in.getDouble());
		case BOOLEAN:
			return new AMFDataItem(in.get() != 0);
		case STRING:
			return new AMFDataItem(readString(in, in.getShort() & 0xffff));
		case LONG_STRING:
		case XML_DOCUMENT:
			return new AMFDataItem(readString(in, in.getInt()));
		case NULL:
		case UNDEFINED:
			return new AMFDataItem();
		case REFERENCE:
			in.getShort();
			return new AMFDataItem();
		case DATE:
			double time = in.getDouble();
			in.getShort();
			return new AMFDataItem(time);
		case TYPED_OBJECT:
			readString(in, in.getShort() & 0xffff);
			return readPairs(in, new AMFDataObj());
		case OBJECT:
			return readPairs(in, new AMFDataObj());
		case ECMA_ARRAY:
			in.getInt(); // the count is advisory: the end marker closes the array
			return readPairs(in, new AMFDataMixedArray());
		case STRICT_ARRAY:
			AMFDataList list = new AMFDataList();
			for (long n = in.getInt() & 0xffffffffL; n > 0; n--) {
				AMFData value = deserialize(in);
				if (value == null)
					break;
				list.add(value);
			}
			return list;
		default:
			in.position(in.limit());
			return null;
		}
	}

	private static AMFDataObj readPairs(ByteBuffer in, AMFDataObj obj) {
		while (in.remaining() >= 3) {
			String key = readString(in, in.getShort() & 0xffff);
			if (key.isEmpty() && (in.get(in.position()) & 0xff) == OBJECT_END) {
				in.get();
				break;
			}
			AMFData value = deserialize(in);
			if (value == null)
				break;
			obj.put(key, value);
		}
		return obj;
	}

	private static String readString(ByteBuffer in, int length) {
		byte[] bytes = new byte[length];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(ByteArrayOutputStream out, String value, boolean marker) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		boolean isLong = bytes.length > 0xffff;
		if (marker)
			out.write(isLong ? LONG_STRING : STRING);
		if (isLong) {
			out.write(bytes.length >>> 24);
			out.write(bytes.length >>> 16);
		}
		out.write(bytes.length >>> 8);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}
}
