/*
 * Runs a pool of RTSP load-test client connections from its own daemon thread. init starts the
 * thread, and run checks every two seconds for a trigger set through setCurrentTrigger. A START
 * while stopped reads the rtsp client configuration, sizes the slot arrays, registers that many
 * clients, hands them to the delegate and starts them one at a time. A STOP stops and frees them
 * and resets the state. Slots are tracked by an in-use flag array, a stack of freed slots and a
 * high-water mark; the media caster listener uses them to pass connect and stream events to
 * clients by caster name.
 */
package com.lanteza.wse.loadtest.managers;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.configuration.ClientTestConfiguration;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManagerDelegate;
import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.monitors.RTSPClientMonitor;
import com.lanteza.wse.loadtest.rtsp.RTSPClientConnection;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manager is itself the thread, so Thread.currentThread() inside run is this object; mySleep
 * relies on that to wait on this object's monitor.
 */
public class RTSPManager extends Thread implements ILoadTestManager {

	/**
	 * Number of clients to run, capped at 2000. A value above zero also makes setMaxStreams return
	 * early, so it must be zeroed before the arrays can be sized again.
	 */
	private int SizeToReserve = 0;
	/**
	 * High-water mark: the next never-used slot and the upper bound ClientList scans. It only
	 * grows until clearClients resets it.
	 */
	private int CurrentPosition = 0;
	/**
	 * Top of the free-slot stack held in UnusedPositions, which is 1-based: 0 means the stack is
	 * empty, and index 0 of that array is never written.
	 */
	private int PositionOfUnused = 0;
	/**
	 * 1 marks a slot in use and 0 a free one; stop_clients and ClientList read it.
	 */
	private int[] ClientPositions = null;
	private int[] UnusedPositions = null;
	/**
	 * Its entries are not written here; it is used as the lock for registering, unregistering and
	 * stopping clients, and setMaxStreams reallocates it.
	 */
	private String[] CurrentActiveClients = null;
	private String ipAddress = "";
	private int Port = 1935;
	private String connectionStr = "vod/_definst_";
	private String contentStr = "mp4:sample.mp4";
	private IApplicationInstance appInstance = null;
	private RTSPClientConnection[] Clients = null;
	private LoadTestLogger log = null;
	private boolean debug = true;
	/**
	 * Pause in milliseconds between successive client starts in start_clients.
	 */
	private long gapping = 300;
	private long reconnectTime = 2000;
	private long disconnectTime = 0;
	private long bitrateswitchTime = 0;
	private int randomTime = 0;
	private String bitrateswitchType = "rotate";
	private String strategyType = "";
	private boolean quit = false;

	private ILoadTestManagerDelegate RTSPDelegate = null;
	private IMediaCasterNotify2 RTSPListener = null;

	/**
	 * The trigger is the requested state, set from outside through setCurrentTrigger; the status
	 * is the state that run reaches as it acts on the trigger.
	 */
	public int CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	public int CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;

	private ILoadTestMonitor RTSPMonitor = null;

	private String PublicManagerName = "RTSP";
	private String PrivateManagerName = "rtsp";
	private String CSSName = "rtsp_client_list.css";
	private String DetailName = "rtsp_client_list.html";
	private String ConfName = "rtsp_client_conf.html";
	private String ConfUpdatedName = "rtsp_client_conf_update.html";
	private String JSName = "rtsp_list_form.js";
	public boolean detailEnabled = false;

	/**
	 * Call this only once: a second call would start the same Thread again, which throws
	 * IllegalThreadStateException.
	 */
	public void init(IApplicationInstance app, boolean my_debug, LoadTestLogger my_log) {
		appInstance = app;
		debug = my_debug;
		log = my_log;
		// Built here, before the thread starts, so start_clients always has a listener to add.
		RTSPListener = new mediacasterNotify(log);
		setDaemon(true);
		start();
	}

	public String getJSName() {
		return JSName;
	}

	public String getJSContent(Style style) {
		return "";
	}

	public String getDetailName() {
		return DetailName;
	}

	public String getDetailContent() {
		return "";
	}

	public String getCSSName() {
		return CSSName;
	}

	public String getCSSContent(Style style) {
		// Loads the page from the rtsp folder under the configuration pages prefix; the two conf
		// pages below are loaded the same way.
		return style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/rtsp/" + CSSName);
	}

	public String getConfContent(Style style) {
		return style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/rtsp/" + ConfName);
	}

	public String getConfContentUpdated(Style style) {
		return style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/rtsp/" + ConfUpdatedName);
	}

	public boolean getDetailEnabled() {
		return detailEnabled;
	}

	public String getPublicManagerName() {
		return PublicManagerName;
	}

	public String getPrivateManagerName() {
		return PrivateManagerName;
	}

	public void setCurrentTrigger(int trigger) {
		CURRENT_TRIGGER = trigger;
	}

	public int getCurrentTrigger() {
		return CURRENT_TRIGGER;
	}

	public int getCurrentStatus() {
		return CURRENT_STATUS;
	}

	/**
	 * The flag is set under the monitor and the run thread, which waits in mySleep, is notified.
	 * mySleep still waits out the rest of its two seconds, so the loop sees the flag within one
	 * cycle.
	 */
	public void quit() {
		log.LogMessage("RTSP:Manager:Stopping");
		synchronized (this){
			quit = true;
			notify();
		}
	}

	public void run() {
		log.LogMessage("RTSP:Manager:Starting");
		while (true) {
			synchronized (this) {
				try {
					// The synchronized block is needed because mySleep waits on the current
					// thread, which here is this object. wait needs that monitor held and releases
					// it while waiting, so quit can enter.
					mySleep(2000);
				} catch (Exception e) {
				}
			}
			// START is acted on only from STOPPED; a repeated START while clients run is ignored.
			if ((CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_START) && (CURRENT_STATUS == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED)) {
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP;
				// This must come before setup_clients. It stops the previous clients while their
				// slot arrays still exist; setup_clients then sizes the arrays again.
				clearClients();
				setup_clients();
				// The monitor is created only when at least one client was configured; with a
				// count of 0 or less, setup_clients registers none.
				if (getMaxStreams() > 0)
					RTSPMonitor = new RTSPClientMonitor(this, debug, log);
				// The delegate gets the clients before any of them is started.
				modify_clients();
				start_clients();
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING;
			}
			if ((CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOP) && (CURRENT_STATUS != ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP)) {
				stop_clients();
				clearClients();
				if (RTSPMonitor != null) {
					RTSPMonitor.quit();
				}
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
				// The trigger is reset as well, so a new START must be set before clients run
				// again.
				CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
			}
			// After quit the thread ends once no clients run, so a STOP given with it is acted on.
			if (quit && (CURRENT_STATUS == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED))
				break;
		}
	}

	/**
	 * Reads the rtsp client configuration; if reading it throws, nothing changes. With a count of
	 * 3, the fresh arrays give slots 0, 1 and 2 and leave CurrentPosition at 3. Hold, wait and
	 * random times are read only in connect-disconnect mode; otherwise the values set earlier
	 * stay.
	 */
	public void setup_clients() {
		ClientTestConfiguration rtspData = null;
		try {
			rtspData = ServerManager.returnConfigurationControl().returnClientInformation("rtsp");
		} catch (Exception e) {
			rtspData = null;
		}
		if (rtspData != null) {
			// Read first only to test for a positive count. A count of 0 or less leaves
			// SizeToReserve at that value, and no client is registered.
			SizeToReserve = Integer.valueOf(rtspData.getClientNumber());
			if (SizeToReserve > 0) {
				// Zeroed so that setMaxStreams takes the count, caps it at 2000 and sizes the
				// arrays afresh.
				SizeToReserve = 0;
				setMaxStreams(Integer.valueOf(rtspData.getClientNumber()));
				setIPAddress(rtspData.getHostIP());
				setPort(Integer.valueOf(rtspData.getPort()));
				setConnectionStr(rtspData.getConnectStr());
				setContentStr(rtspData.getStreamName());
				setStrategyType(rtspData.getStrategyType());
				if (rtspData.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect")) {
					setDisconnectTime(Long.valueOf(rtspData.getStrategyConnectHoldTime()));
					setReconnectTime(Long.valueOf(rtspData.getStrategyConnectWaitTime()));
					setRandomTime(Integer.valueOf(rtspData.getStrategyConnectRandomTime()));
				}
				// Every RegisterClient call here takes a new slot, because the arrays were just
				// sized and the free stack is empty.
				for (int i = 0; i < SizeToReserve; i++) {
					RTSPClientConnection currClient = returnClient(RegisterClient());
					if (debug) {
						log.LogMessage("RTSP:Client:ClientID-" + currClient.returnInstanceId() + ":RemoteID-0:StreamName-" + getContentStr() + ":Status-Starting connection");
					}
				}
			}
		}
	}

	/**
	 * The delegate receives the count and the Clients array before start_clients, so whatever it
	 * sets is in place from the first connect.
	 */
	public void modify_clients() {
		if (RTSPDelegate != null)
			RTSPDelegate.modify(SizeToReserve, Clients);
	}

	public void start_clients() {
		// The listener is added before any client starts, so connect events from the first client
		// already reach it.
		appInstance.addMediaCasterListener(RTSPListener);
		for (int i = 0; i < SizeToReserve; i++) {
			RTSPClientConnection currClient = returnClient(i);
			if (currClient != null) {
				currClient.ConnectionStart(false);
			}
			// doWait sleeps while holding this object's monitor, so quit, ClientList,
			// RegisterClient and UnRegisterClient block until the gap ends. For example, 10
			// clients at the default 300 ms take about 3 seconds, and null slots still cost a gap.
			doWait(gapping);
		}
	}

	public void stop_clients() {
		for (int i = 0; i < SizeToReserve; i++) {
			RTSPClientConnection currClient = returnClient(i);
			// A slot that is free already is skipped: a STOP runs this twice, the second time
			// through clearClients.
			if ((currClient != null) && (ClientPositions[i] != 0)) {
				currClient.setStatus(false);
				currClient.setConnectionStop(true);
				currClient.setClientStop(true);
				synchronized (CurrentActiveClients) {
					currClient.quit();
				}
				UnRegisterClient(i);
			}
		}
		// This runs even when no client was stopped, as on the first START.
		appInstance.removeMediaCasterListener(RTSPListener);
	}

	/**
	 * Stops the clients, forgets all slots, and then reallocates empty arrays for the old count.
	 * This way RegisterClient and the locks on CurrentActiveClients find non-null arrays. On the
	 * first START, SizeToReserve is 0 and Clients is null, so nothing is stopped and
	 * setMaxStreams(0) only allocates.
	 */
	public void clearClients() {
		stop_clients();
		int TempSizeToReserve = SizeToReserve;
		SizeToReserve = 0;
		CurrentPosition = 0;
		PositionOfUnused = 0;
		ClientPositions = null;
		UnusedPositions = null;
		CurrentActiveClients = null;
		// SizeToReserve was zeroed above, so this call is not skipped.
		setMaxStreams(TempSizeToReserve);
	}

	/**
	 * Sums connection counts, connected state and transfer figures over the slots that ClientList
	 * reports, and returns each total as a decimal string under five keys. Each figure has its own
	 * try block, so a null or failing client drops only that one addend.
	 */
	public HashMap<String, String> returnConnectedClientInformation() {
		String[] allClients = ClientList();
		HashMap<String, String> activeClients = new HashMap<String, String>();
		long connectedHosts = 0;
		long retries = 0;
		long bytesIn = 0;
		long bytesOut = 0;
		long bytesLoss = 0;
		for (int i = 0; i < allClients.length; i++) {
			int indexPos = 0;
			try {
				// When no slot is in use, ClientList returns one empty entry; it fails to parse,
				// so indexPos stays 0.
				indexPos = Integer.valueOf(allClients[i]);
			} catch (Exception e) {
			}
			RTSPClientConnection currClient = returnClient(indexPos);
			try {
				retries = retries + currClient.getConnectionCount();
			} catch (Exception e) {
			}
			try {
				if (currClient.isConnected())
					connectedHosts++;
			} catch (Exception e) {
			}
			try {
				bytesIn = bytesIn + currClient.getTransferBytesIn();
			} catch (Exception e) {
			}
			try {
				bytesOut = bytesOut + currClient.getTransferBytesOut();
			} catch (Exception e) {
			}
			try {
				bytesLoss = bytesLoss + (long) currClient.getTransferLoss();
			} catch (Exception e) {
			}
		}
		activeClients.put("CONNECTED", String.valueOf(connectedHosts));
		activeClients.put("RETRIES", String.valueOf(retries));
		activeClients.put("INBYTES", String.valueOf(bytesIn));
		activeClients.put("OUTBYTES", String.valueOf(bytesOut));
		activeClients.put("LOSTBYTES", String.valueOf(bytesLoss));
		return activeClients;
	}

	/**
	 * Returns null while Clients is unset. An index outside 0 to 1999 throws, because
	 * setMaxStreams always allocates 2000 entries.
	 */
	public RTSPClientConnection returnClient(int clientNumber) {
		RTSPClientConnection returnObj = null;
		if (Clients != null) {
			returnObj = Clients[clientNumber];
		}
		return returnObj;
	}

	/**
	 * Lists the in-use slots below CurrentPosition as strings. For example, with slots 0 and 2 in
	 * use and CurrentPosition 3, it returns {"0", "2"}. String.split on an empty string gives one
	 * empty entry rather than an empty array, so callers must cope with an element that does not
	 * parse.
	 */
	public synchronized String[] ClientList() {
		String list = "";
		if (ClientPositions != null) {
			synchronized (ClientPositions) {
				for (int i = 0; i < CurrentPosition; i++) {
					if (ClientPositions[i] != 0) {
						list += i + ",";
					}
				}
				// Drops the trailing comma.
				if (list.length() > 0) {
					list = list.substring(0, list.length() - 1);
				}
			}
		}
		return list.split(",");
	}

	/**
	 * If the free stack has a slot, it is popped and returned without creating a client. Otherwise
	 * a client is created, started and configured in the next fresh slot, marked in use, and
	 * CurrentPosition advances. For example, after slots 0 to 2 exist and 1 was freed, the next
	 * call returns 1 and CurrentPosition stays 3. setMaxStreams must have run first, or the lock
	 * object is null.
	 */
	public synchronized int RegisterClient() {
		synchronized (CurrentActiveClients) {
			int currPos = 0;
			if (PositionOfUnused > 0) {
				currPos = PositionOfUnused;
				// The slot is read before the decrement because the stack is 1-based: the top
				// entry sits at index PositionOfUnused itself.
				int returnVal = UnusedPositions[currPos];
				PositionOfUnused = PositionOfUnused - 1;
				return returnVal;
			} else {
				currPos = CurrentPosition;
				CurrentPosition++;
				// setMaxStreams caps the count at 2000, the length of Clients, so setup_clients
				// stays inside the array.
				Clients[currPos] = new RTSPClientConnection(currPos, debug, log);
				Clients[currPos].setDaemon(true);
				Clients[currPos].start();
				Clients[currPos].setIPAddress(ipAddress);
				Clients[currPos].setAppInstance(appInstance);
				Clients[currPos].setPort(Port);
				Clients[currPos].setConnectionStr(connectionStr);
				Clients[currPos].setContentName(contentStr);
				Clients[currPos].setStrategyType(strategyType);
				// The times are multiplied by 1000 on the way in, so a disconnect time of 60
				// reaches the client as 60000; the random time is passed unchanged.
				Clients[currPos].setDisconnectMinTime(disconnectTime * 1000);
				Clients[currPos].setDisconnectRandTime(randomTime);
				Clients[currPos].setReconnectTime(reconnectTime * 1000);
				Clients[currPos].setBitrateSwitchTime(bitrateswitchTime * 1000);
				Clients[currPos].setBitrateSwitchType(bitrateswitchType);
				ClientPositions[currPos] = 1;
				return currPos;
			}
		}
	}

	/**
	 * Every client whose media caster name matches is counted with the success flag: true for a
	 * connect start, false for a failed pull, which leaves the client unconnected.
	 */
	public void updateClientConnectCount(String matchMediaCasterName, boolean success) {
		String[] allClients = ClientList();
		for (int i = 0; i < allClients.length; i++) {
			int indexPos = 0;
			try {
				indexPos = Integer.valueOf(allClients[i]);
			} catch (Exception e) {
			}
			RTSPClientConnection currClient = returnClient(indexPos);
			if (currClient.getDestinMediaCasterName().equals(matchMediaCasterName))
				currClient.updateConnectionCount(success);
		}
	}

	/**
	 * Stores the stream session id from onStreamStart on every listed client whose caster name
	 * matches.
	 */
	public void updateRemoteID(String matchMediaCasterName, long newRemoteID) {
		String[] allClients = ClientList();
		for (int i = 0; i < allClients.length; i++) {
			int indexPos = 0;
			try {
				indexPos = Integer.valueOf(allClients[i]);
			} catch (Exception e) {
			}
			RTSPClientConnection currClient = returnClient(indexPos);
			if (currClient.getDestinMediaCasterName().equals(matchMediaCasterName))
				currClient.setRemoteID(newRemoteID);
		}
	}

	/**
	 * Closes every listed client whose destination caster name matches; onStreamStop calls it.
	 */
	public void closeClientConnection(String matchMediaCasterName, boolean success) {
		String[] allClients = ClientList();
		for (int i = 0; i < allClients.length; i++) {
			int indexPos = 0;
			try {
				indexPos = Integer.valueOf(allClients[i]);
			} catch (Exception e) {
			}
			RTSPClientConnection currClient = returnClient(indexPos);
			if (currClient.getDestinMediaCasterName().equals(matchMediaCasterName))
				currClient.ConnectionClose();
		}
	}

	/**
	 * Pushes the slot onto the free stack, incrementing first so that index 0 stays unused. It
	 * then clears the slot's in-use flag and marks the client unconnected; the client object
	 * itself stays in Clients.
	 */
	public synchronized boolean UnRegisterClient(int currPosition) {
		synchronized (CurrentActiveClients) {
			PositionOfUnused = PositionOfUnused + 1;
			UnusedPositions[PositionOfUnused] = currPosition;
			ClientPositions[currPosition] = 0;
			Clients[currPosition].setUnConnected();
		}
		return true;
	}

	/**
	 * Thread.sleep keeps this object's monitor held for the whole wait, unlike the wait call in
	 * mySleep.
	 */
	public void doWait(long waitTime) {
		synchronized (this) {
			try {
				Thread.sleep(waitTime);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sizes the slot arrays only while SizeToReserve is 0 or less; once it is above 0, further
	 * calls are ignored. The arrays always get 2000 entries whatever the count, and
	 * UnusedPositions gets 2001 because its stack starts at index 1. For example, 2500 is logged
	 * and cut to 2000, and 0 still allocates the arrays.
	 */
	public void setMaxStreams(int requiredClients) {
		if (SizeToReserve > 0) {
			return;
		}
		SizeToReserve = requiredClients;
		if (SizeToReserve > 2000) {
			log.LogMessage("Number of RTSP clients too high, resetting to 2000");
			SizeToReserve = 2000;
		}
		ClientPositions = new int[2000];
		UnusedPositions = new int[2001];
		CurrentActiveClients = new String[2000];
		Clients = new RTSPClientConnection[2000];
	}

	public int getMaxStreams() {
		return SizeToReserve;
	}

	public void setIPAddress(String InputIP) {
		ipAddress = InputIP;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public void setPort(int InputPort) {
		Port = InputPort;
	}

	public int getPort() {
		return Port;
	}

	public void setConnectionStr(String inputConnectionStr) {
		connectionStr = inputConnectionStr;
	}

	public String getConnectionStr() {
		return connectionStr;
	}

	public void setContentStr(String inputContentStr) {
		contentStr = inputContentStr;
	}

	public String getContentStr() {
		return contentStr;
	}

	public void setGappingDelay(long inputDelay) {
		gapping = inputDelay;
	}

	public long getGappingDelay() {
		return gapping;
	}

	public void setReconnectTime(long inputReconnectTime) {
		reconnectTime = inputReconnectTime;
	}

	public long getReconnectTime() {
		return reconnectTime;
	}

	public void setRandomTime(int inputRandomTime) {
		randomTime = inputRandomTime;
	}

	public int getRandomTime() {
		return randomTime;
	}

	public void setDisconnectTime(long inputDisconnectTime) {
		disconnectTime = inputDisconnectTime;
	}

	public long getDisconnectTime() {
		return disconnectTime;
	}

	public void setBitrateSwitchTime(long inputSwitchTime) {
		bitrateswitchTime = inputSwitchTime;
	}

	public long getBitrateSwitchTime() {
		return bitrateswitchTime;
	}

	public void setBitrateSwitchType(String inputSwitchType) {
		bitrateswitchType = inputSwitchType;
	}

	public String getBitrateSwitchType() {
		return bitrateswitchType;
	}

	public void setStrategyType(String inputStrategyType) {
		strategyType = inputStrategyType;
	}

	public String getStrategyType() {
		return strategyType;
	}

	public void setManagerDelegate(ILoadTestManagerDelegate managerDelegate) {
		RTSPDelegate = managerDelegate;
	}

	public ILoadTestManagerDelegate getManagerDelegate() {
		return RTSPDelegate;
	}

	/**
	 * These int overloads have the same effect as the long setters; setup_clients passes Long
	 * values, so it uses the long versions.
	 */
	public void setReconnectTime(int newReconnectTime) {
		reconnectTime = newReconnectTime;
	}

	public void setDisconnectTime(int newDisconnectTime) {
		disconnectTime = newDisconnectTime;
	}

	public void setDebug(boolean newDebugState) {
		debug = newDebugState;
	}

	public boolean getDebug() {
		return debug;
	}

	/**
	 * Passes media caster events to the manager, keyed by the caster's id; start_clients adds it
	 * and stop_clients removes it.
	 */
	class mediacasterNotify implements IMediaCasterNotify2 {

		LoadTestLogger log = null;

		public mediacasterNotify(LoadTestLogger my_log) {
			log = my_log;
		}

		public void onConnectFailure(IMediaCaster mediacaster) {
			// A failed connect counts as an unsuccessful attempt for each client with this caster
			// id.
			updateClientConnectCount(mediacaster.getMediaCasterStreamItem().getMediaCasterId(), false);
		}

		public void onConnectStart(IMediaCaster mediacaster) {
			String filterString = mediacaster.getMediaCasterStreamItem().getMediaCasterId();
			// Takes the text before ".stream" and then the part after its first '-', so the id
			// a-12.stream gives 12. split treats its argument as a regex, so '.' matches any
			// character, and an id with no '-' makes the [1] index throw.
			String clientNumber = filterString.split(".stream")[0].split("-")[1];
			updateClientConnectCount(mediacaster.getMediaCasterStreamItem().getMediaCasterId(), true);
			if (getDebug()) {
				log.LogMessage("RTSP:Client:ClientID-" + clientNumber + ":RemoteID-0:StreamName-" + getContentStr() + ":Status-Starting connection");
			}
		}

		public void onConnectSuccess(IMediaCaster mediacaster) {
		}

		public void onStreamStart(IMediaCaster mediacaster) {
			String filterString = mediacaster.getMediaCasterStreamItem().getMediaCasterId();
			String clientNumber = filterString.split(".stream")[0].split("-")[1];
			// The RTP stream's session id becomes the client's remote id.
			updateRemoteID(mediacaster.getMediaCasterStreamItem().getMediaCasterId(), mediacaster.getStream().getRTPStream().getStreamSessionId());
			if (getDebug()) {
				log.LogMessage("RTSP:Client:ClientID-" + clientNumber + ":RemoteID-" + mediacaster.getStream().getRTPStream().getStreamSessionId() + ":StreamName-" + getContentStr() + ":Status-Stream Started");
			}
		}

		public void onStreamStop(IMediaCaster mediacaster) {
			String filterString = mediacaster.getMediaCasterStreamItem().getMediaCasterId();
			String clientNumber = filterString.split(".stream")[0].split("-")[1];
			// The stream ended or its connection dropped: the client closes its caster and no
			// longer counts as connected.
			closeClientConnection(filterString, false);
			if (getDebug()) {
			}
		}

		public void onMediaCasterCreate(IMediaCaster mediacaster) {
		}

		public void onMediaCasterDestroy(IMediaCaster mediacaster) {
		}

		public void onRegisterPlayer(IMediaCaster mediacaster, IMediaStreamPlay streamPlayer) {

		}

		public void onSetSourceStream(IMediaCaster mediacaster, IMediaStream sourceStream) {
		}

		public void onUnRegisterPlayer(IMediaCaster mediacaster, IMediaStreamPlay streamPlayer) {

		}
	}

	/**
	 * Waits on the current thread's monitor until at least millis have passed, then returns the
	 * elapsed time. An early wake, such as quit's notify, just waits for what is left. For
	 * example, with 2000 and a wake after 500, it waits 1500 more. The caller must hold the
	 * current thread's monitor, as run does for itself.
	 */
	public int mySleep(long millis) {
		long start = System.currentTimeMillis();
		int timeRemaining = (int) millis;
		while (true) {
			try {
				Thread.currentThread().wait(timeRemaining);
			} catch (Exception e) {
			}
			long now = System.currentTimeMillis();
			if (now - start >= millis) {
				return (int) (now - start);
			}
			timeRemaining = (int) (millis - (now - start));
		}
	}

	/**
	 * Checks the submitted rtsp form and returns a map with FOUNDERROR set to "Yes" or "No", plus
	 * one message for each failing field, keyed as in clientConfErrorNames. Values come through
	 * checkString, so a missing value, "null" and "undefined" all count as empty.
	 */
	public HashMap<String, String> clientConfErrors(IVHost vhostContainer, Map<String, List<String>> args, boolean httpError) {

		HashMap<String, String> returnList = new HashMap<String, String>();

		returnList.put("FOUNDERROR", "No");

		// check the rtsp server number
		// check number is numeric
		if ((checkString(args, "rtsp-server-number").length() > 0)) {
			// Digits only, so 0 passes.
			if (!(checkString(args, "rtsp-server-number").matches("^[0-9]+$"))) {
				returnList.put("RTSPSERVERREQNUMBER", "ClientConfcontcol_two_err:Invalid Client Number");
				returnList.put("FOUNDERROR", "Yes");
			}
		} else {
			returnList.put("RTSPSERVERREQNUMBER", "ClientConfcontcol_two_err:Client Number Not Set");
			returnList.put("FOUNDERROR", "Yes");
		}

		// check the rtsp server ip address
		if ((checkString(args, "rtsp-server-ip").length() > 0)) {
			// Letters, digits, '-' and '.' only; the '-' after 0-9 is a literal character.
			if (!(checkString(args, "rtsp-server-ip").matches("^[a-zA-Z0-9-.]+$"))) {
				returnList.put("RTSPSERVERREQIP", "ClientConfcontcol_two_err:Invalid Host/IP");
				returnList.put("FOUNDERROR", "Yes");
			}
		} else {
			returnList.put("RTSPSERVERREQIP", "ClientConfcontcol_two_err:Host/IP Not Set");
			returnList.put("FOUNDERROR", "Yes");
		}

		// check the rtsp server port
		// must be numberic
		// must be in right range
		if (!(checkString(args, "rtsp-server-port").matches("^[0-9]+$"))) {
			returnList.put("RTSPSERVERREQPORT", "ClientConfcontcol_two_err:Port - Numeric Value only");
			returnList.put("FOUNDERROR", "Yes");
		} else {
			if (Integer.valueOf(checkString(args, "rtsp-server-port")) < 0) {
				returnList.put("RTSPSERVERREQPORT", "ClientConfcontcol_two_err:Port - Value too low");
				returnList.put("FOUNDERROR", "Yes");
			}

			// For example, 70000 passes the pattern but is above 65535.
			if (Integer.valueOf(checkString(args, "rtsp-server-port")) > 65535) {
				returnList.put("RTSPSERVERREQPORT", "ClientConfcontcol_two_err:Port - Value too high");
				returnList.put("FOUNDERROR", "Yes");
			}
		}

		// check the rtsp server application
		if ((checkString(args, "rtsp-server-app").length() > 0)) {
			if (!(checkString(args, "rtsp-server-app").matches("^[a-zA-Z0-9-/_]+$"))) {
				returnList.put("RTSPSERVERREQAPP", "ClientConfcontcol_two_err:Invalid Application Name");
				returnList.put("FOUNDERROR", "Yes");
			}
		} else {
			returnList.put("RTSPSERVERREQAPP", "ClientConfcontcol_two_err:Application Name Not Set");
			returnList.put("FOUNDERROR", "Yes");
		}

		// check the rtsp server Single Stream name
		if ((checkString(args, "rtsp-single-stream-name").length() > 0)) {
			if (!(checkString(args, "rtsp-single-stream-name").matches(ServerManager.returnStreamNameAllowed()))) {
				returnList.put("RTSPSERVERREQSINGLESTREAMNAME", "ClientConfcontcol_two_err:Invalid Stream Name");
				returnList.put("FOUNDERROR", "Yes");
			}
		} else {
			returnList.put("RTSPSERVERREQSINGLESTREAMNAME", "ClientConfcontcol_two_err:Stream Name Not Set");
			returnList.put("FOUNDERROR", "Yes");
		}

		// The three timing fields are checked only in connect-disconnect mode, which is when
		// setup_clients reads them; an empty field fails the digit pattern.
		if (checkString(args, "rtsp-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnect")) {
			// check stratefy logic times
			if (!(checkString(args, "rtsp-strategy-connect-waittime").matches("^[0-9]+$"))) {
				returnList.put("RTSPSERVERREQSTRATEGYWAITTIME", "ClientConfcontcol_two_err:Invalid Reconnect Time");
				returnList.put("FOUNDERROR", "Yes");
			}
			if (!(checkString(args, "rtsp-strategy-connect-mintime").matches("^[0-9]+$"))) {
				returnList.put("RTSPSERVERREQSTRATEGYCONNECTTIMEMIN", "ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				returnList.put("FOUNDERROR", "Yes");
			}
			if (!(checkString(args, "rtsp-strategy-connect-rand").matches("^[0-9]+$"))) {
				returnList.put("RTSPSERVERREQSTRATEGYCONNECTTIMERAND", "ClientConfcontcol_two_err:Invalid Additional Connection Time");
				returnList.put("FOUNDERROR", "Yes");
			}
		}

		if (debug) {
			for (String returnErrorSet : returnList.keySet()) {
				log.LogMessage("Error is '" + returnErrorSet + "' value is '" + returnList.get(returnErrorSet) + "'");
			}
		}
		return returnList;
	}

	/**
	 * Each entry joins an error key set by clientConfErrors with the prefix its messages carry
	 * before "_err:".
	 */
	public String[] clientConfErrorNames() {
		String[] types = { "RTSPSERVERREQNUMBER:ClientConfcontcol_two", "RTSPSERVERREQIP:ClientConfcontcol_two", "RTSPSERVERREQPORT:ClientConfcontcol_two", "RTSPSERVERREQAPP:ClientConfcontcol_two", "RTSPSERVERREQSINGLESTREAMNAME:ClientConfcontcol_two", "RTSPSERVERREQSTRATEGYWAITTIME:ClientConfcontcol_two", "RTSPSERVERREQSTRATEGYCONNECTTIMEMIN:ClientConfcontcol_two",
				"RTSPSERVERREQSTRATEGYCONNECTTIMERAND:ClientConfcontcol_two" };
		return types;
	}

	public String[][] ReturnStrategyTypes() {
		// Pairs of form value and label; the second value is the one that setup_clients and
		// clientConfErrors test for.
		String[][] mapArray = { { "strategy-mode-connecthold", "Connect and Hold" }, { "strategy-mode-connectdisconnect", "Connect and Disconnect" } };
		return mapArray;
	}

	public String[][] ReturnSwitchStrategyTypes() {
		String[][] mapArray = {};
		return mapArray;
	}

	public String[][] ReturnDefaultValues() {
		// Rows of result key, form field name and default value.
		String[][] mapArray = { { "RTSPSERVERNUMBER", "rtsp-server-number", "10" }, { "RTSPSERVERIP", "rtsp-server-ip", "192.168.1.2" }, { "RTSPSERVERPORT", "rtsp-server-port", "1935" }, { "RTSPSERVERAPP", "rtsp-server-app", "live/_definst_/" }, { "RTSPSERVERSINGLESTREAMNAME", "rtsp-single-stream-name", "myStream" },
				{ "RTSPSERVERSTRATEGYWAITTIME", "rtsp-strategy-connect-waittime", "15" }, { "RTSPSERVERSTRATEGYCONNECTTIMEMIN", "rtsp-strategy-connect-mintime", "60" }, { "RTSPSERVERSTRATEGYCONNECTTIMERAND", "rtsp-strategy-connect-rand", "600" } };
		return mapArray;
	}

	public String ReturnFormAttributes() {
		String[] formFields = { "rtsp-server-number", "rtsp-server-ip", "rtsp-server-port", "rtsp-server-app", "rtsp-single-stream-name", "rtsp-strategy-mode", "rtsp-strategy-connect-waittime", "rtsp-strategy-connect-mintime", "rtsp-strategy-connect-rand" };
		String returnStr = "";
		for (int i = 0; i < formFields.length; i++) {
			// Each field becomes a quoted name on its own line, indented by three tabs and
			// followed by a comma, the last one included.
			returnStr = returnStr + "\t\t\t\"" + formFields[i] + "\",\n";
		}
		return returnStr;
	}

	/**
	 * Replaces the placeholder with the submitted strategy mode, HTML-escaped because it comes
	 * from the request parameters; a string without the placeholder comes back unchanged.
	 */
	public String MapCustomHTMLParameters(String currentStr, Map<String, List<String>> params, Style styleGenerator) {
		if (currentStr.contains("RTSPCSTRATEGYOPTION"))
			currentStr = currentStr.replace("RTSPCSTRATEGYOPTION", escapeHtml(checkString(params, "rtsp-strategy-mode")));
		return currentStr;
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character, so
	 * "a<b" becomes "a&lt;b"; the value must not be null.
	 */
	private static String escapeHtml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first value for the key, or an empty string when the key is missing or that
	 * value is the literal "null" or "undefined". Later values are ignored, and a key that is
	 * present must map to a non-empty list.
	 */
	public String checkString(Map<String, List<String>> arg, String checkValue) {
		if (arg.containsKey(checkValue)) {
			if (!(arg.get(checkValue).get(0).equals("null")) && !(arg.get(checkValue).get(0).equals("undefined"))) {
				return arg.get(checkValue).get(0);
			}
		}
		return "";
	}
}
