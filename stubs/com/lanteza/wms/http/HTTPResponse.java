/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One HTTP response: status, headers and the body a provider writes, sent when it returns. */
public class HTTPResponse implements IHTTPResponse {
	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int status = 200;

	public void setHeader(String name, String value) {
		for (String key : new ArrayList<String>(headers.keySet()))
			if (key.equalsIgnoreCase(name))
				headers.remove(key);
		List<String> values = new ArrayList<String>();
		values.add(value);
		headers.put(name, values);
	}

	public String getHeader(String name) {
		for (Map.Entry<String, List<String>> header : headers.entrySet())
			if (header.getKey().equalsIgnoreCase(name))
				return header.getValue().get(0);
		return null;
	}

	public OutputStream getOutputStream() {
		return body;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body.toByteArray();
	}
}
