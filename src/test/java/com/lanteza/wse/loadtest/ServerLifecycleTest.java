/*
 * Three tests each start their own TestServer with chosen settings, drive it through its web UI or
 * its vhost listeners, and stop it in a finally block so that a failing assertion does not leave
 * the program running into the next test. The first covers the startup log, the folders made, HTTP
 * login and what stopping logs and removes. The second hands a second VHost to the registered
 * listeners. The third checks that open login with a single active client type lets requests
 * through and starts no Cupertino manager.
 */
package com.lanteza.wse.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;

import org.junit.Test;

/** Start, web UI login and stop of the program, as the server runs it. */
public class ServerLifecycleTest {

	@Test
	public void startsLogsInAndStops() throws Exception {
		// This setting turns HTTP login on; without it TestServer writes none and every request
		// gets in.
		TestServer server = new TestServer("loadTest_authentication=admin-digest");
		try {
			String log = server.log();
			assertTrue(log, log.contains("Core count "));
			assertTrue(log, log.contains("Load Tester Ready - Version 4.5.0"));
			for (String folder : new String[] { "loadtest", "conf/loadtest", "applications/loadtest" })
				assertTrue(folder, new File(server.home, folder).isDirectory());

			// A request with no credentials and one with a wrong password both get 401, and only
			// the right password gets 200.
			server.get("");
			assertEquals(401, server.lastStatus);
			server.request("", null, "admin", "wrong");
			assertEquals(401, server.lastStatus);
			server.request("", null, "admin", "loadtest");
			assertEquals(200, server.lastStatus);
		} finally {
			server.stop();
		}
		// The log is read again after stop, so it now holds the shutdown lines that the earlier
		// read could not.
		String log = server.log();
		assertTrue(log, log.contains("Load Tester Stopped"));
		for (String type : new String[] { "RTMP", "RTSP", "Cupertino", "MPEGDASH", "SilverLight" })
			assertTrue(type, log.contains(type + ":Manager:Stopping"));
		// After stop, the application and conf folders checked at startup are gone.
		assertFalse(new File(server.home, "applications/loadtest").exists());
		assertFalse(new File(server.home, "conf/loadtest").exists());
	}

	@Test
	public void anotherVHostShutsDownAndLeavesTheToolItsFolders() throws Exception {
		TestServer server = new TestServer();
		try {
			// The other vhost uses the same server home, so any folder it removed would show at
			// the same paths checked below.
			VHost other = new VHost("other", server.home.getPath(), new HostPortList());
			// Each listener is called as it would be when the server initializes a new vhost.
			for (IVHostNotify listener : VHostSingleton.getVHostListeners())
				listener.onVHostInit(other);
			assertFalse(other.isRunning());
			assertTrue(new File(server.home, "applications/loadtest").isDirectory());
			assertTrue(new File(server.home, "conf/loadtest").isDirectory());
		} finally {
			server.stop();
		}
	}

	@Test
	public void loginNoneLetsEveryoneIn() throws Exception {
		TestServer server = new TestServer("loadTest_clientTypeActive=RTMP");
		try {
			server.get("");
			assertEquals(200, server.lastStatus);
			// Only RTMP is active, so no Cupertino manager line is logged.
			assertFalse(server.log().contains("Cupertino:Manager"));
		} finally {
			server.stop();
		}
	}
}
