/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse {
	void setHeader(String name, String value);

	String getHeader(String name);

	OutputStream getOutputStream();
}
