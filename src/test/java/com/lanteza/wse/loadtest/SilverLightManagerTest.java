package com.lanteza.wse.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The Smooth Streaming manager given more clients than its 2000 slots. Its own class, so the 6000
 * threads it starts run in a JVM of their own and do not change the timing of HttpClientsTest.
 */
public class SilverLightManagerTest {

	/** 2001 clients: 2000 are made, STOP stops them all, and the server's stop ends the manager's thread. */
	@Test
	public void clientCapStopAndQuit() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort(); // nothing listens there afterwards: every request is refused
		}
		TestServer server = new TestServer("loadTest_clientTypeActive=SilverLight");
		try {
			Map<String, String> form = new LinkedHashMap<>();
			form.put("ClientType", "silverlight");
			form.put("silverlight-server-number", "2001");
			form.put("silverlight-server-ip", "127.0.0.1");
			form.put("silverlight-server-port", "" + port);
			form.put("silverlight-server-app", "vod");
			form.put("silverlight-single-stream-name", "s%d");
			form.put("silverlight-strategy-mode", "strategy-mode-connecthold");
			server.post("apppath/client_conf_update.html", form);
			ILoadTestManager manager = ServerManager.getManager("silverlight");
			manager.setGappingDelay(0); // starts them without 350 ms between clients
			server.get("pages/starttest.html");
			await(60, () -> manager.getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING);
			assertEquals("clients", 2000, manager.ClientList().length);

			server.get("pages/stoptest.html");
			await(20, () -> manager.getCurrentStatus() == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED);
			assertEquals("status after STOP", ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED, manager.getCurrentStatus());
			server.stop();
			((Thread) manager).join(5000);
			assertFalse("manager thread after quit", ((Thread) manager).isAlive());
		} finally {
			server.stop();
		}
	}

	static void await(int seconds, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(100))
			;
	}
}
