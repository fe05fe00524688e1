/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/** A handler of HTTP requests on a host port. */
public interface IHTTPProvider2 {
	/** Glob patterns (| between them) of the request paths this provider serves. */
	void setRequestFilters(String filters);

	void setAuthenticationMethod(String method);

	boolean canHandle(String path);

	void init();

	void onBind(IVHost vhost, HostPort hostPort);

	void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
