/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.IOPerformanceCounter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The wire side of an RTSP pull: OPTIONS, DESCRIBE, SETUP of each track with RTP interleaved on the
 * RTSP TCP connection, PLAY, then reading the interleaved frames (RTP and RTCP bytes go into the
 * counter). Keep-alive and TEARDOWN may be sent from other threads.
 */
class RTSPPull {
	static final int CONNECT_TIMEOUT = 5000;
	/** Read timeout: a setup reply or, once playing, any data must come within this. */
	static final int READ_TIMEOUT = 15000;

	/** One RTSP reply: status, headers (lower-case names) and body. */
	static class Response {
		int status;
		String statusLine;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		String body = "";

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}
	}

	private final String url;
	private final IOPerformanceCounter counter;
	private final Socket socket = new Socket();
	private DataInputStream in;
	private OutputStream out;
	private int cseq = 0;
	private volatile String session;
	/** The aggregate control URL: PLAY, keep-alive and TEARDOWN go to it. */
	private volatile String playUrl;
	/** The server's session timeout in seconds (RFC 2326 default 60). */
	volatile int sessionTimeout = 60;
	private volatile boolean canGetParameter;
	private volatile int teardownCSeq = -1;

	RTSPPull(String url, IOPerformanceCounter counter) {
		this.url = url;
		this.counter = counter;
	}

	String getSession() {
		return session;
	}

	/** Connects and runs OPTIONS, DESCRIBE, SETUP and PLAY; throws with the reason on any failure. */
	void open() throws IOException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			throw new IOException("bad URL '" + url + "'");
		}
		if (!"rtsp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
			throw new IOException("not an rtsp:// URL: '" + url + "'");
		socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
		out = socket.getOutputStream();

		Response options = exchange("OPTIONS", url, null);
		String methods = options.header("Public");
		canGetParameter = methods != null && methods.toUpperCase(Locale.ROOT).contains("GET_PARAMETER");
		Response describe = exchange("DESCRIBE", url, "Accept: application/sdp\r\n");
		String base = describe.header("Content-Base");
		if (base == null)
			base = describe.header("Content-Location");
		if (base == null)
			base = url;
		// SDP: a=control before the first m= is the aggregate control, after it the track's
		String aggregate = null;
		List<String> tracks = new ArrayList<String>();
		for (String line : describe.body.split("\r?\n")) {
			if (line.startsWith("m="))
				tracks.add(null);
			else if (line.startsWith("a=control:")) {
				String control = line.substring(10).trim();
				if (tracks.isEmpty())
					aggregate = control;
				else
					tracks.set(tracks.size() - 1, control);
			}
		}
		if (tracks.isEmpty())
			throw new IOException("DESCRIBE gave no media tracks");
		for (int i = 0; i < tracks.size(); i++) {
			String control = tracks.get(i) == null ? "*" : tracks.get(i);
			Response setup = exchange("SETUP", resolve(base, control), "Transport: RTP/AVP/TCP;unicast;interleaved=" + (2 * i) + "-" + (2 * i + 1) + "\r\n");
			String sessionHeader = setup.header("Session");
			if (sessionHeader == null)
				throw new IOException("SETUP reply has no Session");
			String[] parts = sessionHeader.split(";");
			session = parts[0].trim();
			for (String part : parts)
				if (part.trim().toLowerCase(Locale.ROOT).startsWith("timeout="))
					try {
						sessionTimeout = Math.max(2, Integer.parseInt(part.trim().substring(8).trim()));
					} catch (NumberFormatException e) {
						// keep the default
					}
		}
		playUrl = aggregate == null ? base : resolve(base, aggregate);
		exchange("PLAY", playUrl, "Range: npt=0.000-\r\n");
	}

	/** A control attribute against the base URL (absolute, "*" for the base itself, or relative). */
	static String resolve(String base, String control) {
		if (control.regionMatches(true, 0, "rtsp://", 0, 7))
			return control;
		if (control.equals("*"))
			return base;
		return base.endsWith("/") ? base + control : base + "/" + control;
	}

	/** Sends a request and reads up to its reply; a reply other than 2xx throws. */
	private Response exchange(String method, String target, String headers) throws IOException {
		int sent = send(method, target, headers);
		while (true) {
			Response response = readMessage();
			if (response == null)
				continue; // an interleaved frame
			String replyCSeq = response.header("CSeq");
			if (replyCSeq != null && !replyCSeq.trim().equals(String.valueOf(sent)))
				continue;
			if (response.status < 200 || response.status > 299)
				throw new IOException(method + " answered '" + response.statusLine + "'");
			return response;
		}
	}

	/** Writes one request (with the session once there is one) and returns its CSeq. */
	synchronized int send(String method, String target, String headers) throws IOException {
		int n = ++cseq;
		StringBuilder request = new StringBuilder();
		request.append(method).append(' ').append(target).append(" RTSP/1.0\r\nCSeq: ").append(n).append("\r\nUser-Agent: LoadTest-StandIn\r\n");
		if (session != null)
			request.append("Session: ").append(session).append("\r\n");
		if (headers != null)
			request.append(headers);
		request.append("\r\n");
		byte[] bytes = request.toString().getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes);
		out.flush();
		counter.addOutBytes(bytes.length);
		return n;
	}

	/** Reads one message: a reply, or null for an interleaved frame (counted) or a server request. */
	Response readMessage() throws IOException {
		int first = in.read();
		if (first < 0)
			throw new EOFException("connection closed by the server");
		if (first == '$') {
			in.readUnsignedByte(); // channel
			int length = in.readUnsignedShort();
			in.skipNBytes(length);
			counter.addInBytes(length);
			return null;
		}
		String line = readLine(first);
		while (line.isEmpty())
			line = readLine(in.read());
		Response response = new Response();
		response.statusLine = line;
		boolean reply = line.startsWith("RTSP/");
		if (reply) {
			try {
				response.status = Integer.parseInt(line.split(" ", 3)[1]);
			} catch (Exception e) {
				throw new IOException("bad status line '" + line + "'");
			}
		}
		for (String header = readLine(in.read()); !header.isEmpty(); header = readLine(in.read())) {
			int colon = header.indexOf(':');
			if (colon > 0)
				response.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
		}
		String length = response.header("Content-Length");
		if (length != null) {
			byte[] body = new byte[Integer.parseInt(length.trim())];
			in.readFully(body);
			response.body = new String(body, StandardCharsets.UTF_8);
		}
		// a request from the server (it expects no answer here) is read and ignored
		return reply ? response : null;
	}

	/** A line (without CR LF) whose first byte has been read already. */
	private String readLine(int first) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = first; b != '\n'; b = in.read()) {
			if (b < 0)
				throw new EOFException("connection closed by the server");
			if (b != '\r')
				line.write(b);
			if (line.size() > 8192)
				throw new IOException("line too long");
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** Reads frames and replies until the connection ends; returns normally after the TEARDOWN reply. */
	void readUntilEnd() throws IOException {
		while (true) {
			Response response = readMessage();
			if (response != null && teardownCSeq > 0 && String.valueOf(teardownCSeq).equals(response.header("CSeq")))
				return;
		}
	}

	void keepAlive() throws IOException {
		send(canGetParameter ? "GET_PARAMETER" : "OPTIONS", playUrl, null);
	}

	void teardown() throws IOException {
		teardownCSeq = send("TEARDOWN", playUrl, null);
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
