/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One HTTP request as a provider sees it. */
public class HTTPRequest implements IHTTPRequest {
	private final HttpExchange exchange;
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private long bytesRead = 0;

	public HTTPRequest(HttpExchange exchange) {
		this.exchange = exchange;
		addParams(exchange.getRequestURI().getRawQuery());
	}

	public Map<String, List<String>> getParameterMap() {
		return parameters;
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String getRequestURL() {
		String path = exchange.getRequestURI().getPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/** The path and query as the client sent them (what a Digest uri names). */
	public String getRawURI() {
		return exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
	}

	public String getMethod() {
		return exchange.getRequestMethod();
	}

	public void parseBodyForParams() {
		String contentType = getHeader("Content-Type");
		if (contentType != null && !contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
			return;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			bytesRead += body.size();
			addParams(body.toString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public long getBytesRead() {
		return bytesRead;
	}

	private void addParams(String encoded) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			parameters.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
	}
}
