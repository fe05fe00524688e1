/*
 * One TestServer, started before all tests and stopped after them, serves every test here, so a
 * test's save can still be on disk when another test runs. Tests that need a saved test write it
 * first through saveCupertino or post. The saved tests point at closedPort, so clients started by
 * START get no server to reach. Pages are fetched and then checked for fixed fragments,
 * error-block messages (errors) and leftover all-caps words (assertNoMarker). Start and stop are
 * confirmed by polling the manager's status (awaitStatus), since the trigger is set before the
 * manager reaches that state.
 */
package com.lanteza.wse.loadtest.httpprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wse.loadtest.TestServer;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web UI over HTTP, with the program started by the shared test starter (all five client types
 * of the example server home active, stream names that may carry a query).
 */
public class WebUITest
{
	/**
	 * Shared by every test; its saved configuration and manager states carry over from one test to
	 * the next.
	 */
	private static TestServer server;
	/**
	 * The port is bound and closed again at once, so nothing listens there when tests save it as
	 * the server port.
	 */
	private static int closedPort;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The stream name pattern allows ?, & and =, so a name carrying a query passes the save's
		// check.
		server = new TestServer("loadTest_streamNamesMatch=^[a-zA-Z0-9-.%_,?&=]+$");
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void homePageHoldsBothMenusAndTheWelcomePage() throws Exception
	{
		// The empty path returns the index page.
		String index = server.get("");
		assertTrue(index.contains("id=\"itemtwo\">Setup</a>"));
		assertTrue(index.contains("href=\"/loadtestmanager/pages/client_conf.html\" class=\"inpage\">Configure Test"));
		assertTrue(index.contains("id=\"itemthree\">Test Information</a>"));
		assertTrue(index.contains("href=\"/loadtestmanager/pages/server.html\" class=\"inpage\">Summary"));
		assertTrue(index.contains("href=\"/loadtestmanager/css/cupertino_client_list.css\""));
		assertTrue(index.contains("src=\"/loadtestmanager/js/andyk.js\""));
		assertTrue(index.contains("src=\"/loadtestmanager/triggerpath/client_conf_form.js\""));
		assertTrue(index.contains("id=\"content\""));
		String welcome = server.get("welcome.html");
		// The welcome page must show the same version string that ServerManager reports.
		assertTrue(welcome.contains(ServerManager.returnLoadTestVersion()));
		String script = server.get("triggerpath/client_conf_form.js");
		// ClientType must follow the last silverlight field in the script's field list, with the
		// list's own newline and tab separator.
		assertTrue(script.contains("\"silverlight-strategy-cdswitch-strategy\",\n\t\t\t\"ClientType\""));
		// The index, welcome page, script and two static files are all checked for leftover
		// markers.
		for (String page : new String[] {index, welcome, script, server.get("js/andyk.js"), server.get("css/client_conf.css")})
			assertNoMarker(page);
	}

	@Test
	public void configureTestHoldsAFormForEachActiveClientType() throws Exception
	{
		String page = server.get("pages/client_conf.html");
		assertTrue(page.contains("<form id=\"ClientConfForm\" action=\"/loadtestmanager/apppath/client_conf_update.html\""));
		// One manager is registered for each of the five active client types.
		assertEquals(5, ServerManager.getManagerMap().size());
		for (ILoadTestManager manager : ServerManager.getManagerMap().values())
		{
			String name = manager.getPrivateManagerName();
			assertTrue(page.contains("<option value=\"" + name + "\" >" + manager.getPublicManagerName() + "</option>"));
			assertTrue(page.contains("id=\"" + name + "-conf\""));
			// ReturnFormAttributes separates its fields by a comma and newline; each trimmed field
			// must appear verbatim after both id= and name=.
			for (String field : manager.ReturnFormAttributes().split(",\n"))
				assertTrue(field, page.contains("id=" + field.trim() + " name=" + field.trim()));
			// Every type's strategy select opens with the connect-hold option, unselected.
			assertTrue(page.contains("id=\"" + name + "-strategy-mode\" name=\"" + name + "-strategy-mode\">\n<option value=\"strategy-mode-connecthold\" >"));
		}
		assertTrue(page.contains("id=\"rtmp-server-ip\" name=\"rtmp-server-ip\" value=\"192.168.1.2\""));
		assertTrue(page.contains("id=\"rtmp-strategy-cdswitch-delay\" name=\"rtmp-strategy-cdswitch-delay\" value=\"15\""));
		assertTrue(page.contains("<option value=\"rotate\" >Rotate Bitrates</option>"));
		assertTrue(page.contains("<div id=\"ErrorBlock\"></div>"));
		assertNoMarker(page);
	}

	@Test
	public void badSaveShowsOneMessagePerBadFieldAndSavesNothing() throws Exception
	{
		// The saved file's text before the bad posts, or null if there is none, is compared at the
		// end.
		Path saved = server.home.toPath().resolve("loadtest/currentConfiguration.xml");
		String before = Files.exists(saved) ? Files.readString(saved) : null;

		// Only the IP is empty, so exactly one message is expected, and the page comes back with
		// rtmp selected and the posted values kept.
		String page = post("ClientType", "rtmp", "rtmp-server-number", "1", "rtmp-server-ip", "", "rtmp-server-port", "1935",
				"rtmp-server-app", "liveapp", "rtmp-bitrate-mode", "rtmp-bitrate-mode-single", "rtmp-single-stream-name", "feed",
				"rtmp-strategy-mode", "strategy-mode-connecthold");
		assertEquals(Arrays.asList("Host/IP Not Set"), errors(page));
		assertTrue(page.contains("<option value=\"rtmp\" selected >"));
		assertTrue(page.contains("id=\"rtmp-server-app\" name=\"rtmp-server-app\" value=\"liveapp\""));
		assertNoMarker(page);

		// A non-numeric client count is the only bad field here, so only its message appears.
		assertEquals(Arrays.asList("Invalid Client Number"), errors(post("ClientType", "rtsp", "rtsp-server-number", "x",
				"rtsp-server-ip", "127.0.0.1", "rtsp-server-port", "1935", "rtsp-server-app", "live",
				"rtsp-single-stream-name", "feed", "rtsp-strategy-mode", "strategy-mode-connecthold")));

		// A bad number, and every other check of the HTTP client types, reports its own message.
		for (String m : new String[] {"cupertino", "mpegdash", "silverlight"})
		{
			// In the connect/disconnect/switch mode, each of the four timing fields set to x adds
			// its own message, in this order, after the count's.
			assertEquals(m, Arrays.asList("Invalid Client Number", "Invalid Reconnect Time", "Invalid Minimum Connection Time",
					"Invalid Additional Connection Time", "Invalid Bitrate Switch Time"),
					errors(post("ClientType", m, m + "-server-number", "x", m + "-server-ip", "127.0.0.1", m + "-server-port", "1935",
							m + "-server-app", "live", m + "-single-stream-name", "feed",
							m + "-strategy-mode", "strategy-mode-connectdisconnectbitrateswitch", m + "-strategy-cdconnect-waittime", "x",
							m + "-strategy-cdconnect-mintime", "x", m + "-strategy-cdconnect-rand", "x", m + "-strategy-cdswitch-delay", "x")));
			// The connect-hold-switch mode uses only cswitch-delay; the count is valid, so one
			// message remains.
			assertEquals(m, Arrays.asList("Invalid Bitrate Switch Time"),
					errors(post("ClientType", m, m + "-server-number", "1", m + "-server-ip", "127.0.0.1", m + "-server-port", "1935",
							m + "-server-app", "live", m + "-single-stream-name", "feed",
							m + "-strategy-mode", "strategy-mode-connectholdbitrateswitch", m + "-strategy-cswitch-delay", "x")));
		}
		// None of the failing posts changed the saved file.
		assertEquals(before, Files.exists(saved) ? Files.readString(saved) : null);
	}

	@Test
	public void goodSaveWritesTheConfigurationAndConfigureShowsIt() throws Exception
	{
		String page = saveCupertino();
		// A valid save shows the cupertino confirmation block and a summary of the saved test.
		assertTrue(page.contains("<style>#cupertino-update { display: block; }</style>"));
		assertTrue(page.contains("The test for Apple HLS has been saved."));
		assertTrue(page.contains("<span class=\"name\">Stream name</span> feed1</p>"));
		assertNoMarker(page);
		// The save call must report success before the XML file is read.
		assertTrue(ServerManager.returnConfigurationControl().saveCurrentConfiguration());

		String xml = Files.readString(server.home.toPath().resolve("loadtest/currentConfiguration.xml"));
		// The file holds the posted values, including closedPort as the port and the switch delay
		// and cycle.
		for (String element : new String[] {"<Type>CUPERTINO</Type>", "<Number>2</Number>", "<Host>127.0.0.1</Host>",
				"<Port>" + closedPort + "</Port>", "<ConnectionString>live</ConnectionString>", "<StreamName>feed1</StreamName>",
				"<Type>strategy-mode-connectholdbitrateswitch</Type>", "<SwitchDelay>30</SwitchDelay>", "<SwitchCycle>random</SwitchCycle>"})
			assertTrue(element, xml.contains(element));

		// Reopening the form fills its fields and selects its options from the saved test.
		String form = server.get("pages/client_conf.html");
		assertTrue(form.contains("id=\"cupertino-server-number\" name=\"cupertino-server-number\" value=\"2\""));
		assertTrue(form.contains("id=\"cupertino-single-stream-name\" name=\"cupertino-single-stream-name\" value=\"feed1\""));
		assertTrue(form.contains("<option value=\"strategy-mode-connectholdbitrateswitch\" selected >"));
		assertTrue(form.contains("<option value=\"random\" selected >"));
	}

	@Test
	public void savedConnectHoldTimesAndAStreamNameWithAQueryComeBackInTheForm() throws Exception
	{
		post("ClientType", "silverlight", "silverlight-server-number", "3", "silverlight-server-ip", "127.0.0.1",
				"silverlight-server-port", String.valueOf(closedPort), "silverlight-server-app", "live",
				"silverlight-single-stream-name", "feed?token=a&b=1", "silverlight-strategy-mode", "strategy-mode-connecthold",
				"silverlight-strategy-connect-waittime", "7", "silverlight-strategy-connect-mintime", "8",
				"silverlight-strategy-connect-rand", "9");
		String form = server.get("pages/client_conf.html");
		// The & in the saved stream name comes back HTML-escaped as &amp; in the value attribute.
		for (String field : new String[] {"server-number\" value=\"3\"", "single-stream-name\" value=\"feed?token=a&amp;b=1\"",
				"strategy-connect-waittime\" value=\"7\"", "strategy-connect-mintime\" value=\"8\"", "strategy-connect-rand\" value=\"9\""})
			assertTrue(field, form.contains("name=\"silverlight-" + field));
	}

	@Test
	public void startAndStopTestListTheSavedTestAndStartAndStopTheManager() throws Exception
	{
		// Saves first, so the start lists a known test whichever tests ran before.
		saveCupertino();
		ILoadTestManager cupertino = ServerManager.getManager("cupertino");

		String started = server.get("pages/starttest.html");
		assertTrue(started.contains("<div id=\"ListTestClientcontcol_one\">cupertino</div>\n<div id=\"ListTestClientcontcol_two\">2</div>"));
		assertTrue(started.contains("<div id=\"ListTestClientcontcol_three\">Connect/Hold/Switch</div>"));
		assertNoMarker(started);
		// The trigger is START as soon as the page returns; the status reaches RUNNING only later,
		// hence the wait.
		assertEquals(ServerManager.LOADTEST_PROPERTY_TRIGGER_START, cupertino.getCurrentTrigger());
		awaitStatus(cupertino, ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING);

		String stopped = server.get("pages/stoptest.html");
		assertTrue(stopped.contains("<div id=\"ListTestClientcontcol_one\">cupertino</div>"));
		assertNoMarker(stopped);
		awaitStatus(cupertino, ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED);
		assertEquals(ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED, cupertino.getCurrentTrigger());

		// a form opened before the start (another tab) saves a new test: the next start runs that one
		post("ClientType", "cupertino", "cupertino-server-number", "3", "cupertino-server-ip", "127.0.0.1",
				"cupertino-server-port", String.valueOf(closedPort), "cupertino-server-app", "live",
				"cupertino-single-stream-name", "feed1", "cupertino-strategy-mode", "strategy-mode-connectholdbitrateswitch",
				"cupertino-strategy-cswitch-delay", "30", "cupertino-strategy-cswitch-strategy", "random");
		// START now lists the count from the later post (3), not the 2 from the earlier save.
		assertTrue(server.get("pages/starttest.html").contains("<div id=\"ListTestClientcontcol_one\">cupertino</div>\n<div id=\"ListTestClientcontcol_two\">3</div>"));
		awaitStatus(cupertino, ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING);
		server.get("pages/stoptest.html");
		awaitStatus(cupertino, ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED);
	}

	@Test
	public void summaryShowsARowPerActiveClientTypeAndTheTotal() throws Exception
	{
		String page = server.get("pages/server.html");
		for (ILoadTestManager manager : ServerManager.getManagerMap().values())
			assertTrue(page.contains("<div id=\"ListClientscontcol_one\">" + manager.getPublicManagerName() + "</a></div>"));
		assertTrue(page.contains("<div id=\"ListClientsheadcol_one\">Total</a></div>"));
		assertNoMarker(page);
	}

	private String saveCupertino() throws Exception
	{
		return post("ClientType", "cupertino", "cupertino-server-number", "2", "cupertino-server-ip", "127.0.0.1",
				"cupertino-server-port", String.valueOf(closedPort), "cupertino-server-app", "live",
				"cupertino-single-stream-name", "feed1", "cupertino-strategy-mode", "strategy-mode-connectholdbitrateswitch",
				"cupertino-strategy-cswitch-delay", "30", "cupertino-strategy-cswitch-strategy", "random");
	}

	private static void awaitStatus(ILoadTestManager manager, int status) throws InterruptedException
	{
		// Up to 50 polls 100 ms apart, about 5 s, then the assertion reports the status actually
		// reached.
		for (int i = 0; i < 50 && manager.getCurrentStatus() != status; i++)
			Thread.sleep(100);
		assertEquals(status, manager.getCurrentStatus());
	}

	/** The messages of the error block, in page order. */
	private static List<String> errors(String page)
	{
		// The non-greedy match with DOTALL ends at the first closing div after the block opens,
		// across line breaks.
		Matcher block = Pattern.compile("<div id=\"ErrorBlock\">(.*?)</div>", Pattern.DOTALL).matcher(page);
		assertTrue(block.find());
		List<String> messages = new ArrayList<String>();
		// Each h2 inside the block is one message; a block with no h2 gives an empty list.
		Matcher message = Pattern.compile("<h2>(.*?)</h2>").matcher(block.group(1));
		while (message.find())
			messages.add(message.group(1));
		return messages;
	}

	/** No all-caps marker word is left: the only long all-caps word on the pages is a client type name. */
	private static void assertNoMarker(String page)
	{
		// MPEGDASH is removed first because it appears on the pages as a type name; RTMP (4
		// letters) and SilverLight (mixed case) never match the six-capital word pattern.
		Matcher word = Pattern.compile("\\b[A-Z]{6,}\\b").matcher(page.replace("MPEGDASH", ""));
		if (word.find())
			fail("marker left: " + word.group());
	}

	private static String post(String... fields) throws Exception
	{
		// The arguments alternate name and value, and LinkedHashMap keeps them in that order in
		// the body; an odd count throws on the last name.
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2)
			form.put(fields[i], fields[i + 1]);
		// Every post goes to the save endpoint, and the page it renders is returned for checking.
		return server.post("apppath/client_conf_update.html", form);
	}
}
