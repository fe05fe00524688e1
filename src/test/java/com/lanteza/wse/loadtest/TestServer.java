package com.lanteza.wse.loadtest;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the program as the README does (Bootstrap with the listener and settings of the example
 * server home) in a temporary server home, on a free port, and talks to its web UI.
 */
public class TestServer {
	public final File home;
	public final int port;
	public int lastStatus;

	/** Settings are "key=value" pairs over the example home's; login is off unless one sets it. */
	public TestServer(String... settings) throws Exception {
		home = Files.createTempDirectory("loadtest-home").toFile();
		new File(home, "applications").mkdirs();
		new File(home, "conf").mkdirs();
		Files.copy(new File("server-home/conf/admin.password").toPath(), new File(home, "conf/admin.password").toPath());
		Properties config = new Properties();
		try (InputStream in = Files.newInputStream(new File("server-home/conf/server.properties").toPath())) {
			config.load(in);
		}
		config.setProperty("hostPortBind", "0");
		config.setProperty("loadTest_authentication", "none");
		for (String setting : settings)
			config.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		try (OutputStream out = Files.newOutputStream(new File(home, "conf/server.properties").toPath())) {
			config.store(out, null);
		}
		port = Bootstrap.start(home.getPath()).getListenPort();
	}

	public void stop() {
		Bootstrap.stop();
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(home, "logs/loadtest.log").toPath()), StandardCharsets.UTF_8);
	}

	/** GET of a path below /loadtestmanager/; the status is kept in lastStatus. */
	public String get(String path) throws IOException {
		return request(path, null, null, null);
	}

	/** POST of a url-encoded form to a path below /loadtestmanager/. */
	public String post(String path, Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet())
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		return request(path, body.toString(), null, null);
	}

	/** A request with HTTP login as user (null: none). */
	public String request(String path, String form, final String user, final String password) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/loadtestmanager/" + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		if (user != null) {
			conn.setAuthenticator(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password.toCharArray());
				}
			});
		}
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		lastStatus = conn.getResponseCode();
		InputStream in = lastStatus < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
			in.close();
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	/** Waits up to seconds for the log to hold text. */
	public boolean awaitLog(String text, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200))
			if (log().contains(text))
				return true;
		return log().contains(text);
	}
}
