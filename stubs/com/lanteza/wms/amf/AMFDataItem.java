/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;

/** A plain AMF value: a string, a number, a boolean or null (sent as AMF0 undefined). */
public class AMFDataItem extends AMFData {
	private final Object value;

	public AMFDataItem() {
		value = null;
	}

	public AMFDataItem(String value) {
		this.value = value;
	}

	public AMFDataItem(boolean value) {
		this.value = value;
	}

	public AMFDataItem(double value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** The value as text; a whole number has no fraction. */
	public String toString() {
		if (value instanceof Double) {
			double d = (Double) value;
			if (d == Math.rint(d) && !Double.isInfinite(d))
				return String.valueOf((long) d);
		}
		return String.valueOf(value);
	}

	public void serialize(ByteArrayOutputStream out) {
		if (value instanceof Double) {
			out.write(NUMBER);
			long bits = Double.doubleToLongBits((Double) value);
			for (int shift = 56; shift >= 0; shift -= 8)
				out.write((int) (bits >>> shift));
		} else if (value instanceof Boolean) {
			out.write(BOOLEAN);
			out.write((Boolean) value ? 1 : 0);
		} else if (value instanceof String) {
			writeString(out, (String) value, true);
		} else {
			out.write(UNDEFINED);
		}
	}
}
