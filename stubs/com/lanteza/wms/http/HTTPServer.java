/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one host port: each request goes to the first HTTP provider whose request filter matches
 * its path; a request no provider takes gets 404.
 */
public class HTTPServer {
	private final VHost vhost;
	private final HostPort hostPort;
	private final HttpServer server;
	private final ExecutorService workers = Executors.newCachedThreadPool();

	public HTTPServer(VHost vhost, HostPort hostPort, int bindPort) throws IOException {
		this.vhost = vhost;
		this.hostPort = hostPort;
		server = HttpServer.create(new InetSocketAddress(hostPort.getAddress(), bindPort), 50);
		server.createContext("/", this::handle);
		server.setExecutor(workers);
		server.start();
	}

	public int getListenPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		workers.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			HTTPRequest req = new HTTPRequest(exchange);
			HTTPResponse resp = new HTTPResponse();
			IHTTPProvider2 provider = null;
			for (IHTTPProvider2 candidate : hostPort.getHttpProviders()) {
				if (candidate.canHandle(req.getRequestURL())) {
					provider = candidate;
					break;
				}
			}
			if (provider == null) {
				resp.setStatus(404);
			} else {
				try {
					provider.onHTTPRequest(vhost, req, resp);
				} catch (RuntimeException e) {
					e.printStackTrace();
					resp.setStatus(500);
				}
				if (resp.getStatus() == 401)
					vhost.getConnectionCounter().incRejected();
				else
					vhost.getConnectionCounter().incAccepted();
			}
			byte[] body = resp.getBody();
			// a value may hold more header lines after a CRLF
			for (Map.Entry<String, List<String>> header : resp.getHeaders().entrySet()) {
				for (String value : header.getValue()) {
					String[] lines = value.split("\r\n");
					exchange.getResponseHeaders().add(header.getKey(), lines[0]);
					for (int i = 1; i < lines.length; i++) {
						int colon = lines[i].indexOf(':');
						if (colon > 0)
							exchange.getResponseHeaders().add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
					}
				}
			}
			exchange.sendResponseHeaders(resp.getStatus(), body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			vhost.getIoPerformanceCounter().addInBytes(req.getBytesRead());
			vhost.getIoPerformanceCounter().addOutBytes(body.length);
		} finally {
			exchange.close();
		}
	}
}
