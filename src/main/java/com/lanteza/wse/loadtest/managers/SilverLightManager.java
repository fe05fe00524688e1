/*
 * Runs a daemon thread that builds, starts, stops and releases a pool of SilverLight load-test
 * client connections, and supplies the configuration pages, defaults and form checks for them.
 * Other threads write CURRENT_TRIGGER, and every two seconds run compares it with CURRENT_STATUS
 * to decide whether to start or stop the clients. Clients live in a fixed 2000-slot array.
 * RegisterClient and UnRegisterClient track the used slots in ClientPositions and keep released
 * slots as a stack in UnusedPositions. setMaxStreams must allocate these arrays before any
 * registration, and run ensures this by calling clearClients before setup_clients.
 */
package com.lanteza.wse.loadtest.managers;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.configuration.ClientTestConfiguration;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManagerDelegate;
import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.monitors.SilverLightClientMonitor;
import com.lanteza.wse.loadtest.server.ServerManager;
import com.lanteza.wse.loadtest.silverlight.SilverLightClientConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SilverLightManager extends Thread implements ILoadTestManager
{
	/**
	 * Read as the loop bound by setup_clients, start_clients and stop_clients, and capped at 2000
	 * by setMaxStreams; zero means no clients are configured.
	 */
	private int SizeToReserve = 0;						//Number of Clients to Create
	/**
	 * Next never-used slot; RegisterClient hands out positions 0, 1, 2 and so on, and ClientList
	 * scans only below this value.
	 */
	private int CurrentPosition = 0;					//Current Position in Array Being Used
	/**
	 * Top-of-stack index into UnusedPositions; 0 means the stack is empty, because entries are
	 * stored from index 1 upward.
	 */
	private int PositionOfUnused = 0;					//Number of unused element currently
	/**
	 * Set to 1 while a slot holds a registered client and to 0 once it is released; stop_clients
	 * and ClientList skip the zero slots.
	 */
	private int[] ClientPositions = null;				//The Position we have reserved in the array for our clients
	private int[] UnusedPositions = null;				//The (Unused) Positions we have reserved in the array for our clients
	/**
	 * Used only as the lock object for registration, release and client quit, so it must be
	 * non-null before those calls.
	 */
	private String[] CurrentActiveClients = null;		//The Connected Clients in our array
	/**
	 * Cached by ClientList as the count of registered positions, not of live connections.
	 */
	private int ClientsConnected = 0;
	
	private String ipAddress = "";                      //The IP/Host address to connect to
	private int Port = 1935;                            //Our connection port
	private String connectionStr = "vod/_definst_";     //What to connect to string
	private String contentStr = "mp4:sample.mp4";       //What to play
	private IApplicationInstance appInstance = null;    //App Instance to use
	private boolean debug = false;                      //Whether debug is on
	/**
	 * Milliseconds that start_clients sleeps after each client, so ramp-up is spread out.
	 */
	private long gapping = 350;
	/**
	 * This value and the other timing fields below are multiplied by 1000 in RegisterClient before
	 * they reach each client, except randomTime, which is passed as is.
	 */
	private long reconnectTime = 2000;
	private long disconnectTime = 0;
	private long bitrateswitchTime = 0;
	private int randomTime = 0;
	private String bitrateswitchType = "rotate";
	private String strategyType = "";
	
	private ILoadTestManagerDelegate SilverLightDelegate = null;    //The delegate for this manager
	private SilverLightClientConnection[] Clients = null;					//The Clients we will hold and create
	private LoadTestLogger log = null;									//The logger
	
	/**
	 * Public and written from other threads through setCurrentTrigger; run only reads it, except
	 * that it resets it to STOPPED after a stop completes.
	 */
	public int CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	public int CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	private ILoadTestMonitor SilverLightMonitor = null;
	private String PublicManagerName = "SilverLight";
	private String PrivateManagerName = "silverlight";
	private boolean quit = false;
	
	private String CSSName = "silverlight_client_list.css";
	private String DetailName = "silverlight_client_list.html";
	private String ConfName = "silverlight_client_conf.html";
	private String ConfUpdatedName = "silverlight_client_conf_update.html";
	private String JSName = "silverlight_list_form.js";
	public boolean detailEnabled = false;
	
	/**
	 * Must be called once, after the delegate and settings are in place. The thread starts only
	 * after log is assigned, because run writes to log on its first line.
	 */
	public void init(IApplicationInstance appInstance, boolean debug,LoadTestLogger log)
	{
		//Assign our variables
		this.appInstance = appInstance;
		this.debug = debug;
		this.log = log;
		
		// Daemon, so this polling thread does not keep the JVM alive on shutdown.
		setDaemon(true);
		this.start();
	}
	
	public String getJSName(){
		return JSName;
	}	

	/**
	 * No script content is produced; only the name from getJSName is supplied.
	 */
	public String getJSContent(Style style){
		return "";
	}

	public String getDetailName(){
		return DetailName;
	}
	
	public String getDetailContent(){
		return "";
	}
	
	public String getCSSName(){
		return CSSName;
	}
	
	public String getCSSContent(Style style){
		// Reads the stylesheet from the configuration pages prefix plus /silverlight/, e.g.
		// prefix/silverlight/silverlight_client_list.css; the two conf getters below follow the
		// same path scheme.
		return style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/silverlight/" + CSSName);
	}
	
	public String getConfContent(Style style){
		return style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/silverlight/" + ConfName);
	}
	
	public String getConfContentUpdated(Style style){
		return style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX + "/silverlight/" + ConfUpdatedName);
	}
	
	public boolean getDetailEnabled(){
			return detailEnabled;
	}
	
	public String getPublicManagerName()
	{
		return PublicManagerName;
	}
	
	public String getPrivateManagerName()
	{
		return PrivateManagerName;
	}
	
	public void setCurrentTrigger(int trigger)
	{
		CURRENT_TRIGGER = trigger;
	}
	
	public int getCurrentTrigger()
	{
		return CURRENT_TRIGGER;
	}
	
	public int getCurrentStatus()
	{
		return CURRENT_STATUS;
	}
	
	/**
	 * Only ends the polling loop. The flag is checked at the top of each iteration, so run exits
	 * after its current sleep and pass; running clients are not stopped here.
	 */
	public void quit()
	{
		log.LogMessage("SilverLight:Manager:Stopping");
		synchronized (this){
			quit = true;
			this.notify();
		}
	}
	
	/**
	 * Poll loop until quit. START is honoured only from STOPPED, and STOP is ignored while SETUP
	 * is in progress.
	 */
	public void run()
	{
		log.LogMessage("SilverLight:Manager:Starting");
		
		while(!quit)
		{
			// Holding this lock during the pause means the synchronized ClientList and
			// RegisterClient calls from other threads wait until it ends.
			synchronized(this)		//Secure it we don't want any overwrites
			{
				try{
					mySleep(2000);
				}	//Sleep for a spell
				catch(Exception e)	{}
			}
			
			//Test to see if reserve is activated
			if(CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_START && CURRENT_STATUS == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED)
			{
				//Reserve Clients
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP;
				// Runs first even on the very first start, so that setMaxStreams allocates the
				// arrays that setup_clients and RegisterClient lock on and index into.
				clearClients();
					
				//Setup Manager
				setup_clients();
					
				// The monitor is created only when at least one client was reserved.
				if (getMaxStreams() > 0)
				{
					//Start Monitoring
					SilverLightMonitor = new SilverLightClientMonitor(this,debug,log);
				}
					
				//Modify clients
				modify_clients();
					
				//Start Clients
				start_clients();
					
				//Start to run
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING;
			}
			
			//Test to see if clean is activated
			if(CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOP && CURRENT_STATUS != ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP)
			{
				//Stop Clients
				stop_clients();
					
				//Release Array
				clearClients();
				
				//Stop Monitoring
				if(SilverLightMonitor != null)
				{
					SilverLightMonitor.quit();
				}
				
				//Stop running
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
				// Resetting the trigger too makes the stop run only once. A later START then finds
				// STOPPED status and rebuilds the pool.
				CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
			}
		}
	}
	
	/**
	 * Loads the "silverlight" client settings, copies them into the manager's fields, and
	 * registers one client per reserved slot. The order matters, because RegisterClient copies the
	 * fields into each new client at creation time. If the configuration lookup throws, it is
	 * treated as no configuration and nothing is set up here.
	 */
	public void setup_clients()
	{
		ClientTestConfiguration properties;
		try
		{
			properties = ServerManager.returnConfigurationControl().returnClientInformation("silverlight");
		}
		catch(Exception e)
		{
			properties = null;
		}
		
		if(properties != null)
		{
			SizeToReserve = Integer.valueOf(properties.getClientNumber());
			
			if(SizeToReserve > 0)
			{
				// Zeroed so setMaxStreams applies its 2000 cap; the fresh arrays it allocates
				// replace the empty ones from clearClients.
				SizeToReserve = 0;
				setMaxStreams(Integer.valueOf(properties.getClientNumber()));
				setIPAddress(properties.getHostIP());
				setPort(Integer.valueOf(properties.getPort()));
				setConnectionStr(properties.getConnectStr());
				setContentStr(properties.getStreamName());
				setStrategyType(properties.getStrategyType());
				// Only the selected strategy's timing fields are overwritten. The others, and all
				// of them under connect-and-hold, keep their current values, which are copied into
				// the clients as they are.
				if(properties.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect"))
				{
					setDisconnectTime(Long.valueOf(properties.getStrategyConnectHoldTime()));
					setReconnectTime(Long.valueOf(properties.getStrategyConnectWaitTime()));
					setRandomTime(Integer.valueOf(properties.getStrategyConnectRandomTime()));
				}
				if(properties.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
				{
					setBitrateSwitchTime(Long.valueOf(properties.getStrategySwitchDelay()));
					setBitrateSwitchType(properties.getStrategySwitchCycle());
				}
				if(properties.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
				{
					setDisconnectTime(Long.valueOf(properties.getStrategyConnectHoldTime()));
					setReconnectTime(Long.valueOf(properties.getStrategyConnectWaitTime()));
					setRandomTime(Integer.valueOf(properties.getStrategyConnectRandomTime()));
					setBitrateSwitchTime(Integer.valueOf(properties.getStrategySwitchDelay()));
					setBitrateSwitchType(properties.getStrategySwitchCycle());
				}

				// The arrays are fresh and the released-slot stack is empty, so these calls return
				// positions 0 through SizeToReserve-1 in order. For example, 3 clients get
				// positions 0, 1 and 2.
				for(int i = 0; i < SizeToReserve; i++)
				{
					SilverLightClientConnection current = returnClient(RegisterClient());
					if(debug)
					{
						log.LogMessage("SilverLight:Client:ClientID-" + current.returnInstanceId() + ":RemoteID-0:StreamName-" + getContentStr() + ":Status-Starting connection");
					}
				}	
			}
		}
	}
	
	/**
	 * Gives the delegate, if any, the reserved count and the whole client array after setup and
	 * before start_clients.
	 */
	public void modify_clients()
	{
		if(SilverLightDelegate != null)
		{
			SilverLightDelegate.modify(SizeToReserve, Clients);
		}
	}
	
	/**
	 * Starts each client thread, then asks it to begin connecting, then pauses for gapping
	 * milliseconds. The pause happens even when the slot is empty. For example, 100 clients at 350
	 * ms take about 35000 ms to ramp up.
	 */
	public void start_clients()
	{
		for(int i = 0; i < SizeToReserve; i++)
		{
			SilverLightClientConnection current = returnClient(i);
			if(current != null)
			{
				//Start the client
				current.start();
				
				//Start the connection attempt
				current.ConnectionStart(true);
			}
			
			//Go through only current array positions, wait for defined millisecond
			doWait(gapping);
		}
	}
	
	/**
	 * Stops every client in 0..SizeToReserve-1 whose position is still in use and releases it.
	 */
	public void stop_clients()
	{
		for(int i = 0; i < SizeToReserve; i++)
		{
			SilverLightClientConnection current = returnClient(i);
			// Slots already released have ClientPositions 0 and are skipped, so a client is not
			// stopped or pushed onto the released stack twice.
			if(current != null && ClientPositions[i] != 0)
			{
				current.setStatus(false);
				current.setConnectionStop(true);
				current.setClientStop(true);
				// Quitting under the registration lock keeps it from overlapping a RegisterClient
				// or UnRegisterClient call on the same arrays.
				synchronized (CurrentActiveClients)
		        {
		        	current.quit();
		        }
				
				//Unregister this array position
				UnRegisterClient(i);
			}
		}
	}
	
	/**
	 * Stops all clients, then reallocates empty arrays while keeping the reserved count. The count
	 * is saved and SizeToReserve is zeroed because setMaxStreams ignores calls while it is
	 * positive. For example, a size of 50 comes back as 50 with fresh 2000-slot arrays. A size of
	 * 0 still allocates arrays.
	 */
	public void clearClients()
	{
		stop_clients();
		
		int tempSize = SizeToReserve;
		
		SizeToReserve = 0;
		CurrentPosition = 0;
		PositionOfUnused = 0;
		ClientPositions = null;
		UnusedPositions = null;
		CurrentActiveClients = null;
		
		setMaxStreams(tempSize);
	}
	
	/**
	 * Sums retries, connected state and byte counters over the positions listed by ClientList. It
	 * returns them as strings under CONNECTED, RETRIES, INBYTES, OUTBYTES and LOSTBYTES.
	 */
	public HashMap<String,String> returnConnectedClientInformation()
	{
		String[] clientList = ClientList();
		HashMap<String,String> returnResults = new HashMap<String,String>();
		
		//Stats Data - 0-Clients Connected, 1-Retries, 2-Bytes In, 3-Bytes Out, 4-Bytes Lost
		long[] StatsData = {0,0,0,0,0};

		for(int i = 0; i < clientList.length; i++)
		{
			int position = 0;
			try
			{
				// An entry that does not parse leaves position at 0.
				position = Integer.valueOf(clientList[i]);
			}
			catch(Exception e)	{}
			SilverLightClientConnection current = returnClient(position);
			
			// Each read has its own try, so a null client or a failing getter skips only that one
			// figure and not the rest of the totals.
			try	{StatsData[1] += current.getConnectionCount();}	catch(Exception e)	{}
			try
			{
				if(current.isConnected())
				{
					StatsData[0]++;
				}
			}	
			catch(Exception e)	{}
			
			try	{StatsData[2] += current.getTransferBytesIn();}	catch(Exception e)	{}
			try	{StatsData[3] += current.getTransferBytesOut();}	catch(Exception e)	{}
			// The loss value is cast to long so it can be added into the long totals array.
			try	{StatsData[4] += (long)current.getTransferLoss();}		catch(Exception e)	{}
		}
		
		//Value Returning
		
		//--Clients Connected
		returnResults.put("CONNECTED", String.valueOf(StatsData[0]));
		
		//--Clients Retries
		returnResults.put("RETRIES", String.valueOf(StatsData[1]));
		
		//--Bytes In
		returnResults.put("INBYTES", String.valueOf(StatsData[2]));
		
		//--Bytes Out
		returnResults.put("OUTBYTES", String.valueOf(StatsData[3]));
		
		//--Lost Bytes
		returnResults.put("LOSTBYTES", String.valueOf(StatsData[4]));
		
		return returnResults;
	}
	
	/**
	 * Returns null before the first setMaxStreams. Beyond that, the position must be within
	 * 0..1999, as no bounds check is made here.
	 */
	public SilverLightClientConnection returnClient(int position)
	{
		if(Clients != null)
		{
			return Clients[position];
		}
		return null;
	}
	
	public int getClientsConnectedCount()
	{
		return ClientsConnected;
	}
	
	/**
	 * Builds a comma-joined list of the indices of used slots below CurrentPosition, then splits
	 * it. For example, used slots 0, 1 and 3 give "0,1,3", which returns ["0","1","3"] and stores
	 * 3 in ClientsConnected.
	 */
	public synchronized String[] ClientList()
	{
		String temporary = "";
		if(ClientPositions != null)
		{
			synchronized(ClientPositions)
			{
				for(int i = 0; i < CurrentPosition; i++)
				{
					if(ClientPositions[i] != 0)
					{
						temporary += i + ","; 
					}
				}
				
				if(temporary.length() > 0)
				{
					// Drops the trailing comma left by the loop, so the split does not depend on
					// it.
					temporary = temporary.substring(0,temporary.length()-1);
				}
				ClientsConnected = temporary.split(",").length;
			}
		}
		return temporary.split(",");
	}
	
	/**
	 * Returns a slot index for a client. A released slot is reused first, popped from the
	 * UnusedPositions stack. Otherwise a new connection is created at CurrentPosition, given the
	 * manager's current settings, and marked used.
	 */
	public synchronized int RegisterClient()
	{
		//Set the position so that the correct clients are inserted and removed
		int count = 0;
		synchronized(CurrentActiveClients)
		{
			if(PositionOfUnused > 0)
			{
				//Reuse a released position as is
				int getUnused = UnusedPositions[PositionOfUnused];
				PositionOfUnused--;
				return getUnused;
			}
			
			count = CurrentPosition;
			CurrentPosition++;
			
			//Initialize the position in the clients array
			Clients[count] = new SilverLightClientConnection(count,debug,log);
			
			//Set the properties of this client
			Clients[count].setDaemon(true);
			Clients[count].setIPAddress(ipAddress);
			Clients[count].setAppInstance(appInstance);
			Clients[count].setPort(Port);
			Clients[count].setConnectionStr(connectionStr);
			Clients[count].setContentName(contentStr);
			Clients[count].setStrategyType(strategyType);
			// Times are scaled by 1000 when handed to the client. For example, a reconnect time of
			// 15 becomes 15000.
			Clients[count].setDisconnectMinTime(disconnectTime * 1000);
			Clients[count].setDisconnectRandTime(randomTime);
			Clients[count].setReconnectTime(reconnectTime * 1000);
			Clients[count].setBitrateSwitchTime(bitrateswitchTime * 1000);
			Clients[count].setBitrateSwitchType(bitrateswitchType);
			
			//Set that this element position is used
			ClientPositions[count] = 1;
		}
		
		return count;
	}
	
	/**
	 * Pushes the slot onto the released stack, clears its in-use mark and marks the client
	 * unconnected. The connection object stays in Clients, so its counters remain readable.
	 */
	public synchronized boolean UnRegisterClient(int location)
	{
		synchronized(CurrentActiveClients)
		{
			//Unregister this client
			PositionOfUnused++;
			// Index 0 is never written, so up to 2000 releases fit in the 2001-entry array.
			UnusedPositions[PositionOfUnused] = location;
			ClientPositions[location] = 0;
			
			//Make sure to set the client to unconnect, will hold off on deletion however
			//statistics will not be lost
			Clients[location].setUnConnected();
		}
		return true;		
	}
	
	//Wait
	public void doWait(long milliseconds)
	{
		synchronized(this)
		{
			try{	
				Thread.sleep(milliseconds);
			}	//Sleep for a spell
			catch(Exception e)	{}
		}
	}
	
	//Set the max number of streams
	public void setMaxStreams(int streams)
	{
		if(SizeToReserve > 0)
		{
			return;
		}
		
		SizeToReserve = streams;
		
		if(SizeToReserve > 2000)
		{
			log.LogMessage("Number of SilverLight clients too high, resetting to 2000");
			SizeToReserve = 2000;
		}

		ClientPositions = new int[2000];
		// One larger than the client array because the released-slot stack starts storing at index
		// 1.
		UnusedPositions = new int[2001];
		CurrentActiveClients = new String[2000];
		Clients = new SilverLightClientConnection[2000];
	}
	
	//Get the max number of streams
	public int getMaxStreams()
	{
		return SizeToReserve;
	}
	
	//Set the IP Address of the server
	public void setIPAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	//Get the IP Address of the server
	public String getIPAddress()
	{
		return ipAddress;
	}
	
	//The server port
	public void setPort(int Port)
	{
		this.Port = Port;
	}
	
	public int getPort()
	{
		return Port;
	}
	
	//Set the Connection String
	public void setConnectionStr(String connectionStr)
	{
		this.connectionStr = connectionStr;
	}
	
	//Get the Connection String
	public String getConnectionStr()
	{
		return connectionStr;
	}
	
	//Content information
	public void setContentStr(String contentStr)
	{
		this.contentStr = contentStr;
	}
	
	public String getContentStr()
	{
		return contentStr;
	}
	
	//Set Time between connecting Clients
	public void setGappingDelay(long gapping)
	{
		this.gapping = gapping;
	}
	
	//Return the current gapping delay
	public long getGappingDelay()
	{
		return gapping;
	}
	
	//Set reconnection time
	public void setReconnectTime(long reconnectTime)
	{
		this.reconnectTime = reconnectTime;
	}
	
	//Get reconnection time
	public long getReconnectTime()
	{
		return this.reconnectTime;
	}
	
	//Set random time
	public void setRandomTime(int randomTime)
	{
		this.randomTime = randomTime;
	}
	
	//Get Random time
	public int getRandomTime()
	{
		return this.randomTime;
	}
	
	//Set disconnection time
	public void setDisconnectTime(long disconnectTime)
	{
		this.disconnectTime = disconnectTime;
	}
	
	//Get disconnection time
	public long getDisconnectTime()
	{
		return this.disconnectTime;
	}
	
	//Set Bitrate Switch Time
	public void setBitrateSwitchTime(long bitrateswitchTime)
	{
		this.bitrateswitchTime = bitrateswitchTime;
	}
	
	//Get Bitrate Switch Time
	public long getBitrateSwitchTime()
	{
		return this.bitrateswitchTime;
	}
	
	//Set Bitrate Switch Type
	public void setBitrateSwitchType(String bitrateswitchType)
	{
		this.bitrateswitchType = bitrateswitchType;
	}
	
	//Get Bitrate Switch Type
	public String getBitrateSwitchType()
	{
		return this.bitrateswitchType;
	}
	
	//Set the strategy type
	public void setStrategyType(String strategyType)
	{
		this.strategyType = strategyType;
	}
	
	//Get the strategy type
	public String getStrategyType()
	{
		return this.strategyType;
	}
	
	//Set the Manager's delegate
	public void setManagerDelegate(ILoadTestManagerDelegate aDelegate)
	{
		SilverLightDelegate = aDelegate;
	}
	
	//Return the Manager's Delegate
	public ILoadTestManagerDelegate getManagerDelegate()
	{
		return SilverLightDelegate;
	}
	
	//Set debug
	public void setDebug(boolean debugOn)
	{
		this.debug = debugOn;
	}
	
	//Return Debug
	public boolean getDebug()
	{
		return this.debug;
	}
	
	/**
	 * Loops until at least the given number of milliseconds has passed since entry, measured with
	 * System.currentTimeMillis, and returns the actual elapsed time. Exceptions from the wait call
	 * are swallowed, and the clock is checked again on each pass.
	 */
	public int mySleep(long milliseconds)
	{
		long currentTime = System.currentTimeMillis();
		long elapsedTime = 0;
		int currentSleep = 0;
		
		while(1 == 1)
		{
			//How long have we waited
			try{Thread.currentThread().wait(milliseconds - currentSleep);}	catch(Exception e)	{}
			
			//If less thread waiting again
			elapsedTime = System.currentTimeMillis();
			if((elapsedTime - currentTime) >= milliseconds)
			{
				return (int)(elapsedTime - currentTime);
			}
			currentSleep = (int)(elapsedTime - currentTime);
		}
	}
	
	/**
	 * Checks submitted form fields and returns a map of error keys to messages. FOUNDERROR starts
	 * as "No" and becomes "Yes" on any failure. Every message carries the
	 * "ClientConfcontcol_two_err:" prefix matching the area names in clientConfErrorNames. When
	 * debug is on, each entry is logged.
	 */
	public HashMap<String,String> clientConfErrors(IVHost vhost, Map<String, List<String>> process,boolean debugRequested) {
		HashMap<String,String> errors = new HashMap<String,String>();
		errors.put("FOUNDERROR", "No");

		if (checkString(process, "silverlight-server-number").length() > 0) {
			if(!checkString(process, "silverlight-server-number").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQNUMBER","ClientConfcontcol_two_err:Invalid Client Number");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		else {
			errors.put("SILVERLIGHTSERVERREQNUMBER","ClientConfcontcol_two_err:Client Number Not Set");
			errors.put("FOUNDERROR", "Yes");
		}
		
		if (checkString(process, "silverlight-server-ip").length() > 0) {
			if(!checkString(process, "silverlight-server-ip").matches("^[a-zA-Z0-9-.]+$")) {
				errors.put("SILVERLIGHTSERVERREQIP","ClientConfcontcol_two_err:Invalid Host/IP");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		else {
			errors.put("SILVERLIGHTSERVERREQIP","ClientConfcontcol_two_err:Host/IP Not Set");
			errors.put("FOUNDERROR", "Yes");
		}
		
		// A missing port arrives as "" from checkString, which fails the digits-only pattern and
		// is reported as non-numeric rather than not set.
		if(!checkString(process, "silverlight-server-port").matches("^[0-9]+$")) {
			errors.put("SILVERLIGHTSERVERREQPORT","ClientConfcontcol_two_err:Port - Numeric Value only");
			errors.put("FOUNDERROR", "Yes");
		}
		else {

			if(Integer.valueOf(checkString(process, "silverlight-server-port")) < 0) {
				errors.put("SILVERLIGHTSERVERREQPORT","ClientConfcontcol_two_err:Port - Value too low");
				errors.put("FOUNDERROR", "Yes");
			}
			
			// Digits-only values above 65535 get a second message that replaces the first under
			// the same key.
			if(Integer.valueOf(checkString(process, "silverlight-server-port")) > 65535) {
				errors.put("SILVERLIGHTSERVERREQPORT","ClientConfcontcol_two_err:Port - Value too high");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		
		if (checkString(process, "silverlight-server-app").length() > 0) {
			if(!checkString(process, "silverlight-server-app").matches("^[a-zA-Z0-9-/_]+$")) {
				errors.put("SILVERLIGHTSERVERREQAPP","ClientConfcontcol_two_err:Invalid Application Name");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		else {
			errors.put("SILVERLIGHTSERVERREQAPP","ClientConfcontcol_two_err:Application Name Not Set");
			errors.put("FOUNDERROR", "Yes");
		}
		
		if (checkString(process, "silverlight-single-stream-name").length() > 0) {
			if(!checkString(process, "silverlight-single-stream-name").matches(ServerManager.returnStreamNameAllowed())) {
				errors.put("SILVERLIGHTSERVERREQSINGLESTREAMNAME","ClientConfcontcol_two_err:Invalid Stream Name");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		else {
			errors.put("SILVERLIGHTSERVERREQSINGLESTREAMNAME","ClientConfcontcol_two_err:Stream Name Not Set");
			errors.put("FOUNDERROR", "Yes");
		}
		
		// Timing fields are checked only for the strategy mode that was submitted;
		// connect-and-hold adds no checks. An empty value fails because the pattern needs at least
		// one digit.
		if(checkString(process, "silverlight-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnect"))
		{
			if (!checkString(process, "silverlight-strategy-connect-waittime").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYWAITTIME","ClientConfcontcol_two_err:Invalid Reconnect Time");
				errors.put("FOUNDERROR", "Yes");
			}
			if (!checkString(process, "silverlight-strategy-connect-mintime").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCONNECTTIMEMIN","ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				errors.put("FOUNDERROR", "Yes");
			}
			if (!checkString(process, "silverlight-strategy-connect-rand").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCONNECTTIMERAND","ClientConfcontcol_two_err:Invalid Additional Connection Time");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		
		if(checkString(process, "silverlight-strategy-mode").equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
		{
			if (!checkString(process, "silverlight-strategy-cswitch-delay").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCSWITCHDELAY","ClientConfcontcol_two_err:Invalid Bitrate Switch Time");
				errors.put("FOUNDERROR", "Yes");
			}
		}
		
		if(checkString(process, "silverlight-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
		{
			if (!checkString(process, "silverlight-strategy-cdconnect-waittime").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCDWAITTIME","ClientConfcontcol_two_err:Invalid Reconnect Time");
				errors.put("FOUNDERROR", "Yes");
			}
			if (!checkString(process, "silverlight-strategy-cdconnect-mintime").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCDCONNECTTIMEMIN","ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				errors.put("FOUNDERROR", "Yes");
			}
			if (!checkString(process, "silverlight-strategy-cdconnect-rand").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCDCONNECTTIMERAND","ClientConfcontcol_two_err:Invalid Additional Connection Time");
				errors.put("FOUNDERROR", "Yes");
			}
			if (!checkString(process, "silverlight-strategy-cdswitch-delay").matches("^[0-9]+$")) {
				errors.put("SILVERLIGHTSERVERREQSTRATEGYCDSWITCHDELAY","ClientConfcontcol_two_err:Invalid Bitrate Switch Time");
				errors.put("FOUNDERROR", "Yes");
			}
		}

		if(debug) {
			for(String currentKey : errors.keySet()) {
				log.LogMessage("Error is '" + currentKey + "' value is '" + errors.get(currentKey) + "'");
			}
		}
		return errors;
	}
	
	/**
	 * Pairs every error key that clientConfErrors can set with the form area it belongs to, all
	 * thirteen of them under ClientConfcontcol_two.
	 */
	public String[] clientConfErrorNames() {
		String[] errorArray = {	"SILVERLIGHTSERVERREQNUMBER:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQIP:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQPORT:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQAPP:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSINGLESTREAMNAME:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYWAITTIME:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCONNECTTIMEMIN:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCONNECTTIMERAND:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCSWITCHDELAY:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCDWAITTIME:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCDCONNECTTIMEMIN:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCDCONNECTTIMERAND:ClientConfcontcol_two",
								"SILVERLIGHTSERVERREQSTRATEGYCDSWITCHDELAY:ClientConfcontcol_two"
							   };
		return errorArray;
	}

	/**
	 * Each row is an id, which knownStrategyType matches and setup_clients compares against,
	 * followed by its display label.
	 */
	public String[][] ReturnStrategyTypes() {
		String[][] list = new String[][]{	{"strategy-mode-connecthold","Connect and Hold"},
											{"strategy-mode-connectdisconnect","Connect and Disconnect"},
											{"strategy-mode-connectholdbitrateswitch","Connect+Hold and Bitrate Switch"},
											{"strategy-mode-connectdisconnectbitrateswitch","Connect+Disconnect and Bitrate Switch"}
										  };
		return list;
	}
	
	/**
	 * Each row is a page placeholder, the form field name and the field's default value.
	 */
	public String[][] ReturnDefaultValues() {
		String[][] list = new String[][]{ {"SILVERLIGHTSERVERNUMBER","silverlight-server-number","10"},
										  {"SILVERLIGHTSERVERIP","silverlight-server-ip","192.168.1.2"},
								          {"SILVERLIGHTSERVERPORT","silverlight-server-port","1935"},
										  {"SILVERLIGHTSERVERAPP","silverlight-server-app","live/_definst_/"},
										  {"SILVERLIGHTSERVERSINGLESTREAMNAME","silverlight-single-stream-name","myStream"},
										  {"SILVERLIGHTSERVERSTRATEGYWAITTIME","silverlight-strategy-connect-waittime","15"},
										  {"SILVERLIGHTSERVERSTRATEGYCONNECTTIMEMIN","silverlight-strategy-connect-mintime","60"},
										  {"SILVERLIGHTSERVERSTRATEGYSWITCHDELAY","silverlight-strategy-switch-delay","600"},
										  {"SILVERLIGHTSERVERSTRATEGYCONNECTTIMERAND","silverlight-strategy-connect-rand","600"},
										  {"SILVERLIGHTSERVERSTRATEGYCSWITCHDELAY","silverlight-strategy-cswitch-delay","600"},
										  {"SILVERLIGHTSERVERSTRATEGYCDWAITTIME","silverlight-strategy-cdconnect-waittime","15"},
										  {"SILVERLIGHTSERVERSTRATEGYCDCONNECTTIMEMIN","silverlight-strategy-cdconnect-mintime","60"},
										  {"SILVERLIGHTSERVERSTRATEGYCDCONNECTTIMERAND","silverlight-strategy-cdconnect-rand","600"},
										  {"SILVERLIGHTSERVERSTRATEGYCDSWITCHDELAY","silverlight-strategy-cdswitch-delay","600"}
		};
		return list;
	}

	public String[][] ReturnSwitchStrategyTypes() {
		String[][] list = new String[][]{ {"rotate","Rotate Bitrates"},
			  							  {"random","Random Bitrate Selection"}
		};
		return list;
	}

	/**
	 * Emits each form field name quoted, indented by three tabs and followed by a comma and
	 * newline. The last entry also ends with a comma. For example, the first line is
	 * \t\t\t"silverlight-server-number",\n.
	 */
	public String ReturnFormAttributes() {
		String return_out = "";
		String[] form_attrs = {
					"silverlight-server-number",
					"silverlight-server-ip",
					"silverlight-server-port",
					"silverlight-server-app",
					"silverlight-single-stream-name",
					"silverlight-strategy-mode",
					"silverlight-strategy-connect-waittime",
					"silverlight-strategy-connect-mintime",
					"silverlight-strategy-connect-rand",
					"silverlight-strategy-cswitch-delay",
					"silverlight-strategy-cswitch-strategy",
					"silverlight-strategy-cdconnect-waittime",
					"silverlight-strategy-cdconnect-mintime",
					"silverlight-strategy-cdconnect-rand",
					"silverlight-strategy-cdswitch-delay",
					"silverlight-strategy-cdswitch-strategy"};
		for(int i = 0; i < form_attrs.length; i++) {
			return_out += "\t\t\t\"" + form_attrs[i] + "\",\n";
		}
		
		return return_out;
	}
	
	/**
	 * Replaces each placeholder only if it appears. The strategy placeholder becomes the matching
	 * strategy id, and the two switch placeholders become options built by style.FindOption from
	 * the submitted switch choices.
	 */
	public String MapCustomHTMLParameters(String html_in, Map<String, List<String>> parameters,Style style){
		if(html_in.contains("SILVERLIGHTCSTRATEGYOPTION")) {
			html_in = html_in.replace("SILVERLIGHTCSTRATEGYOPTION", knownStrategyType(checkString(parameters,"silverlight-strategy-mode")));
		}
		
		if(html_in.contains("SILVERLIGHTSWITCHSTRATEGYCMODEOPTION")) {
			html_in = html_in.replace("SILVERLIGHTSWITCHSTRATEGYCMODEOPTION", style.FindOption(ReturnSwitchStrategyTypes(), checkString(parameters,"silverlight-strategy-cswitch-strategy")));
		}
		
		if(html_in.contains("SILVERLIGHTSWITCHSTRATEGYCDMODEOPTION")) {
			html_in = html_in.replace("SILVERLIGHTSWITCHSTRATEGYCDMODEOPTION", style.FindOption(ReturnSwitchStrategyTypes(), checkString(parameters,"silverlight-strategy-cdswitch-strategy")));
		}
		
		return html_in;
	}

	/**
	 * Case-insensitive lookup that returns the id exactly as listed. For example,
	 * "STRATEGY-MODE-CONNECTHOLD" gives "strategy-mode-connecthold", and an unknown or empty mode
	 * gives "".
	 */
	private String knownStrategyType(String mode) {
		for(String[] type : ReturnStrategyTypes()) {
			if(type[0].equalsIgnoreCase(mode)) {
				return type[0];
			}
		}
		return "";
	}

	/**
	 * Returns the first value for the key. It returns "" when the key is absent or when that value
	 * is the literal text "null" or "undefined", so callers can test length instead of handling
	 * null.
	 */
	public String checkString(Map<String, List<String>> map, String key) {
		if(map.containsKey(key)) {
			if(!map.get(key).get(0).equals("null") && !map.get(key).get(0).equals("undefined")) {
				return map.get(key).get(0);
			}
			else {
				return "";
			}
		}
		else {
			return "";
		}
	}

}
