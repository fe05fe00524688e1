package com.lanteza.wse.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wse.loadtest.managers.RTSPManager;
import com.lanteza.wse.loadtest.rtsp.RTSPClientConnection;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTSP job through the program's own path (form POST, START, manager, clients, the stand-in's
 * media caster) against a real RTSP server: gst-rtsp-server through Debian's /usr/bin/python3 and
 * python3-gi (see .ci/run), on a free 127.0.0.1 port, restarted for each test.
 */
public class RTSPLoadTest {
	private static final String PYTHON = "/usr/bin/python3";
	private static final String SCRIPT = "src/test/resources/gst_rtsp_server.py";
	private static TestServer server;
	private Process rtspServer;
	private int rtspPort;

	@BeforeClass
	public static void startProgram() throws Exception {
		Assume.assumeTrue("gst-rtsp-server through " + PYTHON + " with python3-gi is not installed", rtspServerInstalled());
		server = new TestServer("loadTest_clientTypeActive=RTSP", "loadTest_RTSP_debug=true");
	}

	@AfterClass
	public static void stopProgram() {
		if (server != null)
			server.stop();
	}

	@Before
	public void startRtspServer() throws Exception {
		rtspServer = new ProcessBuilder(PYTHON, SCRIPT, "0", "6", "/live/myStream").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(rtspServer.getInputStream()));
		String port = out.readLine();
		assertTrue("RTSP test server did not start: " + port, port != null && port.matches("[0-9]+"));
		rtspPort = Integer.parseInt(port);
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null)
					;
			} catch (Exception e) {
				// the server ended
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	@After
	public void stopAll() throws Exception {
		if (server != null && manager().getCurrentStatus() != ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED) {
			server.get("pages/stoptest.html");
			await(() -> manager().getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED, 15);
		}
		stopRtspServer();
	}

	@Test
	public void twoClientsPullAndStopCleansUp() throws Exception {
		int logStart = server.log().length();
		startTest(2, rtspPort, "myStream", "strategy-mode-connecthold");
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 2 && stat("INBYTES") > 0, 20));
		assertEquals(2, streamFiles().length);
		// the RTSP session ids (text at this server) are reported as numbers; a client counts as
		// connected from the start of its pull and INBYTES may be client 0's alone, so client 1's
		// stream may start a little later
		assertTrue(await(() -> logFrom(logStart).matches("(?s).*ClientID-1:RemoteID-[0-9]+:StreamName-myStream:Status-Stream Started.*"), 5));
		long bytes = stat("INBYTES"), sent = stat("OUTBYTES");
		// the server's sessions time out after 6 s: the casters send keep-alives every 3 s
		Thread.sleep(8000);
		assertEquals(stats().toString(), 2, stat("CONNECTED"));
		assertTrue(stats().toString(), stat("INBYTES") > bytes + 10000);
		assertTrue(stats().toString(), stat("OUTBYTES") >= sent + 4 * 100);
		assertEquals(2, stat("RETRIES"));

		server.get("pages/stoptest.html");
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 0 && streamFiles().length == 0, 15));
	}

	@Test
	public void refusedPullsGiveNoConnection() throws Exception {
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		startTest(2, freePort, "myStream", "strategy-mode-connecthold");
		// each client: one connect start and one failure
		assertTrue(stats().toString(), await(() -> stat("RETRIES") == 4, 15));
		Thread.sleep(1000);
		assertEquals(stats().toString(), 0, stat("CONNECTED"));
		stopTest();

		startTest(2, rtspPort, "noSuchStream", "strategy-mode-connecthold");
		assertTrue(stats().toString(), await(() -> stat("RETRIES") == 4, 15));
		Thread.sleep(1000);
		assertEquals(stats().toString(), 0, stat("CONNECTED"));
		assertEquals(0, stat("INBYTES"));
	}

	@Test
	public void connectDisconnectClosesAndReopens() throws Exception {
		// hold 2 s (+0 random), wait 1 s before the reconnect
		startTest(1, rtspPort, "myStream", "strategy-mode-connectdisconnect", "rtsp-strategy-connect-mintime", "2", "rtsp-strategy-connect-rand", "0",
				"rtsp-strategy-connect-waittime", "1");
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 1 && stat("INBYTES") > 0, 15));
		// the monitor closes it after the hold time, the client opens it again
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 0 && stat("INBYTES") == 0, 15));
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 1 && stat("INBYTES") > 0 && stat("RETRIES") == 2, 15));
		assertTrue(stats().toString(), await(() -> stat("RETRIES") >= 3, 20));
	}

	@Test
	public void streamThatEndsLeavesClientUnconnected() throws Exception {
		startTest(1, rtspPort, "myStream", "strategy-mode-connecthold");
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 1 && stat("INBYTES") > 0, 20));
		stopRtspServer();
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 0 && streamFiles().length == 0, 20));
	}

	@Test
	public void moreThan2000ClientsAreCappedAndStopped() throws Exception {
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		RTSPManager rtsp = (RTSPManager) manager();
		// no gap between the starts (300 ms: 10 minutes for 2000); refused pulls end at once
		long gapping = rtsp.getGappingDelay();
		rtsp.setGappingDelay(0);
		try {
			startTest(2001, freePort, "myStream", "strategy-mode-connecthold");
			assertEquals(2000, rtsp.ClientList().length);
			stopTest();
		} finally {
			rtsp.setGappingDelay(gapping);
		}
	}

	@Test
	public void quitEndsClientAndManager() throws Exception {
		startTest(2, rtspPort, "myStream", "strategy-mode-connecthold");
		assertTrue(stats().toString(), await(() -> stat("CONNECTED") == 2, 20));
		RTSPManager rtsp = (RTSPManager) manager();
		RTSPClientConnection client = rtsp.returnClient(0);
		client.quit();
		client.join(10000);
		assertFalse(client.isAlive());
		assertEquals(stats().toString(), 1, stat("CONNECTED"));
		// the application stops with the test running: the manager stops its clients, then ends
		try {
			server.stop();
			rtsp.join(10000);
			assertFalse(rtsp.isAlive());
			assertTrue(await(() -> streamFiles().length == 0, 10));
		} finally {
			startProgram();
		}
	}

	/** Opens the form (which reloads the saved tests), saves a test as the form posts it, starts it. */
	private void startTest(int clients, int port, String stream, String strategy, String... timings) throws Exception {
		server.get("pages/client_conf.html");
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("ClientType", "rtsp");
		form.put("rtsp-server-number", String.valueOf(clients));
		form.put("rtsp-server-ip", "127.0.0.1");
		form.put("rtsp-server-port", String.valueOf(port));
		form.put("rtsp-server-app", "live");
		form.put("rtsp-single-stream-name", stream);
		form.put("rtsp-strategy-mode", strategy);
		for (int i = 0; i < timings.length; i += 2)
			form.put(timings[i], timings[i + 1]);
		server.post("apppath/client_conf_update.html", form);
		assertEquals(200, server.lastStatus);
		assertTrue(new File(server.home, "loadtest/currentConfiguration.xml").isFile());
		server.get("pages/starttest.html");
		// 2000 clients take about 15 s to start here
		assertTrue(await(() -> manager().getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING, 60));
	}

	private void stopTest() throws Exception {
		server.get("pages/stoptest.html");
		assertTrue(await(() -> manager().getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED, 15));
	}

	private void stopRtspServer() throws Exception {
		if (rtspServer != null && rtspServer.isAlive()) {
			rtspServer.destroy();
			if (!rtspServer.waitFor(5, TimeUnit.SECONDS))
				rtspServer.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
	}

	private static com.lanteza.wse.loadtest.interfaces.ILoadTestManager manager() {
		return ServerManager.getManager("rtsp");
	}

	/** The figures the Summary shows for RTSP. */
	private static Map<String, String> stats() {
		return manager().returnConnectedClientInformation();
	}

	private static long stat(String key) {
		return Long.parseLong(stats().get(key));
	}

	private File[] streamFiles() {
		File[] files = new File(server.home, "loadtest/content").listFiles((dir, name) -> name.endsWith(".stream"));
		return files == null ? new File[0] : files;
	}

	private static String logFrom(int offset) {
		try {
			return server.log().substring(offset);
		} catch (IOException e) {
			return "";
		}
	}

	private static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(250))
			if (condition.getAsBoolean())
				return true;
		return condition.getAsBoolean();
	}

	/** python3-gi with GstRtspServer and the encoders the script uses. */
	private static boolean rtspServerInstalled() {
		if (!new File(PYTHON).canExecute())
			return false;
		try {
			Process check = new ProcessBuilder(PYTHON, "-c", "import gi; gi.require_version('Gst','1.0'); gi.require_version('GstRtspServer','1.0');"
					+ "from gi.repository import Gst, GstRtspServer; Gst.init(None);"
					+ "assert all(Gst.ElementFactory.find(e) for e in ('x264enc','voaacenc','rtph264pay','rtpmp4apay','videotestsrc'))")
					.redirectErrorStream(true).start();
			check.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
			return check.waitFor(30, TimeUnit.SECONDS) && check.exitValue() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
