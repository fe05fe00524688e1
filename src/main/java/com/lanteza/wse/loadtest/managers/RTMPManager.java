package com.lanteza.wse.loadtest.managers;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.configuration.ClientTestConfiguration;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManagerDelegate;
import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.monitors.RTMPClientMonitor;
import com.lanteza.wse.loadtest.rtmp.RTMPClientConnection;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Load-test manager for RTMP clients. It runs as its own daemon thread and polls CURRENT_TRIGGER
 * to create, start and stop up to 2000 RTMPClientConnection objects held in fixed-size arrays.
 */
public class RTMPManager extends Thread implements ILoadTestManager {

	/*** General variables ***/
	private int SizeToReserve = 0;				// Maxium size we want our array to grow
	private int CurrentPosition = 0;			// Current position in the array we will be adding the next RTMP client to
	/**
	 * PositionOfUnused counts the free ids stacked in UnusedPositions. The stack is 1-based: slot
	 * 0 is never written, and the top entry sits at UnusedPositions[PositionOfUnused].
	 */
	private int PositionOfUnused = 0;			// This is the position of the array we will get the next 'recycled' ID from
	private int[] ClientPositions = null;		// Array that keeps track of all of the positions in use or not
	private int[] UnusedPositions = null;		// Array that stores the position of all of the unused positions in the larger array ClientPositions
	private String[] CurrentActiveClients = null;			// Array that keeps track of the currently connected clients.
	private String ipAddress = "";				// IP Address of server
	private int Port = 1935;					// Port of server
	private String connectionStr = "vod/_definst_";		// Application Name
	private String contentStr = "mp4:sample.mp4";		// Stream Name

	private IApplicationInstance appInstance = null;	// applicationInstance
	private RTMPClientConnection[] Clients = null;	// Array of the server client control objects
	private LoadTestLogger log = null;				// Log handle

	private boolean debug = false;			// Debug enable and disable
	private long gapping = 300;				// Delay between starting each RTMP instance on the manager, default is 300ms
	/**
	 * reconnectTime, disconnectTime and bitrateswitchTime are in seconds and are multiplied by 1000
	 * when handed to a new client in RegisterClient. randomTime is passed on unscaled.
	 */
	private long reconnectTime = 2;			// Seconds a client waits before it reconnects (e.g. after StreamNotFound)
	private long disconnectTime = 0;		// Disconnect time length
	private long bitrateswitchTime = 0;		// Bitrate switch time interval
	private int randomTime = 0;				// Disconnect random time length
	private String bitrateswitchType = "rotate";	// Bitrate Switch Type
	private String strategyType = "";				// Type of strategy to be picked for the manager

	private ILoadTestManagerDelegate RTMPDelegate = null;		// delegate callback for RTMP manager, allows further customization

	// Trigger and status
	public int CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;	// Variable that is set using the communication protocol
	/**
	 * Written by run(). While clients are being created it reads SETUP, which is what callers of
	 * getCurrentStatus see during that time.
	 */
	public int CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;		// Variable that is set by the internal threads

	// Monitor
	private ILoadTestMonitor RTMPMonitor = null;

	// Manager names
	private String PublicManagerName = "RTMP(Flash)";
	private String PrivateManagerName = "rtmp";

	// Configuration Page
	private String CSSName 	=   "rtmp_client_list.css";
	private String DetailName = "rtmp_client_list.html";
	private String ConfName =   "rtmp_client_conf.html";
	private String ConfUpdatedName =   "rtmp_client_conf_update.html";
	private String JSName =		"rtmp_list_form.js";
	public boolean detailEnabled = false;

	/**
	 * Must be called once only. A second call would start the same Thread again, which throws
	 * IllegalThreadStateException.
	 */
	public void init(IApplicationInstance appInstance, boolean debug, LoadTestLogger log)
	{
		this.appInstance = appInstance;
		this.debug = debug;
		this.log = log;

		// Make the thread a daemon
		setDaemon(true);
		// setDaemon has to come before start(), since Thread rejects it on a running thread. As a
		// daemon, the manager does not keep the JVM alive.
		start();
	}

	// Name Functions
	public String getJSName() {return JSName;}
	// Location Functions
	public String getJSContent(Style theStyle)             {return "";}
	public String getDetailName() {return DetailName;}
	public String getDetailContent() {return "";}
	public String getCSSName() {return CSSName;}
	public String getCSSContent(Style theStyle) {return theStyle.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/rtmp/" + CSSName);}
	public String getConfContent(Style theStyle) {return theStyle.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/rtmp/" + ConfName);}
	public String getConfContentUpdated(Style theStyle) {return theStyle.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/rtmp/" + ConfUpdatedName);}

	// Detail Enabled Function
	public boolean getDetailEnabled() {return detailEnabled;}

	// Manager Name Functions
	public String getPublicManagerName() {return PublicManagerName;}
	public String getPrivateManagerName() {return PrivateManagerName;}

	// Trigger Functions
	public void setCurrentTrigger(int trigger) { CURRENT_TRIGGER = trigger; }
	public int getCurrentTrigger() {return CURRENT_TRIGGER; }
	public int getCurrentStatus() {return CURRENT_STATUS; }

	/**
	 * Only logs and notifies a pending wait in mySleep; it does not change the trigger. The run
	 * loop has no exit, and mySleep goes back to waiting until its full time has passed.
	 */
	public void quit()
	{
		log.LogMessage("RTMP:Manager:Stopping");

		// Wake the sleeping manager thread
		synchronized (this){
			notify();
		}
	}

	/**
	 * Polls roughly every 2 seconds. START is acted on only from STOPPED, so a START trigger left
	 * in place does not rebuild a running set. STOP is ignored while status is SETUP.
	 */
	public void run()
	{
		log.LogMessage("RTMP:Manager:Starting");

		// Poll the trigger and start or stop the clients as requested
		while(true)
		{

			// Sleep for 2 seconds at a time when waiting to run
            synchronized (this){
                try {
                	// When run() calls this, Thread.currentThread() is this manager. The
                	// surrounding synchronized (this) block therefore owns the monitor that wait()
                	// in mySleep needs.
                	mySleep(2000);
                }
                catch (Exception E){}
            }

            if (CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_START
            		&& CURRENT_STATUS == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED)
            {
            	// Other threads see SETUP while clients are being created and connected.
            	CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP;

            	// Besides stopping old clients, this allocates the position arrays and the Clients
            	// array. setup_clients registers into those arrays.
            	clearClients();

        		// Perform some setup to allow for the starting of the RTMP clients
        		setup_clients();

        		// getMaxStreams is the client count just set by setup_clients, so no monitor is
        		// created for an empty test.
        		if (getMaxStreams() > 0)
        		{
        			// Start the Monitor thread
        			RTMPMonitor = new RTMPClientMonitor(this, this.debug, this.log);
        		}

        		// Perform and modifications that are required by the manager
        		modify_clients();

        		// And start all of the worker threads inside the manager
        		start_clients();

        		CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING;
            }

            if (CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOP
            		&& CURRENT_STATUS != ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP)
            {
            	stop_clients();

        		clearClients();

            	if(RTMPMonitor != null)
            		RTMPMonitor.quit();

        		CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
        		// Resetting the trigger as well lets the stop run once and leaves the manager
        		// ready for the next START.
        		CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
            }
		}
	}

    // This function sets the variables on the client manager
    public void setup_clients()
    {
    	// Reads the "rtmp" client configuration and registers one client per configured slot.
    	// Integer.valueOf and Long.valueOf throw NumberFormatException out of this method on a
    	// non-numeric value.
    	ClientTestConfiguration testinformation = null;
    	try
    	{
    		// Any failure here leaves testinformation null, and no clients are set up.
    		testinformation = ServerManager.returnConfigurationControl().returnClientInformation("rtmp");
    	}
    	catch (Exception E) {}

    	if (testinformation != null)
    	{
	    	// Get the number of clients to reserve
	    	SizeToReserve = Integer.valueOf(testinformation.getClientNumber());

	    	// Setup variabls for the server
	    	if(SizeToReserve > 0)
	    	{
	    		// setMaxStreams takes effect only from 0; it reallocates the empty arrays and caps
	    		// the count at 2000.
	    		SizeToReserve = 0;
	    		setMaxStreams(Integer.valueOf(testinformation.getClientNumber()));
	    		setIPAddress(testinformation.getHostIP());
	    		setPort(Integer.valueOf(testinformation.getPort()));
	    		setConnectionStr(testinformation.getConnectStr());
	    		setContentStr(testinformation.getStreamName());
	    		setStrategyType(testinformation.getStrategyType());

	    		// Strategies not matched below only set the strategy type. The timing fields keep
	    		// whatever values they last held.
	    		if (testinformation.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect"))
	    		{
	    			setDisconnectTime(Long.valueOf(testinformation.getStrategyConnectHoldTime()));
					setReconnectTime(Long.valueOf(testinformation.getStrategyConnectWaitTime()));
					setRandomTime(Integer.valueOf(testinformation.getStrategyConnectRandomTime()));
	    		}

	    		if (testinformation.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
	    		{
	    			setBitrateSwitchTime(Long.valueOf(testinformation.getStrategySwitchDelay()));
	    			setBitrateSwitchType(testinformation.getStrategySwitchCycle());
	    		}

	    		if (testinformation.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
	    		{
	    			setDisconnectTime(Long.valueOf(testinformation.getStrategyConnectHoldTime()));
					setReconnectTime(Long.valueOf(testinformation.getStrategyConnectWaitTime()));
					setRandomTime(Integer.valueOf(testinformation.getStrategyConnectRandomTime()));

					setBitrateSwitchTime(Integer.valueOf(testinformation.getStrategySwitchDelay()));
	    			setBitrateSwitchType(testinformation.getStrategySwitchCycle());
	    		}

	       		// New ids run from 0 upward, since clearClients emptied the free stack before this
	       		// point.
	       		for(int i = 0; i < SizeToReserve; i++)
	    		{
	    			RTMPClientConnection testClient = returnClient(RegisterClient());

	    			if (debug) {log.LogMessage(new StringBuilder().append("RTMP:Client:ClientID-").append(testClient.returnInstanceId()).append(":RemoteID-0:StreamName-").append(getContentStr()).append(":Status-Starting connection").toString());}
	    		}
	    	}
    	}
    }

    // Let the delegate, if one is set, customise the clients before they start
    public void modify_clients()
    {
    	if (RTMPDelegate != null)
		{
    		// The delegate gets the Clients array itself, so any change it makes to the entries is
    		// what start_clients starts.
    		RTMPDelegate.modify(SizeToReserve, Clients);
		}
    }

    // Start each client, waiting between starts
    public void start_clients()
    {
    	// Starts are spaced by gapping milliseconds. With the default 300 ms, 10 clients take
    	// about 3 seconds to start.
    	for(int i = 0; i < SizeToReserve; i++)
    	{
    		RTMPClientConnection testClient = returnClient(i);

 			if(testClient != null)
	 		{
				testClient.ConnectionStart(false);
	 		}

 			// Allow the client to start and connect
 			doWait(gapping);
    	}
    }

    // Stop the manager
    public void stop_clients()
    {
   	    // Flags each client to stop, quits it, then returns its id to the free stack.
   	    for(int i = 0; i < SizeToReserve; i++)
	 	{
    		RTMPClientConnection testClient = returnClient(i);
    		if(testClient != null)
	 		{
	 			// Set the streams status to false, so that all threads
    			// used by this stream stop or are stopping
    			testClient.setStatus(false);

    			// Set the thread to be stopped
    			testClient.setConnectionStop(true);
    			testClient.setClientStop(true);

				// Same lock that RegisterClient and UnRegisterClient take, so quitting does not
				// interleave with registration changes.
				synchronized (this.CurrentActiveClients)
				{
					testClient.quit();
				}

	 			UnRegisterClient(i);
	 		}
	 	}
    }

    // Clear the client array
    public void clearClients()
    {
    	// Stop the clients
    	stop_clients();

    	// Clear the varaibles
    	int SizeToReserveOld = SizeToReserve;
    	// stop_clients must run before the reset, because it loops over SizeToReserve and the
    	// arrays being cleared.
    	SizeToReserve = 0;
    	CurrentPosition = 0;
    	PositionOfUnused = 0;
    	ClientPositions = null;
    	UnusedPositions = null;
    	CurrentActiveClients = null;
    	// SizeToReserve is now 0, so this passes the guard in setMaxStreams. It reallocates all
    	// arrays and restores the old count, capped at 2000.
    	setMaxStreams(SizeToReserveOld);
    }

    public HashMap<String, String> returnConnectedClientInformation()
    {
    	// When no position is in use, this holds one empty string.
    	String[] currentClients = ClientList();
    	HashMap<String, String> connectedClients = new HashMap<String, String>();

    	// Initialise the values for the connected client informatoiin
    	long connected_clients = 0;
    	long connected_retries = 0;
    	long connected_inbytes = 0;
    	long connected_outbytes = 0;
    	long connected_bytelost = 0;

    	// Work through all of the currently connected clients and get the information
    	for(int i = 0; i < currentClients.length; i++)
    	{
    		int currentIndex = 0;
    		// An entry that does not parse leaves currentIndex at 0.
    		try {currentIndex = Integer.valueOf(currentClients[i]);} catch (Exception E) {}

    		RTMPClientConnection testClient = returnClient(currentIndex);

    		// Each figure has its own try, so a null or failing client costs only that figure and
    		// the loop carries on.
    		try {connected_retries = connected_retries + testClient.getConnectionCount(); } catch (Exception E) {}
    		try {if (testClient.isConnected() == true) { connected_clients++;} } catch (Exception E) {}
    		try {connected_inbytes  = connected_inbytes + testClient.getTransferBytesIn(); } catch (Exception E) {}
    		try {connected_outbytes  = connected_outbytes + testClient.getTransferBytesOut(); } catch (Exception E) {}
    		try {connected_bytelost  = connected_bytelost + (long) testClient.getTransferLoss(); } catch (Exception E) {}
    	}

    	// Create the information array
    	connectedClients.put("CONNECTED", String.valueOf(connected_clients));
    	connectedClients.put("RETRIES", String.valueOf(connected_retries));
    	connectedClients.put("INBYTES", String.valueOf(connected_inbytes));
    	connectedClients.put("OUTBYTES", String.valueOf(connected_outbytes));
    	connectedClients.put("LOSTBYTES", String.valueOf(connected_bytelost));

    	return connectedClients;
    }

    // Return the client class back to the outside world
    public RTMPClientConnection returnClient(int id)
    {
    	// No bounds check: id must be below 2000 once the arrays exist. Returns null before
    	// setMaxStreams has run.
    	if (Clients != null)
    		return Clients[id];
    	else
    		return null;
    }

    // Return the IDs of the clients currently in use
    public synchronized String[] ClientList()
    {
    	// Lists the in-use ids as strings. For example, positions 0 to 2 with 1 freed give
    	// {"0","2"}.
    	String clientList = "";
    	if(ClientPositions != null)
	    {
			synchronized (this.ClientPositions)
			{
				// Only positions below CurrentPosition, the highest id handed out so far, have
				// ever been used.
				for(int i = 0; i < CurrentPosition; i++)
				{
					if (ClientPositions[i] != 0)
						clientList = clientList + i + ",";
				}

				// Remove last trailing , if clientList contains and values
				if (clientList.length() > 0)
					clientList = clientList.substring(0, clientList.length() - 1);
			}
	    }

    	// "".split(",") returns a single empty element, not an empty array.
    	return clientList.split(",");
    }

    // Register a client, reusing a free position when one is available
    public synchronized int RegisterClient()
    {
    	// CurrentActiveClients is null until setMaxStreams has run. The lock order is this first,
    	// then CurrentActiveClients.
    	synchronized(this.CurrentActiveClients)
    	{
	    	// Pops the most recently freed id. For example, after ids 3 and then 7 are freed, the
	    	// count is 2 and 7 is returned, leaving the count at 1.
	    	if (PositionOfUnused > 0)
	    	{
	    		// Find the correct position in the unused positions array
	    		int UnusedPosition = PositionOfUnused;

	    		// Get the location in the client array that we are able to reuse
	    		int ClientPosition = UnusedPositions[UnusedPosition];

	    		PositionOfUnused--;

	    		return ClientPosition;
	    	}

	    	// Else we have no unused positions to reuse
	    	int CurrentArrayPosition = CurrentPosition;

	  		CurrentPosition++;

	   		// A fresh slot gets a new client thread, configured from the manager's current
	   		// settings.
	   		Clients[CurrentArrayPosition] = new RTMPClientConnection(CurrentArrayPosition, debug, log);
	       	Clients[CurrentArrayPosition].setDaemon(true);
	       	Clients[CurrentArrayPosition].start();
	       	Clients[CurrentArrayPosition].setIPAddress(this.ipAddress);
	       	Clients[CurrentArrayPosition].setAppInstance(this.appInstance);
	       	Clients[CurrentArrayPosition].setPort(this.Port);
	       	Clients[CurrentArrayPosition].setConnectionStr(this.connectionStr);
	       	Clients[CurrentArrayPosition].setContentName(this.contentStr);
	       	Clients[CurrentArrayPosition].setStrategyType(this.strategyType);
	       	// Seconds become milliseconds here, so a hold time of 60 becomes 60000.
	       	Clients[CurrentArrayPosition].setDisconnectMinTime(this.disconnectTime * 1000);
	       	Clients[CurrentArrayPosition].setDisconnectRandTime(this.randomTime);
	       	Clients[CurrentArrayPosition].setReconnectTime(this.reconnectTime * 1000);
	       	Clients[CurrentArrayPosition].setBitrateSwitchTime(this.bitrateswitchTime * 1000);
	       	Clients[CurrentArrayPosition].setBitrateSwitchType(this.bitrateswitchType);

	 	   	// Set that this position is currently in use
	 	   	ClientPositions[CurrentArrayPosition] = 1;

	 	   	return CurrentArrayPosition;
    	}
    }

    // Unregister the client so that we can reuse it later on if needed
    public synchronized boolean UnRegisterClient(int clientID)
    {
    	synchronized(this.CurrentActiveClients)
    	{
	    	// A free id is not stacked again, as when clearClients stops the clients a second time
	    	if (ClientPositions[clientID] == 0)
	    		return false;

	    	// Increment first, then store. This keeps the 1-based layout that RegisterClient reads
	    	// from.
	    	PositionOfUnused++;

	    	// Add to the unused position array the location
	    	// of the location of the unused client on the clients array
	    	UnusedPositions[PositionOfUnused] = clientID;
	    	ClientPositions[clientID] = 0;

	    	// Return that this client has be unregistered correctly.
	    	return true;
    	}
    }

    public void doWait(long time)
	{
		// Sleeping while holding this also blocks the synchronized methods, such as ClientList and
		// RegisterClient, until the gap ends.
		synchronized(this){
	        try{
	        	Thread.sleep(time);
	        }
	        catch (Exception E){}
		}
	}

    /**
     * Takes effect only when SizeToReserve is 0; otherwise it returns unchanged. The arrays are
     * always allocated at the fixed sizes below, whatever the count.
     */
    public void setMaxStreams(int maxStreams)
    {
    	// If the default is already set, then stop here
    	if (SizeToReserve > 0)
    		return;

    	SizeToReserve = maxStreams;

    	// Caps the count at the capacity of the arrays allocated below.
    	if (SizeToReserve > 2000)
    	{
    		log.LogMessage("Number of RTMP clients too high, resetting to 2000");
    		SizeToReserve = 2000;
    	}

    	// UnusedPositions has one extra slot because its stack starts at index 1. 2000 freed ids
    	// reach index 2000.
    	ClientPositions = new int[2000];
    	UnusedPositions = new int[2001];
    	CurrentActiveClients = new String[2000];
    	Clients = new RTMPClientConnection[2000];
    }
    public int getMaxStreams() {return SizeToReserve;}
    public void setIPAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getIPAddress() { return this.ipAddress; }
    public void setPort(int port) { this.Port = port; }
    public int getPort() { return this.Port; }
    public void setConnectionStr(String connectionStr) { this.connectionStr = connectionStr; }
    public String getConnectionStr() { return this.connectionStr; }
    public void setContentStr(String contentStr) { this.contentStr = contentStr; }
    public String getContentStr() { return this.contentStr; }
    public void setGappingDelay(long gapping) { this.gapping = gapping; }
    public long getGappingDelay() { return this.gapping; }
    public void setReconnectTime(long reconnectTime) { this.reconnectTime = reconnectTime; }
    public long getReconnectTime() { return this.reconnectTime; }
    public void setRandomTime(int randomTime) { this.randomTime = randomTime; }
    public int getRandomTime() { return this.randomTime; }
    public void setDisconnectTime(long disconnectTime) { this.disconnectTime = disconnectTime; }
    public long getDisconnectTime() { return this.disconnectTime; }
    public void setBitrateSwitchTime(long bitrateswitchTime) { this.bitrateswitchTime = bitrateswitchTime; }
    public long getBitrateSwitchTime() { return this.bitrateswitchTime; }
    public void setBitrateSwitchType(String bitrateswitchType) { this.bitrateswitchType = bitrateswitchType; }
    public String getBitrateSwitchType() { return this.bitrateswitchType; }
    public void setStrategyType(String strategyType) { this.strategyType = strategyType; }
    public String getStrategyType() { return this.strategyType; }
    public void setManagerDelegate(ILoadTestManagerDelegate theDelegate){ this.RTMPDelegate = theDelegate; }
    public ILoadTestManagerDelegate getManagerDelegate() { return this.RTMPDelegate; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public boolean getDebug() { return this.debug; }

    public int mySleep(long millis)
    {
		// Waits on the calling thread's own monitor, so the caller must hold that lock, as run()
		// does on this.
		long start = System.currentTimeMillis();
		int elapsed = 0;

		for (;;)
		{
		try
		{
			Thread.currentThread().wait(millis - elapsed);
		}
		catch (Exception e)
		{
		}
		long end = System.currentTimeMillis();
		// Returns only once at least millis have passed, even after an early notify. The result is
		// the elapsed milliseconds.
		if( (end - start) >= millis)
		    {
			    return((int) (end - start));
		    }
		elapsed = (int) (end - start);
		}
    }

	public HashMap <String, String> clientConfErrors(IVHost vhost, Map<String, List<String>> params, boolean errorcheck)
	{
		// Define the Error Codes that will be returned to the caller
		HashMap <String, String> errorSet = new HashMap <String, String> ();
		// Each entry maps a form error key to "<element>_err:<message>", and FOUNDERROR reads
		// "Yes" once any check fails. A later put for the same key replaces the earlier message.
		errorSet.put("FOUNDERROR", "No");

		// Check required fields to see if they exist
		if (checkString(params, "rtmp-bitrate-mode").equalsIgnoreCase("rtmp-bitrate-mode-single"))
		{
			if (checkString(params, "rtmp-single-stream-name").length() > 0)
			{
				if(!checkString(params, "rtmp-single-stream-name").matches(ServerManager.returnStreamNameAllowed()))
				{
					errorSet.put("RTMPSERVERREQSINGLESTREAMNAME", "ClientConfcontcol_two_err:Invalid Stream Name");
					errorSet.put("FOUNDERROR", "Yes");
				}
			}
			else
			{
				// Required Field Flag
				errorSet.put("RTMPSERVERREQSINGLESTREAMNAME", "ClientConfcontcol_two_err:Stream Name Not Set");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}

		if (checkString(params, "rtmp-bitrate-mode").equalsIgnoreCase("rtmp-bitrate-mode-abr"))
		{
			// Number of streams found
			int streamnumbers = 0;
			int streambitrate = 0;

			if (checkString(params, "rtmp-abr-stream-names").length() > 0)
			{
				if(!checkString(params, "rtmp-abr-stream-names").matches(ServerManager.returnStreamNameAllowed()))
				{
					errorSet.put("RTMPSERVERREQABRSTREAMNAME", "ClientConfcontcol_two_err:Invalid Stream Name");
					errorSet.put("FOUNDERROR", "Yes");
				}
				else
				{
					// Extract the required fields for the code
					try {

						String [] stream_extract = checkString(params, "rtmp-abr-stream-names").split(",");
						streamnumbers = stream_extract.length;

						// Multiple bitrates need at least two stream names.
						if (stream_extract.length < 2)
						{
							errorSet.put("RTMPSERVERREQABRSTREAMNAME", "ClientConfcontcol_two_err:Multiple Streams Required");
							errorSet.put("FOUNDERROR", "Yes");
						}

					} catch (Exception E)
					{
						errorSet.put("RTMPSERVERREQABRSTREAMNAME", "ClientConfcontcol_two_err:Invalid Stream Name");
						errorSet.put("FOUNDERROR", "Yes");
					}
				}
			}
			else
			{
				// Required Field Flag
				errorSet.put("RTMPSERVERREQABRSTREAMNAME", "ClientConfcontcol_two_err:Stream Name Not Set");
				errorSet.put("FOUNDERROR", "Yes");
			}

			if (checkString(params, "rtmp-abr-stream-bitrates").length() > 0)
			{
				if(!checkString(params, "rtmp-abr-stream-bitrates").matches("^[0-9,]+$"))
				{
					errorSet.put("RTMPSERVERREQABRSTREAMBITRATE", "ClientConfcontcol_two_err:Invalid Stream Bitrates");
					errorSet.put("FOUNDERROR", "Yes");
				}
				else
				{
					// Extract the required fields for the code
					try {

						String [] bitrate_extract = checkString(params, "rtmp-abr-stream-bitrates").split(",");
						streambitrate = bitrate_extract.length;

						if (bitrate_extract.length < 2)
						{
							errorSet.put("RTMPSERVERREQABRSTREAMBITRATE", "ClientConfcontcol_two_err:Multiple Bitrates Required");
							errorSet.put("FOUNDERROR", "Yes");
						}

					} catch (Exception E)
					{
						errorSet.put("RTMPSERVERREQABRSTREAMBITRATE", "ClientConfcontcol_two_err:Invalid Bitrates");
						errorSet.put("FOUNDERROR", "Yes");
					}
				}
			}
			else
			{
				// Required Field Flag
				errorSet.put("RTMPSERVERREQABRSTREAMBITRATE", "ClientConfcontcol_two_err:Bitrates Not Set");
				errorSet.put("FOUNDERROR", "Yes");
			}

			// A stream name that failed its checks leaves streamnumbers at 0. For example, "a,b,c"
			// with "450,750" gives 3 against 2, and both keys are overwritten with the mismatch
			// messages.
			if (streamnumbers != streambitrate)
			{
				errorSet.put("RTMPSERVERREQABRSTREAMNAME", "ClientConfcontcol_two_err:Streams do not match bitrates");
				errorSet.put("RTMPSERVERREQABRSTREAMBITRATE", "ClientConfcontcol_two_err:Bitrates do not match streams");
				errorSet.put("FOUNDERROR", "Yes");
			}

		}

		// Must be digits only; the check sets no upper limit.
		if (checkString(params, "rtmp-server-number").length() > 0)
		{
			// Still need to check to see if it is a number
			if(!checkString(params, "rtmp-server-number").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQNUMBER", "ClientConfcontcol_two_err:Invalid Client Number");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}
		else
		{
			errorSet.put("RTMPSERVERREQNUMBER", "ClientConfcontcol_two_err:Client Number Not Set");
			errorSet.put("FOUNDERROR", "Yes");
		}

		if (checkString(params, "rtmp-server-ip").length() > 0)
		{
			// Regex for hostname
			if (!checkString(params, "rtmp-server-ip").matches("^[a-zA-Z0-9-.]+$"))
			{
				errorSet.put("RTMPSERVERREQIP", "ClientConfcontcol_two_err:Invalid Host/IP");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}
		else
		{
			errorSet.put("RTMPSERVERREQIP", "ClientConfcontcol_two_err:Host/IP Not Set");
			errorSet.put("FOUNDERROR", "Yes");
		}

		// An empty port also fails the numeric check
		if (!checkString(params, "rtmp-server-port").matches("^[0-9]+$"))
		{
			errorSet.put("RTMPSERVERREQPORT", "ClientConfcontcol_two_err:Port - Numeric Value only");
			errorSet.put("FOUNDERROR", "Yes");
		}
		else
		{
			if (Integer.valueOf(checkString(params, "rtmp-server-port")) < 0)
			{
				errorSet.put("RTMPSERVERREQPORT", "ClientConfcontcol_two_err:Port - Value too low");
				errorSet.put("FOUNDERROR", "Yes");
			}
			if (Integer.valueOf(checkString(params, "rtmp-server-port")) > 65535)
			{
				errorSet.put("RTMPSERVERREQPORT", "ClientConfcontcol_two_err:Port - Value too high");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}

		// The pattern allows '/', so a value such as "live/_definst_/" passes.
		if (checkString(params, "rtmp-server-app").length() > 0)
		{
			// Regex for application
			if (!checkString(params, "rtmp-server-app").matches("^[a-zA-Z0-9-/_]+$"))
			{
				errorSet.put("RTMPSERVERREQAPP", "ClientConfcontcol_two_err:Invalid Application Name");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}
		else
		{
			errorSet.put("RTMPSERVERREQAPP", "ClientConfcontcol_two_err:Application Name Not Set");
			errorSet.put("FOUNDERROR", "Yes");
		}

		//
		// Strategies
		//

		if (checkString(params, "rtmp-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnect"))
		{
			// The timing fields are checked only for the strategy that is selected.
			if(!checkString(params, "rtmp-strategy-connect-waittime").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYWAITTIME", "ClientConfcontcol_two_err:Invalid Reconnect Time");
				errorSet.put("FOUNDERROR", "Yes");
			}

			if(!checkString(params, "rtmp-strategy-connect-mintime").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCONNECTTIMEMIN", "ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				errorSet.put("FOUNDERROR", "Yes");
			}

			if(!checkString(params, "rtmp-strategy-connect-rand").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCONNECTTIMERAND", "ClientConfcontcol_two_err:Invalid Additional Connection Time");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}

		if (checkString(params, "rtmp-strategy-mode").equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
		{
			if(!checkString(params, "rtmp-strategy-cswitch-delay").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCSWITCHDELAY", "ClientConfcontcol_two_err:Invalid Bitrate Switch Time");
				errorSet.put("FOUNDERROR", "Yes");
			}

		}


		if (checkString(params, "rtmp-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
		{
			if(!checkString(params, "rtmp-strategy-cdconnect-waittime").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCDWAITTIME", "ClientConfcontcol_two_err:Invalid Reconnect Time");
				errorSet.put("FOUNDERROR", "Yes");
			}

			if(!checkString(params, "rtmp-strategy-cdconnect-mintime").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCDCONNECTTIMEMIN", "ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				errorSet.put("FOUNDERROR", "Yes");
			}

			if(!checkString(params, "rtmp-strategy-cdconnect-rand").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCDCONNECTTIMERAND", "ClientConfcontcol_two_err:Invalid Additional Connection Time");
				errorSet.put("FOUNDERROR", "Yes");
			}

			if(!checkString(params, "rtmp-strategy-cdswitch-delay").matches("^[0-9]+$"))
			{
				errorSet.put("RTMPSERVERREQSTRATEGYCDSWITCHDELAY", "ClientConfcontcol_two_err:Invalid Bitrate Switch Time");
				errorSet.put("FOUNDERROR", "Yes");
			}
		}

		// Print out errors that are generated
		if (debug)
		{
			for (String key : errorSet.keySet())
			{
			    log.LogMessage("Error is '" + key + "' value is '" + errorSet.get(key) + "'");
			}
		}

		return errorSet;
	}

	public String[] clientConfErrorNames()
	{
		// Each entry is "<error key>:<page element>", matching the keys that clientConfErrors
		// puts.
		String errornames[] = {"RTMPSERVERREQNUMBER:ClientConfcontcol_two",
				"RTMPSERVERREQIP:ClientConfcontcol_two",
				"RTMPSERVERREQPORT:ClientConfcontcol_two",
				"RTMPSERVERREQAPP:ClientConfcontcol_two",
				"RTMPSERVERREQSINGLESTREAMNAME:ClientConfcontcol_two",
				"RTMPSERVERREQABRSTREAMNAME:ClientConfcontcol_two",
				"RTMPSERVERREQABRSTREAMBITRATE:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYWAITTIME:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCONNECTTIMEMIN:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCONNECTTIMERAND:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCSWITCHDELAY:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCDWAITTIME:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCDCONNECTTIMEMIN:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCDCONNECTTIMERAND:ClientConfcontcol_two",
				"RTMPSERVERREQSTRATEGYCDSWITCHDELAY:ClientConfcontcol_two"};

		return errornames;
	}

	public String[][] ReturnStrategyTypes()
	{
		String strategyTypes[][] =
		{
			{"strategy-mode-connecthold", 	           "Connect and Hold"},
			{"strategy-mode-connectdisconnect", 	   "Connect and Disconnect"},
			{"strategy-mode-connectholdbitrateswitch", 	   "Connect+Hold and Bitrate Switch"},
			{"strategy-mode-connectdisconnectbitrateswitch",   "Connect+Disconnect and Bitrate Switch"},
			{"strategy-mode-continuousrandomseek", 	   "Continuous Random Seek"},
			{"strategy-mode-continuousfastrandomseek", 	   "Continuous Fast Random Seek"}
		};

		return strategyTypes;
	}

	//
	// Return an array of the default values required
	//
	public String[][] ReturnDefaultValues()
	{
		// Each row holds a key, the form field name used in clientConfErrors, and its default
		// value.
		String defaultValues[][] =
		{
			{"RTMPSERVERNUMBER", "rtmp-server-number", "10"},
			{"RTMPSERVERIP", "rtmp-server-ip", "192.168.1.2"},
			{"RTMPSERVERPORT", "rtmp-server-port", "1935"},
			{"RTMPSERVERAPP", "rtmp-server-app", "live/_definst_/"},
			{"RTMPSERVERSINGLESTREAMNAME", "rtmp-single-stream-name", "myStream"},
			{"RTMPSERVERABRSTREAMNAME", "rtmp-abr-stream-names", "Stream1,Stream2,Stream3"},
			{"RTMPSERVERABRSTREAMBITRATE", "rtmp-abr-stream-bitrates", "450,750,1100"},
			{"RTMPSERVERSTRATEGYWAITTIME", "rtmp-strategy-connect-waittime", "15"},
			{"RTMPSERVERSTRATEGYCONNECTTIMEMIN", "rtmp-strategy-connect-mintime", "60"},
			{"RTMPSERVERSTRATEGYCONNECTTIMERAND", "rtmp-strategy-connect-rand", "600"},
			{"RTMPSERVERSTRATEGYCSWITCHDELAY", "rtmp-strategy-cswitch-delay", "600"},
			{"RTMPSERVERSTRATEGYCDWAITTIME", "rtmp-strategy-cdconnect-waittime", "15"},
			{"RTMPSERVERSTRATEGYCDCONNECTTIMEMIN", "rtmp-strategy-cdconnect-mintime", "60"},
			{"RTMPSERVERSTRATEGYCDCONNECTTIMERAND", "rtmp-strategy-cdconnect-rand", "600"},
			{"RTMPSERVERSTRATEGYCDSWITCHDELAY", "rtmp-strategy-cdswitch-delay", "15"}
		};

		return defaultValues;
	}

	public String[][] ReturnRTMPBitrateTypes()
	{
		String RTMPBitrateType[][] =
		{
			{"rtmp-bitrate-mode-single", 	"Single Bitrate"},
			{"rtmp-bitrate-mode-abr", 	    "Multiple Bitrates"}
		};

		return RTMPBitrateType;
	}

	public String[][] ReturnSwitchStrategyTypes()
	{
		String SwitchStrategyType[][] =
		{
			{"rotate", 	"Rotate Bitrates"},
			{"random", 	"Random Bitrate Selection"}
		};

		return SwitchStrategyType;
	}

	public String ReturnFormAttributes()
	{
		String textReturn = "";

		String formElements[] = {"rtmp-server-number",
				 "rtmp-server-ip",
				 "rtmp-server-port",
				 "rtmp-server-app",
				 "rtmp-bitrate-mode",
				 "rtmp-single-stream-name",
				 "rtmp-abr-stream-names",
				 "rtmp-abr-stream-bitrates",
				 "rtmp-strategy-mode",
				 "rtmp-strategy-connect-waittime",
				 "rtmp-strategy-connect-mintime",
				 "rtmp-strategy-connect-rand",
				 "rtmp-strategy-cswitch-delay",
				 "rtmp-strategy-cswitch-strategy",
				 "rtmp-strategy-cdconnect-waittime",
				 "rtmp-strategy-cdconnect-mintime",
				 "rtmp-strategy-cdconnect-rand",
				 "rtmp-strategy-cdswitch-delay",
				 "rtmp-strategy-cdswitch-strategy"};

		// Each name becomes three tabs, the quoted name, a comma and a newline. The last entry
		// also ends with a comma.
		for(int i = 0; i < formElements.length; i++)
			textReturn = textReturn + "\t\t\t\"" + formElements[i] + "\",\n";

		return textReturn;
	}

	public String BuildRTMPBitrateType(String currentEntry)
	{
		String textOption = "";

		String LocalBitrateTypes[][] = ReturnRTMPBitrateTypes();

		for (int i = 0; i < LocalBitrateTypes.length; i++)
		{
			textOption = textOption + "<option value=\"" + LocalBitrateTypes[i][0] + "\" ";

			// currentEntry must not be null. A value matching no option leaves every option
			// unselected.
			if (currentEntry.equals(LocalBitrateTypes[i][0]))
				textOption = textOption + "selected ";

			textOption = textOption + ">" + LocalBitrateTypes[i][1] + "</option>\n";
		}

		return textOption;
	}

	public String MapCustomHTMLParameters(String html, Map<String, List<String>> params, Style theStyle)
	{
		String RTMPBITRATEMODE 	= "rtmp-bitrate-mode";

		// Without the parameter, the literal "rtmp-bitrate-mode" is passed on. It matches no
		// option, so nothing is selected.
		if (params.containsKey(RTMPBITRATEMODE)) {
			RTMPBITRATEMODE = checkString(params, RTMPBITRATEMODE);
		}
		html = html.replace("RTMPBITRATEMODE", BuildRTMPBitrateType(RTMPBITRATEMODE));

		// Entries that require mapping to drop down entries
		if (html.contains("RTMPCBITRATEOPTION"))
		{
			// The request value is escaped before it goes into the page.
			html = html.replace("RTMPCBITRATEOPTION", escapeHtml(checkString(params, "rtmp-bitrate-mode")));
			html = html.replace("RTMPLBITRATEOPTION", theStyle.FindOption(ReturnRTMPBitrateTypes(), checkString(params, "rtmp-bitrate-mode")));
		}

		if(html.contains("RTMPCSTRATEGYOPTION"))
		{
			// Strategy
			html = html.replace("RTMPCSTRATEGYOPTION", escapeHtml(checkString(params, "rtmp-strategy-mode")));
		}

		if(html.contains("RTMPSWITCHSTRATEGYCMODEOPTION"))
		{
			// Strategy
			html = html.replace("RTMPSWITCHSTRATEGYCMODEOPTION", theStyle.FindOption(ReturnSwitchStrategyTypes(), checkString(params, "rtmp-strategy-cswitch-strategy")));
		}

		if(html.contains("RTMPSWITCHSTRATEGYCDMODEOPTION"))
		{
			// Strategy
			html = html.replace("RTMPSWITCHSTRATEGYCDMODEOPTION", theStyle.FindOption(ReturnSwitchStrategyTypes(), checkString(params, "rtmp-strategy-cdswitch-strategy")));
		}

		return html;
	}

	//
	// Encode plain text for placement inside HTML
	//
	private static String escapeHtml(String text)
	{
		// Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". text must not be
		// null.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	//
	// Function that aids in the exception handling of the configuration WMS properties
	//
	public String checkString(Map<String, List<String>> params, String stringToCheck)
	{
		String returnString = "";
		// A missing key gives "". A key with an empty list throws IndexOutOfBoundsException.
		if (params.containsKey(stringToCheck))
		{
			// The literal strings "null" and "undefined" are treated as no value.
			if (params.get(stringToCheck).get(0).equals("null") || params.get(stringToCheck).get(0).equals("undefined"))
				returnString = "";
			else
				returnString = params.get(stringToCheck).get(0);
		}

		return returnString;
	}
}
