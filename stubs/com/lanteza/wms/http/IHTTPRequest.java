/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;

public interface IHTTPRequest {
	/** The live, mutable map of the query parameters (and, after parseBodyForParams, the form fields). */
	Map<String, List<String>> getParameterMap();

	String getHeader(String name);

	/** The path without the leading slash and without the query. */
	String getRequestURL();

	String getMethod();

	/** Merges a url-encoded request body into the parameter map. */
	void parseBodyForParams();
}
