/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the server from a server home folder (the first argument, or -Dserver.home). It reads
 * HOME/conf/server.properties: "serverListeners" names the server listener classes, "hostPort"
 * (default 1935) and "hostPortAddress" (default 127.0.0.1) the vhost's host port, "hostPortBind"
 * the port really bound (default the host port; 0 takes a free one); every key is also a server
 * property. Ctrl-C or SIGTERM stops it.
 */
public class Bootstrap {
	private static String serverHome = ".";
	private static Server server;
	private static final List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	private static VHost vhost;

	public static void main(String[] args) throws Exception {
		try {
			start(args.length > 0 ? args[0] : System.getProperty("server.home", "."));
		} catch (Exception e) {
			Logger.getLogger("server").error("Server failed to start", e);
			stop();
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(Bootstrap::stop, "shutdown"));
		Logger.getLogger("server").info("Server started; HTTP on "
				+ vhost.getHostPortsList().get(0).getAddress() + ":" + vhost.getListenPort() + " (Ctrl-C stops it)");
	}

	/** The server home folder, without a trailing slash. */
	public static String getServerHome(int which) {
		return serverHome;
	}

	/** Starts the server listeners, then the default vhost and its HTTP host port. */
	public static synchronized VHost start(String home) throws Exception {
		serverHome = new File(home).getAbsoluteFile().toPath().normalize().toString();
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p %c - %m%n")));
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(new File(serverHome, "conf/server.properties"))) {
			config.load(in);
		}
		WMSProperties properties = new WMSProperties();
		for (String key : config.stringPropertyNames())
			properties.setProperty(key, config.getProperty(key).trim());
		server = new Server(properties);
		for (String name : properties.getPropertyStr("serverListeners", "").split(",")) {
			if (!name.trim().isEmpty())
				serverListeners.add((IServerNotify2) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
		}
		for (IServerNotify2 listener : serverListeners)
			listener.onServerCreate(server);
		for (IServerNotify2 listener : serverListeners)
			listener.onServerConfigLoaded(server);
		for (IServerNotify2 listener : serverListeners)
			listener.onServerInit(server);

		int port = properties.getPropertyInt("hostPort", 1935);
		HostPortList hostPorts = new HostPortList();
		hostPorts.add(new HostPort(properties.getPropertyStr("hostPortAddress", "127.0.0.1"), port));
		vhost = new VHost("_defaultVHost_", serverHome, hostPorts);
		for (IVHostNotify listener : VHostSingleton.getVHostListeners())
			listener.onVHostCreate(vhost);
		for (IVHostNotify listener : VHostSingleton.getVHostListeners())
			listener.onVHostInit(vhost);
		if (vhost.isRunning())
			vhost.startHTTP(properties.getPropertyInt("hostPortBind", port));
		return vhost;
	}

	/** Shuts down as the server does: the vhost (modules, vhost listeners), then the server listeners. */
	public static synchronized void stop() {
		if (server == null)
			return;
		if (vhost != null)
			vhost.shutdown();
		for (IServerNotify2 listener : serverListeners)
			listener.onServerShutdownStart(server);
		for (IServerNotify2 listener : serverListeners)
			listener.onServerShutdownComplete(server);
		serverListeners.clear();
		VHostSingleton.getVHostListeners().clear();
		server = null;
		vhost = null;
	}
}
