/*
 * RTMP load tests that drive the manager through the program's own web pages against a local nginx
 * RTMP server. The class setup makes two FLV files, writes an nginx config, starts nginx on a free
 * loopback port and waits until it accepts, then builds one TestServer that every test shares.
 * Each test calls start, which posts the full form, checks the saved configuration, opens the
 * start page and waits for RUNNING; its finally block calls stop, which waits for STOPPED and
 * checks that no client is still connected. The figures are the manager's summary strings parsed
 * to long, and nginx's error log shows what reached the server.
 */
package com.lanteza.wse.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wse.loadtest.managers.RTMPManager;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The RTMP job through the program's own path (form POST, start page, manager, clients, the
 * stand-in's NetConnection) against nginx with its RTMP module on 127.0.0.1, playing a 30 s and a
 * 4 s FLV made by ffmpeg. Runs in name order: the missing-stream test needs the manager's default
 * reconnect time, which a connect-disconnect run would overwrite.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RTMPLoadTest {
	/**
	 * Holds vod/, logs/, nginx.conf and the pid file; stopServers deletes the whole tree.
	 */
	private static File dir;
	private static Process nginx;
	private static int rtmpPort;
	private static TestServer server;

	@BeforeClass
	public static void startServers() throws Exception {
		// A failed assumption skips every test in the class instead of failing it.
		Assume.assumeTrue("nginx with its RTMP module and ffmpeg are needed",
				new File("/usr/sbin/nginx").canExecute() && new File("/usr/lib/nginx/modules/ngx_rtmp_module.so").exists()
						&& new File("/usr/bin/ffmpeg").canExecute());
		dir = Files.createTempDirectory("loadtest-nginx").toFile();
		dir.setReadable(true, false); // nginx's worker runs as another user
		dir.setExecutable(true, false);
		new File(dir, "vod").mkdirs();
		new File(dir, "logs").mkdirs();
		// Each entry is a file name and a duration in seconds, used by both lavfi sources; at rate
		// 15 with -g 30 a keyframe comes every 30 / 15 = 2 s.
		for (String[] flv : new String[][] { { "test", "30" }, { "short", "4" } }) {
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
					"testsrc=size=160x120:rate=15:duration=" + flv[1], "-f", "lavfi", "-i", "sine=frequency=1000:duration=" + flv[1],
					"-c:v", "libx264", "-preset", "ultrafast", "-g", "30", "-b:v", "200k", "-c:a", "aac", "-b:a", "32k",
					new File(dir, "vod/" + flv[0] + ".flv").getPath()).redirectErrorStream(true)
					.redirectOutput(new File(dir, "logs/ffmpeg.log")).start();
			// Because of &&, exitValue is read only after waitFor has seen the process end, so it
			// cannot throw on a process still running.
			assertTrue("ffmpeg", ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0);
		}
		// nginx's worker must be able to read the files and pass through vod, as with dir above.
		for (File f : new File[] { new File(dir, "vod"), new File(dir, "vod/test.flv"), new File(dir, "vod/short.flv") })
			f.setReadable(true, false);
		new File(dir, "vod").setExecutable(true, false);
		// Binding port 0 lets the system pick a free port; the socket closes at the end of the try
		// block so nginx can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			rtmpPort = free.getLocalPort();
		}
		String d = dir.getPath();
		// "daemon off" keeps the master in the foreground, so the Process handle follows it;
		// "play" maps stream test.flv to vod/test.flv; info-level error_log holds the play and
		// seek lines that nginxLog reads.
		Files.write(new File(dir, "nginx.conf").toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
				+ "worker_processes 1; daemon off; master_process on; pid " + d + "/nginx.pid;\n"
				+ "error_log " + d + "/logs/error.log info;\nevents { worker_connections 1024; }\n"
				+ "rtmp { server { listen 127.0.0.1:" + rtmpPort + "; chunk_size 4096;\n"
				+ "  application vod { play " + d + "/vod; } } }\n").getBytes());
		nginx = new ProcessBuilder("nginx", "-p", d, "-c", d + "/nginx.conf").redirectErrorStream(true)
				.redirectOutput(new File(dir, "logs/stdout.log")).start();
		// Tries to connect every 100 ms for up to 10 s; the first connection that succeeds ends
		// the loop, and a dead nginx fails the assert at once rather than at the deadline.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try (Socket probe = new Socket("127.0.0.1", rtmpPort)) {
				break;
			} catch (java.io.IOException notYet) {
				assertTrue("nginx did not start", nginx.isAlive() && System.currentTimeMillis() < end);
			}
		}
		// Built only once nginx accepts, and kept for every test until stopServers.
		server = new TestServer("loadTest_clientTypeActive=RTMP", "loadTest_RTMP_debug=true");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (server != null)
			server.stop();
		if (nginx != null) {
			nginx.destroy(); // SIGTERM: the master stops its worker
			// Kills the process if SIGTERM has not ended it within 10 s.
			if (!nginx.waitFor(10, TimeUnit.SECONDS))
				nginx.destroyForcibly();
		}
		if (dir != null)
			try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
				// Reverse order visits each file before its directory, so every directory is empty
				// by the time it is deleted.
				files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	private static RTMPManager manager() {
		return (RTMPManager) ServerManager.getManager("rtmp");
	}

	/** Saves a test as the form posts it, starts it and waits until the manager runs it. */
	private static void start(int clients, int port, String stream, String strategy, String... fields) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		String[] all = { "ClientType", "rtmp", "rtmp-server-number", "" + clients, "rtmp-server-ip", "127.0.0.1",
				"rtmp-server-port", "" + port, "rtmp-server-app", "vod", "rtmp-bitrate-mode", "rtmp-bitrate-mode-single",
				"rtmp-single-stream-name", stream, "rtmp-abr-stream-names", "Stream1,Stream2,Stream3",
				"rtmp-abr-stream-bitrates", "450,750,1100", "rtmp-strategy-mode", "strategy-mode-" + strategy,
				"rtmp-strategy-connect-waittime", "15", "rtmp-strategy-connect-mintime", "60",
				"rtmp-strategy-connect-rand", "600", "rtmp-strategy-cswitch-delay", "600",
				"rtmp-strategy-cswitch-strategy", "rotate", "rtmp-strategy-cdconnect-waittime", "15",
				"rtmp-strategy-cdconnect-mintime", "60", "rtmp-strategy-cdconnect-rand", "600",
				"rtmp-strategy-cdswitch-delay", "15", "rtmp-strategy-cdswitch-strategy", "rotate" };
		// Fills the defaults first; fields come after, so any key they repeat replaces the
		// default.
		for (int i = 0; i < all.length; i += 2)
			form.put(all[i], all[i + 1]);
		for (int i = 0; i < fields.length; i += 2)
			form.put(fields[i], fields[i + 1]);
		server.get("pages/client_conf.html"); // reloads the saved tests, as opening the form does
		server.post("apppath/client_conf_update.html", form);
		assertEquals(200, server.lastStatus);
		// The saved XML must name the strategy, which shows the post was stored before the start
		// page is opened.
		assertTrue(new String(Files.readAllBytes(new File(server.home, "loadtest/currentConfiguration.xml").toPath()))
				.contains("strategy-mode-" + strategy));
		server.get("pages/starttest.html");
		// Fails unless the manager reports RUNNING within 10 s.
		for (long end = System.currentTimeMillis() + 10000; manager().getCurrentStatus() != ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING; Thread.sleep(100))
			assertTrue("manager did not start", System.currentTimeMillis() < end);
	}

	/** Stops the test through the stop page; then no client is connected. */
	private static void stop() throws Exception {
		server.get("pages/stoptest.html");
		for (long end = System.currentTimeMillis() + 10000; manager().getCurrentStatus() != ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED; Thread.sleep(100))
			assertTrue("manager did not stop", System.currentTimeMillis() < end);
		assertEquals("0", manager().returnConnectedClientInformation().get("CONNECTED"));
	}

	private static long info(String key) {
		return Long.parseLong(manager().returnConnectedClientInformation().get(key));
	}

	/** Waits up to seconds for a figure to reach at least min; gives the figure. */
	private static long await(String key, long min, int seconds) throws Exception {
		// Returns the last reading even when the deadline passed, so the caller's assert reports
		// the figure it got.
		for (long end = System.currentTimeMillis() + seconds * 1000L; info(key) < min && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		return info(key);
	}

	private static String nginxLog() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "logs/error.log").toPath()));
	}

	@Test
	public void t1ConnectHoldPlaysAndStopEndsIt() throws Exception {
		start(2, rtmpPort, "test.flv", "connecthold");
		try {
			// RETRIES equal to 2 right after both clients connect means each took one attempt.
			assertEquals(2, await("CONNECTED", 2, 15));
			assertEquals(2, info("RETRIES"));
			long in = await("INBYTES", 50000, 10);
			assertTrue("bytes in " + in, in >= 50000);
			Thread.sleep(1500);
			// A rise after 1.5 s shows the clients are still receiving, not just done with a first
			// burst.
			assertTrue("bytes in keep growing", info("INBYTES") > in);
			assertTrue(info("OUTBYTES") > 0);
			assertTrue(server.awaitLog("RTMP:Monitor:Running-2:Connected-2:ConnectionAttempts-2:LostData-0", 15));
		} finally {
			stop();
		}
		assertTrue(nginxLog().contains("play: name='test.flv'"));
	}

	@Test
	public void t2MissingStreamTriesAgainAfterTheReconnectTime() throws Exception {
		start(1, rtmpPort, "missing.flv", "connecthold");
		try {
			List<Long> attempts = new ArrayList<>();
			long seen = 0;
			// Polls every 50 ms and records the time each rise of RETRIES is seen, for up to 15 s
			// or three rises.
			for (long end = System.currentTimeMillis() + 15000; attempts.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
				if (info("RETRIES") > seen) {
					seen = info("RETRIES");
					attempts.add(System.currentTimeMillis());
				}
			}
			assertTrue("attempts " + attempts.size(), attempts.size() >= 3);
			// the default reconnect time is 2 s (it was 2000 s before)
			assertTrue(attempts.get(2) - attempts.get(1) >= 1800);
		} finally {
			stop();
		}
		assertTrue(nginxLog().contains("missing.flv"));
	}

	@Test
	public void t3RandomSeekSeeksWithinTheDuration() throws Exception {
		// The nginx log is shared by every test, so only seeks logged after this count are
		// checked.
		int before = seekOffsets().size();
		start(1, rtmpPort, "test.flv", "continuousrandomseek");
		try {
			// the first seek window opens 10 s after the connection; position 0 is never sent
			for (long end = System.currentTimeMillis() + 25000; seekOffsets().size() <= before && System.currentTimeMillis() < end;)
				Thread.sleep(200);
		} finally {
			stop();
		}
		List<Integer> offsets = seekOffsets();
		assertTrue("no seek reached nginx", offsets.size() > before);
		// Offsets are in ms and must lie in (0, 10000], which is the 30000 ms file less 20000 ms.
		for (int offset : offsets.subList(before, offsets.size()))
			assertTrue("offset " + offset, offset > 0 && offset <= 30000 - 20000);
	}

	private static List<Integer> seekOffsets() throws Exception {
		List<Integer> offsets = new ArrayList<>();
		for (Matcher m = Pattern.compile("seek: offset=(\\d+)").matcher(nginxLog()); m.find();)
			offsets.add(Integer.parseInt(m.group(1)));
		return offsets;
	}

	@Test
	public void t4ConnectDisconnectBringsClientsBack() throws Exception {
		// Holds of 2 s and waits of 1 s with no random part, so six attempts by two clients fit
		// well within 25 s.
		start(2, rtmpPort, "test.flv", "connectdisconnect", "rtmp-strategy-connect-mintime", "2",
				"rtmp-strategy-connect-waittime", "1", "rtmp-strategy-connect-rand", "0");
		try {
			assertTrue(await("RETRIES", 6, 25) >= 6);
			assertTrue(await("CONNECTED", 1, 10) >= 1);
			assertTrue(await("INBYTES", 1, 10) > 0);
		} finally {
			stop();
		}
	}

	@Test
	public void t5NothingListeningConnectsNone() throws Exception {
		// A port just released by a bound socket, so the clients find nothing listening.
		int closedPort = closedPort();
		start(2, closedPort, "test.flv", "connecthold");
		try {
			// Exactly one attempt per client within 10 s; the further second then shows nothing
			// connected and no bytes.
			assertEquals(2, await("RETRIES", 2, 10));
			Thread.sleep(1000);
			assertEquals(0, info("CONNECTED"));
			assertEquals(0, info("INBYTES"));
		} finally {
			stop(); // the manager thread is alive: it acts on the stop
		}
	}

	private static int closedPort() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return free.getLocalPort();
		}
	}

	@Test
	public void t6ActionsThatCannotBeTakenKeepTheMonitorRunning() throws Exception {
		// 4 s leave no seek slot (the fast seek window opens 2 s after the connection, the slow one
		// at 10 s); a switch delay of 0 has no period (its window opens at 2 s)
		String[][] cases = { { "short.flv", "continuousfastrandomseek", "3000" }, { "short.flv", "continuousrandomseek", "12500" },
				{ "test.flv", "connectholdbitrateswitch", "3000" } };
		for (String[] c : cases) {
			// cswitch-delay 0 is sent in every case, and c[2] is how long to wait before watching
			// the log.
			start(1, rtmpPort, c[0], c[1], "rtmp-strategy-cswitch-delay", "0");
			try {
				Thread.sleep(Long.parseLong(c[2]));
				// Only log text written after this mark counts, so a monitor line from before the
				// wait cannot pass the check.
				int mark = server.log().length();
				boolean running = false;
				for (long end = System.currentTimeMillis() + 10000; !running && System.currentTimeMillis() < end; Thread.sleep(200))
					running = server.log().substring(mark).contains("RTMP:Monitor:Running-1:Connected-1");
				assertTrue("the monitor stopped in " + c[1], running);
			} finally {
				stop();
			}
		}
	}

	@Test
	public void t7MoreClientsThanTheCapStartTheCapAndStop() throws Exception {
		// Tests run in name order, so the delay is set back to 300 in the finally block for the
		// tests after this one.
		manager().setGappingDelay(0); // else 2000 starts take 10 minutes
		try {
			// No server on the port, so every client fails, and RETRIES reaching 2000 counts the
			// clients the manager actually started.
			start(2001, closedPort(), "test.flv", "connecthold");
			assertTrue(server.log().contains("Number of RTMP clients too high, resetting to 2000"));
			assertEquals(2000, await("RETRIES", 2000, 10));
			stop(); // each id goes back to the free stack once
		} finally {
			manager().setGappingDelay(300);
		}
	}
}
