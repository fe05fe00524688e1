package com.lanteza.wse.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wse.loadtest.managers.CupertinoManager;
import com.lanteza.wse.loadtest.server.ServerManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HLS (cupertino), MPEG-DASH (mpegdash) and Smooth Streaming (silverlight) load tests, run the
 * program's own way: the test is saved as the form posts it, started and stopped with the START
 * and STOP pages, and the managers' clients and workers fetch over HTTP from a JDK server on a
 * free 127.0.0.1 port that serves small content written here. The figures are the Summary's
 * (the managers' returnConnectedClientInformation). The stream name "s%d" gives each client its
 * own stream folder (s0, s1), so the server log tells the clients apart.
 */
public class HttpClientsTest {
	static final String[] ALL = { "cupertino", "mpegdash", "silverlight" };
	/** Smooth fragment length in its 10 MHz timescale: 1 s, as every segment here. */
	static final long D = 10000000L;

	TestServer server;
	Content content;
	String[] types;
	/** Each sample: the time, then CONNECTED and RETRIES of each of types. */
	final List<long[]> samples = new ArrayList<>();

	@Before
	public void serveContent() throws IOException {
		content = new Content();
	}

	@After
	public void stopAll() {
		if (server != null)
			server.stop();
		content.http.stop(0);
	}

	/** 2 clients of each type connect and hold: bytes in are what was served, in order; STOP ends them. */
	@Test
	public void connectHoldCountsWhatTheServerSent() throws Exception {
		// HLS (3 s) and Smooth (3 s, live: fragments listed by start time) get to a second session.
		// DASH (30 s) stays in its first: a session's last audio segment is gathered only when the
		// next session starts, which the cut below would stop.
		content.hls(3);
		content.dash(30);
		content.smooth(6, true);
		start("connecthold", 2, "s%d", ALL);
		String[] again = { "cupertino", "silverlight" };
		run(25, () -> !content.requests("mpegdash", "s1").isEmpty() && Arrays.stream(again).allMatch(t -> Arrays.stream(new String[] { "s0", "s1" })
				.allMatch(stream -> sessions(t, stream).size() >= 2 && sessions(t, stream).get(1).stream().anyMatch(r -> r.pos >= 0))));
		for (String t : types)
			assertEquals(t + " connected", 2, stat(t, "CONNECTED"));
		assertBytesInAsServed();
		for (String t : types)
			for (String stream : new String[] { "s0", "s1" })
				checkOrder(t, stream);

		server.get("pages/stoptest.html");
		run(8, () -> Arrays.stream(types).allMatch(t -> stat(t, "CONNECTED") == 0 && stat(t, "RETRIES") == 0));
		for (String t : types)
			assertEquals(t + " connected after STOP", 0, stat(t, "CONNECTED"));
		Thread.sleep(1000);
		int requests = content.log.size();
		Thread.sleep(2500);
		assertEquals("requests after STOP", requests, content.log.size());
	}

	/** Smooth: a Manifest the server never answers (s0) and one that does not parse (s1) are fetched again; neither counts as connected. */
	@Test
	public void smoothManifestHungOrUnparsedIsFetchedAgain() throws Exception {
		AtomicInteger hung = new AtomicInteger();
		content.http.createContext("/vod/s0/", exchange -> {
			hung.incrementAndGet();
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		content.put("Manifest", "<?xml version=\"1.0\"?>\n<SmoothStreamingMedia Duration=\"10\">\n");
		start("connecthold", 2, "s%d", new String[] { "silverlight" });
		run(30, () -> hung.get() >= 2 && content.requests("silverlight", "s1").size() >= 2);
		assertTrue("hung Manifest requests: " + hung, hung.get() >= 2);
		assertTrue("unparsed Manifest requests", content.requests("silverlight", "s1").size() >= 2);
		assertEquals("connected", 0, stat("silverlight", "CONNECTED"));
	}

	/** Smooth video fragments answered in about their time less 500 ms, now and then exactly: every client's video goes on. */
	@Test
	public void smoothVideoAnsweredInHalfItsTimeGoesOn() throws Exception {
		content.smooth(40, false);
		content.delay = r -> r.track.equals("video") ? 496 + r.pos % 5 : 0;
		start("connecthold", 2, "s%d", new String[] { "silverlight" });
		String[] streams = { "s0", "s1" };
		run(30, () -> Arrays.stream(streams).allMatch(stream -> positions("silverlight", stream, "video").size() >= 15));
		for (String stream : streams)
			assertTrue(stream + " video stopped: " + content.requests("silverlight", stream), positions("silverlight", stream, "video").size() >= 15);
	}

	/** Connect-disconnect: every session fetches segments, attempts rise, none connected between sessions. */
	@Test
	public void connectDisconnectReconnects() throws Exception {
		content.hls(10);
		content.dash(16);
		content.smooth(10, false);
		start("connectdisconnect", 1, "s%d", ALL, "connect-mintime=2", "connect-waittime=3", "connect-rand=0");
		run(40, () -> Arrays.stream(types).allMatch(t -> sessions(t, "s0").size() >= 3));
		for (int i = 0; i < types.length; i++) {
			String t = types[i];
			List<List<Req>> sessions = sessions(t, "s0");
			assertTrue(t + " sessions: " + sessions.size(), sessions.size() >= 3);
			assertTrue(t + " attempts", maxSample(2 + 2 * i) >= 3);
			int between = 0;
			for (int k = 0; k + 1 < sessions.size(); k++) {
				List<Req> session = sessions.get(k);
				assertTrue(t + " session " + k + " fetched no segment", session.stream().anyMatch(r -> r.pos >= 0));
				// from well after the session's last request to its successor's manifest
				long from = session.get(session.size() - 1).time + 1500, to = sessions.get(k + 1).get(0).time - 200;
				for (long[] s : samples)
					if (s[0] > from && s[0] < to) {
						between++;
						assertEquals(t + " connected while disconnected", 0, s[1 + 2 * i]);
					}
			}
			assertTrue(t + " no sample between sessions", between > 0);
		}
	}

	/** Connect-hold with a rotating bitrate switch every 3 s: the client moves to the second variant. */
	@Test
	public void bitrateSwitchFetchesTheOtherVariant() throws Exception {
		content.hls(10);
		content.dash(16);
		content.smooth(10, false);
		start("connectholdbitrateswitch", 1, "s%d", ALL, "cswitch-delay=3", "cswitch-strategy=rotate");
		run(20, () -> Arrays.stream(types).allMatch(t -> firstOfVariant1(content.requests(t, "s0")) >= 0));
		for (String t : types) {
			List<Req> rs = content.requests(t, "s0");
			int i = firstOfVariant1(rs);
			assertTrue(t + " never fetched the other variant: " + rs, i > 0);
			int session = i;
			while (session > 0 && !rs.get(session).track.equals("manifest"))
				session--;
			List<Req> before = rs.subList(session, i);
			assertTrue(t + " switched before any fetch: " + before, before.stream().anyMatch(r -> r.pos >= 0 && r.variant == 0));
			if (t.equals("cupertino"))
				assertTrue(before.stream().anyMatch(r -> r.name.equals("chunklist_1.m3u8")));
		}
	}

	/** Continuous random seek (HLS and DASH only): segments are requested out of order. */
	@Test
	public void randomSeekFetchesOutOfOrder() throws Exception {
		content.hls(10);
		content.dash(16);
		start("continuousrandomseek", 1, "s%d", new String[] { "cupertino", "mpegdash" });
		// DASH video follows the segment its audio picked, so the audio track shows the seek
		String[][] tracks = { { "cupertino", "video" }, { "mpegdash", "audio" } };
		run(20, () -> Arrays.stream(tracks).allMatch(tt -> positions(tt[0], "s0", tt[1]).size() >= 6));
		assertBytesInAsServed(); // DASH arms its video twice per pick: the repeat is skipped and adds nothing
		for (String[] tt : tracks) {
			List<Integer> first = positions(tt[0], "s0", tt[1]);
			assertTrue(tt[0] + " " + first, first.size() >= 6);
			assertNotEquals(tt[0] + " in order", Arrays.asList(0, 1, 2, 3, 4, 5), first.subList(0, 6));
		}
	}

	/** A stream the server does not have: no client counts as connected, and each retries. */
	@Test
	public void missingManifestGivesNoConnectedClientAndRetries() throws Exception {
		// connect-disconnect with a hold longer than the test only to make the DASH retry wait 1 s (20 s by default)
		start("connectdisconnect", 1, "gone%d", ALL, "connect-mintime=60", "connect-waittime=1", "connect-rand=0");
		run(30, () -> Arrays.stream(types).allMatch(t -> content.requests(t, "gone0").size() >= 2));
		for (int i = 0; i < types.length; i++) {
			String t = types[i];
			List<Req> rs = content.requests(t, "gone0");
			assertTrue(t + " manifest requests: " + rs, rs.size() >= 2);
			for (Req r : rs)
				assertEquals(t, "manifest 404", r.track + " " + r.status);
			assertTrue(t + " attempts", maxSample(2 + 2 * i) >= 2);
			for (long[] s : samples)
				if (s[0] > rs.get(0).time + 300)
					assertEquals(t + " connected", 0, s[1 + 2 * i]);
		}
	}

	/** HLS, audio only and live: the chunklist is refreshed with no video time to spread it by. */
	@Test
	public void cupertinoAudioOnlyLiveRefreshesItsChunklist() throws Exception {
		content.put("playlist.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:TYPE=AUDIO,BANDWIDTH=64000\nchunklist_0.m3u8\n");
		StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
		for (int k = 0; k < 10; k++) {
			list.append("#EXTINF:1.0,\nmedia_0_" + k + ".ts\n");
			content.segment("media_0_" + k + ".ts", 0, k);
		}
		content.put("chunklist_0.m3u8", list.toString());
		start("connecthold", 1, "s%d", new String[] { "cupertino" });
		run(15, () -> content.requests("cupertino", "s0").stream().filter(r -> r.track.equals("chunklist")).count() >= 3);
		List<Req> rs = content.requests("cupertino", "s0");
		assertTrue("chunklist refreshes: " + rs, rs.stream().filter(r -> r.track.equals("chunklist")).count() >= 3);
	}

	/** Clients are started one after another: none counts as connected before its manifest came. */
	@Test
	public void clientCountsOnceItsManifestCame() throws Exception {
		content.hls(10);
		content.dash(10);
		content.smooth(10, false);
		start("connecthold", 3, "s%d", ALL);
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (String t : ALL) {
				long connected = stat(t, "CONNECTED");
				long served = content.requests(t, null).stream().filter(r -> r.track.equals("manifest") && r.status == 200).map(r -> r.stream).distinct().count();
				assertTrue(t + ": " + connected + " connected, manifests of " + served + " served", connected <= served);
			}
	}

	/** HLS and Smooth bitrate switch with a switch time of 0: no switch, and the monitors live on to log their summaries. */
	@Test
	public void cupertinoAndSmoothSwitchTimeZeroKeepsTheMonitor() throws Exception {
		content.hls(30);
		content.smooth(30, false);
		start("connectholdbitrateswitch", 1, "s%d", new String[] { "cupertino", "silverlight" }, "cswitch-delay=0");
		assertTrue(server.awaitLog("Cupertino:Monitor:Running-1:", 35));
		assertTrue(server.awaitLog("SilverLight:Monitor:Running-1:", 15));
	}

	/** HLS segments that the server never answers: the worker times out, so STOP still ends the test. */
	@Test
	public void cupertinoStalledSegmentsDoNotHoldStop() throws Exception {
		content.hls(10);
		content.http.createContext("/vod/s0/media_", exchange -> {
			content.log.add(new Req("s0", exchange.getRequestURI().getPath().substring(8), null));
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		start("connecthold", 1, "s%d", new String[] { "cupertino" });
		run(10, () -> content.requests("cupertino", "s0").stream().anyMatch(r -> r.pos >= 0));
		Thread.sleep(1500);
		server.get("pages/stoptest.html");
		run(10, () -> ServerManager.getManager("cupertino").getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED);
		assertEquals("status after STOP", ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED, ServerManager.getManager("cupertino").getCurrentStatus());
		assertEquals("connected after STOP", 0, stat("cupertino", "CONNECTED"));
	}

	/** Stopping the program stops the HLS test and ends its manager's thread. */
	@Test
	public void cupertinoManagerEndsWithTheProgram() throws Exception {
		content.hls(10);
		start("connecthold", 1, "s%d", new String[] { "cupertino" });
		Thread manager = (Thread) ServerManager.getManager("cupertino");
		run(10, () -> content.requests("cupertino", "s0").stream().anyMatch(r -> r.pos >= 0));
		server.stop();
		server = null;
		manager.join(8000);
		assertFalse("manager thread alive", manager.isAlive());
		int requests = content.log.size();
		Thread.sleep(2500);
		assertEquals("requests after the program stopped", requests, content.log.size());
	}

	/** 2001 HLS clients are set up as 2000, the slots there are, and stopping them as the STOP pass does leaves the manager whole. */
	@Test
	public void cupertinoClientsCappedAndStoppedOnce() throws Exception {
		server = new TestServer("loadTest_clientTypeActive=Cupertino");
		Map<String, String> form = new LinkedHashMap<>();
		form.put("ClientType", "cupertino");
		form.put("cupertino-server-number", "2001");
		form.put("cupertino-server-ip", "127.0.0.1");
		form.put("cupertino-server-port", "" + content.http.getAddress().getPort());
		form.put("cupertino-server-app", "vod");
		form.put("cupertino-single-stream-name", "s%d");
		server.post("apppath/client_conf_update.html", form);
		CupertinoManager manager = (CupertinoManager) ServerManager.getManager("cupertino");
		manager.clearClients();
		manager.setup_clients();
		assertEquals(2000, manager.getMaxStreams());
		manager.stop_clients();
		manager.clearClients();
	}

	/** 2001 DASH clients: the manager runs the 2000 it holds, and STOP ends them. */
	@Test
	public void dashManagerCapsAtTwoThousandAndStops() throws Exception {
		start("connecthold", 2001, "gone%d", new String[] { "mpegdash" });
		var dash = ServerManager.getManager("mpegdash");
		dash.setGappingDelay(0); // else the clients start 350 ms apart
		run(60, () -> dash.getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING);
		assertEquals("running", ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING, dash.getCurrentStatus());
		assertEquals(2000, dash.getMaxStreams());
		server.get("pages/stoptest.html");
		run(10, () -> dash.getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED);
		assertEquals("stopped", ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED, dash.getCurrentStatus());
	}

	/** A server that accepts but does not answer: the DASH client's manifest and segment requests time out and it goes on. */
	@Test
	public void dashGoesOnPastStalledRequests() throws Exception {
		content.dash(16);
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		content.http.createContext("/vod/stall/", exchange -> {
			String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
			asked.add(name);
			byte[] body = content.files.get(name);
			if (!name.endsWith(".mpd") || asked.size() == 1)
				try {
					Thread.sleep(60000); // the first manifest and every segment stall
				} catch (InterruptedException e) {
				}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		start("connectdisconnect", 1, "stall", new String[] { "mpegdash" }, "connect-mintime=60", "connect-waittime=1", "connect-rand=0");
		run(30, () -> asked.contains("seg_s2_x_y_cn2_z.m4s"));
		assertTrue("requests: " + asked, asked.contains("seg_s2_x_y_cn2_z.m4s"));
	}

	/** DASH connect-disconnect with a reconnect wait of 0 s: the client reconnects at once, again and again. */
	@Test
	public void dashReconnectsWithoutWait() throws Exception {
		content.dash(16);
		start("connectdisconnect", 1, "s%d", new String[] { "mpegdash" }, "connect-mintime=2", "connect-waittime=0", "connect-rand=0");
		run(25, () -> sessions("mpegdash", "s0").size() >= 3);
		assertTrue("sessions: " + content.requests("mpegdash", "s0"), sessions("mpegdash", "s0").size() >= 3);
	}

	/** DASH bitrate switching every 0 s, and at random for a client whose manifest is missing: the monitor goes on and logs. */
	@Test
	public void dashMonitorGoesOnWithOddSwitches() throws Exception {
		content.dash(16);
		for (String[] t : new String[][] { { "s%d", "cswitch-delay=0", "cswitch-strategy=rotate" }, { "gone%d", "cswitch-delay=3", "cswitch-strategy=random" } }) {
			start("connectholdbitrateswitch", 1, t[0], new String[] { "mpegdash" }, t[1], t[2]);
			assertTrue(Arrays.toString(t), server.awaitLog("MPEGDASH:Monitor:Running", 30));
			server.stop();
			server = null;
		}
	}

	/** Saves the test of each type as the form posts it, then starts it with the START page. */
	void start(String strategy, int clients, String stream, String[] types, String... timings) throws Exception {
		this.types = types;
		server = new TestServer("loadTest_clientTypeActive=Cupertino,MPEGDASH,SilverLight");
		for (String t : types) {
			Map<String, String> form = new LinkedHashMap<>();
			form.put("ClientType", t);
			form.put(t + "-server-number", "" + clients);
			form.put(t + "-server-ip", "127.0.0.1");
			form.put(t + "-server-port", "" + content.http.getAddress().getPort());
			form.put(t + "-server-app", "vod");
			form.put(t + "-single-stream-name", stream);
			form.put(t + "-strategy-mode", "strategy-mode-" + strategy);
			for (String timing : timings)
				form.put(t + "-strategy-" + timing.substring(0, timing.indexOf('=')), timing.substring(timing.indexOf('=') + 1));
			server.post("apppath/client_conf_update.html", form);
			assertEquals(200, server.lastStatus);
			assertNotNull(t + " not saved", ServerManager.returnConfigurationControl().returnClientInformation(t));
		}
		server.get("pages/starttest.html");
		assertEquals(200, server.lastStatus);
	}

	/** Cuts the content off (404 from now on), lets the clients gather what they fetched, compares. */
	void assertBytesInAsServed() throws InterruptedException {
		content.cut = true;
		Thread.sleep(3000);
		for (String t : types) {
			long served = content.requests(t, null).stream().mapToLong(r -> r.counted).sum();
			assertTrue(t + " served " + served, served > 5000);
			assertEquals(t + " bytes in", served, stat(t, "INBYTES"));
		}
	}

	/** Samples the figures every 100 ms until done or the deadline, and once more at the end. */
	void run(int seconds, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(100))
			sample();
		sample();
	}

	void sample() {
		long[] s = new long[1 + 2 * types.length];
		s[0] = System.currentTimeMillis();
		for (int i = 0; i < types.length; i++) {
			s[1 + 2 * i] = stat(types[i], "CONNECTED");
			s[2 + 2 * i] = stat(types[i], "RETRIES");
		}
		samples.add(s);
	}

	long maxSample(int column) {
		return samples.stream().mapToLong(s -> s[column]).max().orElse(0);
	}

	static long stat(String type, String figure) {
		return Long.parseLong(ServerManager.getManager(type).returnConnectedClientInformation().get(figure));
	}

	/** A client's requests answered before the cut: manifest first, then each track from its first segment on. */
	void checkOrder(String type, String stream) {
		List<Req> rs = new ArrayList<>(content.requests(type, stream));
		rs.removeIf(r -> r.status != 200);
		assertEquals(type + " " + stream + " starts with " + rs, "manifest", rs.isEmpty() ? "" : rs.get(0).track);
		if (type.equals("cupertino"))
			assertEquals("chunklist_0.m3u8", rs.get(1).name);
		Map<String, Integer> next = new HashMap<>(), fetched = new HashMap<>();
		for (Req r : rs)
			if (r.track.equals("manifest"))
				next.clear();
			else if (r.pos >= 0) {
				assertEquals(type + " " + stream + " " + r.name, (int) next.getOrDefault(r.track, 0), r.pos);
				next.put(r.track, r.pos + 1);
				fetched.merge(r.track, 1, Integer::sum);
			}
		assertTrue(type + " " + stream + " video " + rs, fetched.getOrDefault("video", 0) >= 2);
		if (!type.equals("cupertino")) // HLS has no separate audio rendition here
			assertTrue(type + " " + stream + " audio " + rs, fetched.getOrDefault("audio", 0) >= 2);
	}

	/** A client's requests split into sessions, each starting with its manifest. */
	List<List<Req>> sessions(String type, String stream) {
		List<List<Req>> sessions = new ArrayList<>();
		for (Req r : content.requests(type, stream)) {
			if (r.track.equals("manifest"))
				sessions.add(new ArrayList<>());
			if (!sessions.isEmpty())
				sessions.get(sessions.size() - 1).add(r);
		}
		return sessions;
	}

	static int firstOfVariant1(List<Req> rs) {
		for (int i = 0; i < rs.size(); i++)
			if (rs.get(i).track.equals("video") && rs.get(i).variant == 1)
				return i;
		return -1;
	}

	List<Integer> positions(String type, String stream, String track) {
		List<Integer> positions = new ArrayList<>();
		for (Req r : content.requests(type, stream))
			if (r.track.equals(track))
				positions.add(r.pos);
		return positions;
	}

	/** One request as the content server answered it. */
	static class Req {
		static final Pattern SEGMENT = Pattern.compile(
				"media_(\\d)_(\\d+)\\.ts|seg_s(\\d)_x_y_cn(\\d+)_z\\.m4s|QualityLevels\\((\\d+)\\)/Fragments\\((\\w+)=(\\d+)\\)");
		final long time = System.currentTimeMillis();
		final String stream, name, type;
		final int status;
		/** Body length as the client counts it: DASH reads its MPD by lines, without the line ends. */
		final long counted;
		/** manifest (playlist.m3u8, manifest_mvlist.mpd, Manifest), chunklist, video or audio */
		String track = "manifest";
		/** A segment's place in its track from 0 (-1 for the others), and its variant (0 or 1). */
		int pos = -1, variant;

		Req(String stream, String name, byte[] body) {
			this.stream = stream;
			this.name = name;
			status = body == null ? 404 : 200;
			type = name.matches(".*\\.(m3u8|ts)") ? "cupertino" : name.matches(".*\\.(mpd|m4s)") ? "mpegdash" : "silverlight";
			long lineEnds = name.endsWith(".mpd") && body != null ? new String(body, StandardCharsets.US_ASCII).chars().filter(c -> c == '\n').count() : 0;
			counted = body == null ? 0 : body.length - lineEnds;
			Matcher m = SEGMENT.matcher(name);
			if (name.startsWith("chunklist_")) {
				track = "chunklist";
				variant = name.charAt(10) - '0';
			} else if (m.matches() && m.group(1) != null) {
				track = "video";
				variant = Integer.parseInt(m.group(1));
				pos = Integer.parseInt(m.group(2));
			} else if (m.matches() && m.group(3) != null) {
				variant = Integer.parseInt(m.group(3));
				track = variant == 2 ? "audio" : "video";
				pos = Integer.parseInt(m.group(4)) - 1;
			} else if (m.matches()) {
				variant = m.group(5).equals("400000") ? 1 : 0;
				track = m.group(6);
				pos = (int) (Long.parseLong(m.group(7)) / D);
			}
		}

		public String toString() {
			return name + (status == 200 ? "" : " " + status);
		}
	}

	/**
	 * The static HTTP server: /vod/s&lt;n&gt;/&lt;file&gt; for the files written by hls, dash and smooth,
	 * 404 for anything else and for everything once cut is set. It logs every request.
	 */
	static class Content {
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		final Map<String, byte[]> files = new HashMap<>();
		final List<Req> log = Collections.synchronizedList(new ArrayList<>());
		volatile boolean cut;
		/** Milliseconds that each answer is held back, by request (none if null). */
		volatile ToLongFunction<Req> delay;

		Content() throws IOException {
			http.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task);
				thread.setDaemon(true);
				return thread;
			}));
			http.createContext("/", exchange -> {
				String[] path = exchange.getRequestURI().getRawPath().split("/", 4); // "", app, stream, file
				boolean ours = path.length == 4 && path[1].equals("vod") && path[2].matches("s\\d+") && !cut;
				byte[] body = ours ? files.get(path[3]) : null;
				Req req = new Req(path.length > 2 ? path[2] : "", path.length == 4 ? path[3] : "", body);
				log.add(req);
				if (delay != null)
					try {
						Thread.sleep(delay.applyAsLong(req));
					} catch (InterruptedException e) {
					}
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				exchange.close();
			});
			http.start();
		}

		/** The requests of one client type, of one stream folder (null: all). */
		List<Req> requests(String type, String stream) {
			List<Req> requests = new ArrayList<>();
			synchronized (log) {
				for (Req r : log)
					if (r.type.equals(type) && (stream == null || r.stream.equals(stream)))
						requests.add(r);
			}
			return requests;
		}

		void put(String name, String text) {
			files.put(name, text.getBytes(StandardCharsets.US_ASCII));
		}

		/** Segment bodies: a few KB, every one a different length; only their bytes are counted. */
		void segment(String name, int variant, int k) {
			byte[] body = new byte[1500 + 300 * variant + 37 * k];
			Arrays.fill(body, (byte) k);
			files.put(name, body);
		}

		/** HLS, VOD: a master playlist with two variants, each a chunklist of n segments of 1 s. */
		void hls(int n) {
			put("playlist.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nchunklist_0.m3u8\n"
					+ "#EXT-X-STREAM-INF:BANDWIDTH=400000\nchunklist_1.m3u8\n");
			for (int v = 0; v < 2; v++) {
				StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n");
				for (int k = 0; k < n; k++) {
					list.append("#EXTINF:1.0,\nmedia_" + v + "_" + k + ".ts\n");
					segment("media_" + v + "_" + k + ".ts", v, k);
				}
				put("chunklist_" + v + ".m3u8", list + "#EXT-X-ENDLIST\n");
			}
		}

		/** MPEG-DASH, static: video representations 0 and 1, audio 2, each a SegmentList of n segments of 1 s. */
		void dash(int n) {
			StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD type=\"static\">\n<Period>\n");
			for (int r = 0; r < 3; r++) {
				if (r != 1)
					mpd.append(r == 0 ? "" : "</AdaptationSet>\n").append("<AdaptationSet mimeType=\"" + (r == 0 ? "video" : "audio") + "/mp4\">\n");
				mpd.append("<Representation id=\"" + r + "\" bandwidth=\"" + (r == 2 ? "64000\" audioSamplingRate=\"44100" : "" + (r + 1) * 200000)
						+ "\">\n<SegmentList timescale=\"1000\" duration=\"1000\">\n");
				for (int k = 1; k <= n; k++) {
					mpd.append("<SegmentURL media=\"seg_s" + r + "_x_y_cn" + k + "_z.m4s\"/>\n");
					segment("seg_s" + r + "_x_y_cn" + k + "_z.m4s", r, k);
				}
				mpd.append("</SegmentList>\n</Representation>\n");
			}
			put("manifest_mvlist.mpd", mpd + "</AdaptationSet>\n</Period>\n</MPD>\n");
		}

		/** Smooth: video at 200000 and 400000, audio at 64000, n fragments of 1 s; live lists them by start time. */
		void smooth(int n, boolean live) {
			StringBuilder manifest = new StringBuilder("<?xml version=\"1.0\"?>\n<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\""
					+ (live ? "0\" IsLive=\"TRUE\" LookAheadFragmentCount=\"2" : n * D) + "\">\n");
			for (String track : new String[] { "video", "audio" }) {
				int[] rates = track.equals("video") ? new int[] { 200000, 400000 } : new int[] { 64000 };
				manifest.append("<StreamIndex Type=\"" + track + "\" Index=\"0\" Chunks=\"" + n + "\" QualityLevels=\"" + rates.length
						+ "\" Timescale=\"10000000\" DisplayWidth=\"480\" DisplayHeight=\"360\" Url=\"QualityLevels({bitrate})/Fragments(" + track
						+ "={start time})\">\n");
				for (int q = 0; q < rates.length; q++) {
					manifest.append("<QualityLevel Index=\"" + q + "\" Bitrate=\"" + rates[q] + "\" FourCC=\"AVC1\" CodecPrivateData=\"00\" MaxWidth=\"480\""
							+ " MaxHeight=\"360\" SamplingRate=\"44100\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\"/>\n");
					for (int k = 0; k < n; k++)
						segment("QualityLevels(" + rates[q] + ")/Fragments(" + track + "=" + k * D + ")", q, k);
				}
				for (int k = 0; k < n; k++)
					manifest.append(live ? "<c t=\"" + k * D + "\" d=\"" + D + "\"/>\n" : "<c d=\"" + D + "\"/>\n");
				manifest.append("</StreamIndex>\n");
			}
			put("Manifest", manifest + "</SmoothStreamingMedia>\n");
		}
	}
}
