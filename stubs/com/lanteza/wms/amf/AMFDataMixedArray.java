/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;

/** An AMF ECMA array: named values, as an object holds them. */
public class AMFDataMixedArray extends AMFDataObj {
	public void serialize(ByteArrayOutputStream out) {
		out.write(ECMA_ARRAY);
		int count = size();
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write(count >>> shift);
		writePairs(out);
	}
}
