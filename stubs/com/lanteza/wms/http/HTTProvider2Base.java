/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.http;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of an HTTP provider: request filters and login. The method "none" lets every request
 * through; "admin-digest" takes HTTP Digest credentials of a user in conf/admin.password (lines
 * "user password"), and otherwise answers 401 with a Digest challenge.
 */
public abstract class HTTProvider2Base implements IHTTPProvider2 {
	public static final String REALM = "Streaming Server";
	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private static final SecureRandom random = new SecureRandom();

	private Pattern[] requestFilters = new Pattern[0];
	private String authenticationMethod = "none";
	protected IVHost vhost;
	protected HostPort hostPort;

	public void setRequestFilters(String filters) {
		String[] globs = filters.split("\\|");
		requestFilters = new Pattern[globs.length];
		for (int i = 0; i < globs.length; i++)
			requestFilters[i] = Pattern.compile(Pattern.quote(globs[i].trim()).replace("*", "\\E.*\\Q"));
	}

	public void setAuthenticationMethod(String method) {
		authenticationMethod = method;
	}

	public boolean canHandle(String path) {
		for (Pattern filter : requestFilters)
			if (filter.matcher(path).matches())
				return true;
		return false;
	}

	public void init() {
	}

	public void onBind(IVHost vhost, HostPort hostPort) {
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	protected boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if ("none".equalsIgnoreCase(authenticationMethod))
			return true;
		if (digestValid(req))
			return true;
		String nonce = new BigInteger(128, random).toString(16);
		if (nonces.size() > 10000)
			nonces.clear();
		nonces.add(nonce);
		if (resp instanceof HTTPResponse)
			((HTTPResponse) resp).setStatus(401);
		resp.setHeader("WWW-Authenticate",
				"Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
		return false;
	}

	private boolean digestValid(IHTTPRequest req) {
		String authorization = req.getHeader("Authorization");
		if (authorization == null || !authorization.regionMatches(true, 0, "Digest ", 0, 7))
			return false;
		Map<String, String> params = new LinkedHashMap<String, String>();
		Matcher m = DIGEST_PARAM.matcher(authorization.substring(7));
		while (m.find())
			params.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
		String user = params.get("username");
		String nonce = params.get("nonce");
		String uri = params.get("uri");
		String response = params.get("response");
		String password = user == null ? null : passwords().get(user);
		if (password == null || nonce == null || !nonces.contains(nonce) || uri == null || response == null)
			return false;
		if (req instanceof HTTPRequest && !uri.equals(((HTTPRequest) req).getRawURI()))
			return false;
		String ha1 = md5(user + ":" + params.get("realm") + ":" + password);
		String ha2 = md5(req.getMethod() + ":" + uri);
		String qop = params.get("qop");
		String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + params.get("nc") + ":" + params.get("cnonce") + ":" + qop + ":" + ha2);
		return expected.equalsIgnoreCase(response);
	}

	private static Map<String, String> passwords() {
		Map<String, String> users = new LinkedHashMap<String, String>();
		File file = new File(Bootstrap.getServerHome(0), "conf/admin.password");
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split("\\s+");
				if (fields.length >= 2)
					users.put(fields[0], fields[1]);
			}
		} catch (IOException e) {
			// no password file: nobody logs in
		}
		return users;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
