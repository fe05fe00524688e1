package com.lanteza.wse.loadtest.managers;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.configuration.ClientTestConfiguration;
import com.lanteza.wse.loadtest.cupertino.CupertinoClientConnection;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManagerDelegate;
import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.monitors.CupertinoClientMonitor;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background thread that polls the trigger and starts or stops a batch of HLS load-test client
 * connections. It also supplies the configuration page's defaults, validation and option lists.
 */
public class CupertinoManager extends Thread implements ILoadTestManager
{
	private int SizeToReserve = 0;
	private int CurrentPosition = 0;
	private int PositionOfUnused = 0;
	private int ClientPositions[] = null;
	private int UnusedPositions[] = null;
	private String CurrentActiveClients[] = null;
	private int ClientsConnected = 0;
	private String ipAddress = "";
	private int Port = 1935;
	private String connectionStr = "vod/_definst_";
	private String contentStr = "mp4:sample.mp4";
	private IApplicationInstance appInstance = null;
	private CupertinoClientConnection Clients[] = null;
	private LoadTestLogger log = null;
	private boolean debug = false;
	private long gapping = 650;
	private long reconnectTime = 2;
	private long disconnectTime = 0;
	private long bitrateswitchTime = 0;
	private int randomTime = 0;
	private String bitrateswitchType = "rotate";
	private String strategyType = "";
	private ILoadTestManagerDelegate CupertinoDelegate = null;
	public int CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	public int CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	private ILoadTestMonitor CupertinoMonitor = null;
	private String PublicManagerName = "Apple HLS";
	private String PrivateManagerName = "cupertino";
	private String CSSName = "cupertino_client_list.css";
	private String DetailName = "cupertino_client_list.html";
	private String ConfName = "cupertino_client_conf.html";
	private String ConfUpdatedName = "cupertino_client_conf_update.html";
	private String JSName = "cupertino_list_form.js";
	public boolean detailEnabled = false;
	private boolean quit = false;

	/**
	 * Marked as a daemon so this polling thread does not keep the JVM alive. It is started only
	 * after the logger and application instance are stored, because run() logs at once.
	 */
	public void init(IApplicationInstance appInstance,boolean debug,LoadTestLogger log)
	{
		this.appInstance=appInstance;
		this.debug = debug;
		this.log=log;
		this.setDaemon(true);
		this.start();
	}
	
	/**
	 * Return JavaScript filename used by class
	 */
	public String getJSName() {
		return (JSName); 
	}
	
	/**
	 *	Return JavaScript contents of class
	 */
	public String getJSContent(Style style){
		return "";
	}
	
	
	/**
	 *	Return detailed information page for this class
	 */
	public String getDetailName(){
		return(DetailName);
	}
		
	/**
	 *	Return detailed information contents
	 */
	public String getDetailContent(){
		return("");
	}
		
	/**
	 *	Returns the name of the CSS file
	 */
	public String getCSSName(){
		return(CSSName);
	}
	
	/**
	 *	Returns the content of the CSS file
	 */
	public String getCSSContent(Style style){
		return(style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX+ "/cupertino/"+ CSSName));
	}
	
	/**
	 *	Returns the configuration page contents
	 */
	public String getConfContent(Style style){
		return(style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX+ "/cupertino/"+ ConfName));
	}

	/**
	 *	Returns the configuration page contents after updates have been applied
	 */
	public String getConfContentUpdated(Style style){
		return(style.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX+ "/cupertino/"+ ConfUpdatedName));
	}
	
	/**
	 * Returns if detailed information exists
	 */
	public boolean getDetailEnabled(){
		return(detailEnabled);
	}
	
	/**
	 *	Return the public name of the Manager
	 */
	public String getPublicManagerName(){
		return(PublicManagerName);
	}
	
	/**
	 *	Return the private name of the Manager
	 */
	public String getPrivateManagerName(){
		return(PrivateManagerName);
	}
	
	/**
	 * set the trigger 
	 */
	public void setCurrentTrigger(int trigger){
		CURRENT_TRIGGER = trigger;
	}
	
	/**
	 *	retrieve the current trigger 
	 */
	public int getCurrentTrigger(){
		return(CURRENT_TRIGGER);
	}

	/**
	 *	retrieve the current staus (started, stopped)
	 */
	public int getCurrentStatus(){
		return(CURRENT_STATUS);
	}
	/**
	 * Ends the thread loop after the pass that follows its current sleep; that pass still acts on a
	 * stop trigger set before.
	 */
	public void quit()
	{
		log.LogMessage("Cupertino:Manager:Stopping");
		synchronized (this){
			quit = true;
			notify();
		}
	}
	
	/**
	 * Thread loop
	 */
	public void run() 
	{
		log.LogMessage("Cupertino:Manager:Starting");
		while(true)
		{
			boolean quitting = false;
			synchronized(this)
			{
				try
				{
					// Polls the trigger every 2000 ms, so a start or stop request takes effect up
					// to two seconds late.
					this.mySleep(2000);
				}catch (Exception e){}
				quitting = quit;
			}
			// Start the child processes
			if(CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_START && CURRENT_STATUS == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED)
			{
				// SETUP marks the start sequence as in progress; the stop branch below is skipped
				// in that state, so a stop request is only acted on after every client has been
				// started.
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP;
				// clearClients must run before setup_clients: it is what allocates fresh slot
				// arrays (via setMaxStreams), and RegisterClient depends on them.
				clearClients();
				setup_clients();
				if(getMaxStreams() > 0)
				{
					// A monitor is created only when at least one client is configured; the stop
					// branch checks for null for that reason.
					CupertinoMonitor = new CupertinoClientMonitor(this, debug,log);
				}
				modify_clients();
				start_clients();
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING;
			}
			// Stop the child processes
			if(CURRENT_TRIGGER == ServerManager.LOADTEST_PROPERTY_TRIGGER_STOP && CURRENT_STATUS != ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP)
			{
				stop_clients();
				clearClients();
				if(CupertinoMonitor != null){
					CupertinoMonitor.quit();
				}
				CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
				CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
			}
			// A quit seen before this pass ends the loop after it, so a stop trigger set before
			// quit is still acted on.
			if(quitting) return;
		}
	}

	/**
	 *	Sets up the clients for execution
	 */		
	public void setup_clients()
	{
		ClientTestConfiguration config = null;
		try
		{
			config = ServerManager.returnConfigurationControl().returnClientInformation("cupertino");
		}catch(Exception e)
		{
			config = null;
		}
		if(config != null)
		{
			// Capped at the 2000 slots here: setMaxStreams below returns at once, as SizeToReserve
			// is set, so its own cap does not apply. A count of 0 or less leaves the manager with
			// no clients and no monitor.
			SizeToReserve = Math.min(Integer.valueOf(config.getClientNumber()), 2000);
			if(SizeToReserve > 0){
				this.setMaxStreams(Integer.valueOf(config.getClientNumber()));
				this.setIPAddress(config.getHostIP());
				this.setPort(Integer.valueOf(config.getPort()));
				this.setConnectionStr(config.getConnectStr());
				this.setContentStr(config.getStreamName());
				this.setStrategyType(config.getStrategyType());

				// Only the timings of the selected strategy are read; the others keep their
				// previous or default values.
				if(config.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect"))
				{
					this.setDisconnectTime(Long.valueOf(config.getStrategyConnectHoldTime()));
					this.setReconnectTime(Long.valueOf(config.getStrategyConnectWaitTime()));
					this.setRandomTime(Integer.valueOf(config.getStrategyConnectRandomTime()));
				}
				
				if(config.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
				{
					this.setBitrateSwitchTime(Long.valueOf(config.getStrategySwitchDelay()));
					this.setBitrateSwitchType(config.getStrategySwitchCycle());
				}

				if(config.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
				{
					this.setDisconnectTime(Long.valueOf(config.getStrategyConnectHoldTime()));
					this.setReconnectTime(Long.valueOf(config.getStrategyConnectWaitTime()));
					this.setRandomTime(Integer.valueOf(config.getStrategyConnectRandomTime()));
					this.setBitrateSwitchTime(Integer.valueOf(config.getStrategySwitchDelay()));
					this.setBitrateSwitchType(config.getStrategySwitchCycle());
				}
				
				for(int counter = 0; counter < SizeToReserve; counter++)
				{
					int instance = this.RegisterClient();
					CupertinoClientConnection client = this.returnClient(instance);
					if(debug)
						{log.LogMessage("Cupertino:Client:ClientID-"+client.returnInstanceId()+":RemoteID-0:StreamName-"+this.getContentStr()+":Status-Starting connection");}
				}
			}
		}
	}
	
	/**
	 * Modifies an already running set of clients
	 */
	public void modify_clients()
	{
		if(this.CupertinoDelegate != null)
		{
			this.CupertinoDelegate.modify(SizeToReserve,Clients);
		}
	}
	
	/**
	 * Starts all the defined clients
	 */
	public void start_clients()
	{
		// Slots are read by index 0..SizeToReserve-1, matching the order in which setup_clients
		// registered them.
		for(int position = 0; position < SizeToReserve; position++)
		{
			CupertinoClientConnection client = returnClient(position);
			if(client != null)
			{
				client.start();
				client.ConnectionStart(true);
			}
			// Runs after every slot, even an empty one. With the default 650 ms, starting 10
			// clients takes about 6.5 seconds.
			this.doWait(gapping);
		}
	}
	
	/**
	 * Stops all the defined clients
	 */
	public void stop_clients()
	{
		for(int position = 0; position < SizeToReserve; position++)
		{
			CupertinoClientConnection client = returnClient(position);
			// Only a registered slot is stopped, so the second call through clearClients does not
			// quit and unregister the same clients again.
			if(client != null && ClientPositions[position] != 0)
			{
				client.setStatus(false);
				client.setConnectionStop(true);
				client.setClientStop(true);
				// Uses the same lock as RegisterClient and UnRegisterClient, so slots cannot be
				// handed out while a client is being stopped.
				synchronized(CurrentActiveClients)
				{
					client.quit();
				}
				// Pushes each stopped slot onto the unused-slot stack once. clearClients then
				// discards these arrays anyway.
				this.UnRegisterClient(position);
			}
		}
	}
	
	/**
	 * Clear out the client array, reset variables
	 */
	public void clearClients()
	{
		// On the first start the client array is still null, so returnClient yields null for every
		// slot and nothing is stopped.
		stop_clients();
		int LastMax = SizeToReserve;
		SizeToReserve = 0;
		CurrentPosition = 0;
		PositionOfUnused = 0;
		ClientPositions = null;
		UnusedPositions = null;
		CurrentActiveClients = null;
		// Passes the previous count so the arrays are rebuilt. With a count of 0 they are still
		// allocated.
		this.setMaxStreams(LastMax);
	}
	
	/**
	 *	Return the summed connection and transfer statistics of the registered clients
	 */
	public HashMap<String,String> returnConnectedClientInformation()
	{
		String clientList[] = ClientList();
		HashMap <String,String> hold = new HashMap <String,String> ();
		long ConnectedClients = 0;
		long ReConnectCount = 0;
		long ClientTotalIn = 0;
		long ClientTotalOut = 0;
		long ClientTotalLoss = 0;
		for(int counter = 0; counter < clientList.length; counter++)
		{
			int clientPosition = 0;
			try
			{
				// An entry that does not parse as a number leaves the position at 0.
				clientPosition = Integer.valueOf(clientList[counter]);
			}catch (Exception e){}
			CupertinoClientConnection client = returnClient(clientPosition);
			// Each statistic is read in its own try block, so one failing getter or a null client
			// does not lose the other totals.
			try{ReConnectCount+=client.getConnectionCount();}catch (Exception e){}
			try{if(client.isConnected()){ConnectedClients++;}}catch (Exception e){}
			try{ClientTotalIn+=client.getTransferBytesIn();}catch (Exception e){}
			try{ClientTotalOut+=client.getTransferBytesOut();}catch (Exception e){}
			try{ClientTotalLoss+=client.getTransferLoss();}catch (Exception e){}
		}
		hold.put("CONNECTED", String.valueOf(ConnectedClients));
		hold.put("RETRIES", String.valueOf(ReConnectCount));
		hold.put("INBYTES", String.valueOf(ClientTotalIn));		
		hold.put("OUTBYTES", String.valueOf(ClientTotalOut));		
		hold.put("LOSTBYTES", String.valueOf(ClientTotalLoss));		
		return(hold);
	}	

	/**
	 * Return a reference to the CupertinoClientConnection based on its position
	 */
	public CupertinoClientConnection returnClient(int clientPos)
	{
		CupertinoClientConnection client = null;
		if(Clients != null)
		{
			// clientPos must be below 2000, the fixed array length.
			client = Clients[clientPos ];
		}
		return(client);
	}
	
	/**
	 * Return the number of clients counted by the last ClientList call.
	 */
	public int getClientsConnectedCount()
	{
		return(ClientsConnected);
	}

	/**
	 * Return an array of client IDs which match the clients which are defined.
	 */	
	public synchronized String [] ClientList()
	{
		String clientList = "";
		if(ClientPositions != null)
		{
			synchronized(ClientPositions)
			{
				// Only positions below CurrentPosition have ever been handed out. A slot marked 1
				// is listed, e.g. active slots 0 and 2 give "0,2" and then {"0","2"}.
				for(int counter = 0; counter < CurrentPosition; counter++)
				{
					if(ClientPositions[counter] != 0)
					{
						clientList += counter+",";
					}
				}
				if(clientList.length() > 0)
				{
					clientList = clientList.substring(0, clientList.length() - 1);
				}
				ClientsConnected = clientList.split(",").length;
			}
		}
		// With no active slot this yields a single empty string, not an empty array, because
		// splitting "" returns one element.
		return(clientList.split(","));
	}
	
	/**
	 *	Register a new client.
	 */
	public synchronized int RegisterClient()
	{
		// Requires setMaxStreams to have allocated the arrays first; with CurrentActiveClients
		// still null, this synchronized block throws NullPointerException.
		synchronized(CurrentActiveClients){
			// A slot freed by UnRegisterClient is handed out again before a new one is taken. Only
			// a fresh slot gets a new CupertinoClientConnection built from the current settings.
			if(PositionOfUnused > 0){
				int position = UnusedPositions[PositionOfUnused];
				PositionOfUnused--;
				return(position);
			}else{
				int ClientID = CurrentPosition;
				CurrentPosition++;
				Clients[ClientID] = new CupertinoClientConnection(ClientID,debug,log);
				Clients[ClientID].setDaemon(true);
				Clients[ClientID].setIPAddress(ipAddress);	
				Clients[ClientID].setAppInstance(appInstance);	
				Clients[ClientID].setPort(Port);	
				Clients[ClientID].setConnectionStr(connectionStr);
				Clients[ClientID].setContentName(contentStr);
				Clients[ClientID].setStrategyType(strategyType);
				// Configuration times are given in seconds and converted to milliseconds here,
				// e.g. a hold time of 60 becomes 60000. The random time is passed through
				// unconverted. Each client copies these values when it is created, so setters
				// called after registration do not reach existing clients.
				Clients[ClientID].setDisconnectMinTime(disconnectTime*1000);
				Clients[ClientID].setDisconnectRandTime(randomTime);
				Clients[ClientID].setReconnectTime(reconnectTime*1000);			
				Clients[ClientID].setBitrateSwitchTime(bitrateswitchTime*1000);			
				Clients[ClientID].setBitrateSwitchType(bitrateswitchType);			
				ClientPositions[ClientID] = 1;
				return(ClientID);
			}
		}
	}
	
	/**
	 *	Unregister an existing client
	 */
	public synchronized boolean UnRegisterClient(int ClientID){
		synchronized(CurrentActiveClients){
			PositionOfUnused++;
			// The unused-slot stack is 1-based: the counter is raised before storing, so index 0
			// is never written, which is why UnusedPositions has 2001 entries for 2000 slots.
			UnusedPositions[PositionOfUnused] = ClientID;
			ClientPositions[ClientID] = 0;
			Clients[ClientID].setUnConnected();
			return(true);				
		}
	}
	
	/**
	 * This will cause a wait on a multiple thread process, allowing other executing threads to take required processing time.
	 */
	public void doWait(long NumberOfMilliseconds)
	{
		// Thread.sleep always pauses the calling thread. Because this object's monitor is held
		// during the pause, its synchronized methods such as ClientList and RegisterClient block
		// until the wait ends.
		synchronized(this)
		{
			try
			{
			   this.sleep(NumberOfMilliseconds);
			}catch (Exception e){}
		}
	}
	
	/**
	 *	Set the maximum number of clients which will be initiated
	 */
	public void setMaxStreams(int maximum)
	{
		// Only takes effect while SizeToReserve is 0. clearClients zeroes it before calling this,
		// so the arrays are reallocated at that point. setup_clients sets SizeToReserve itself
		// before calling this, so that later call returns at once.
		if(SizeToReserve > 0) return;
		SizeToReserve = maximum;
		if(SizeToReserve > 2000)
		{
			log.LogMessage("Number of RTMP clients too high, resetting to 2000");
			SizeToReserve = 2000;
		}
		// The arrays are always sized for the 2000-client ceiling, whatever count was requested.
		ClientPositions = new int[2000];
		UnusedPositions = new int[2000+1];
		CurrentActiveClients = new String[2000];
		Clients = new CupertinoClientConnection[2000];
	}

	/**
	 * Return the maximum number of clients which will be initiated
	 */
	public int getMaxStreams()
	{
		return(SizeToReserve);
	}
	
	/**
	 * Set the IPAddress which the clients will use to connect to the server.
	 */ 
	public void setIPAddress(String ipAddress){
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Return the IPAddress which the clients will use to connect to the server.
	 */ 
	public String getIPAddress()
	{
		return(ipAddress);
	}

	/**
	 * Set the Port which the clients will use to connect to the server.
	 */
	public void setPort(int Port){
		this.Port = Port;
	}
	
	/**
	 * Return the Port which the clients will use to connect to the server.
	 */ 
	public int getPort()
	{
		return(Port);
	}
	
	/**
	 * Set the connection string which will be used when connecting to the server.
	 */
	public void setConnectionStr(String connectionStr){
		this.connectionStr = connectionStr;
	}
	
	/**
	 * Return the connection string which will be used when connecting to the server.
	 */ 
	public String getConnectionStr()
	{
		return(connectionStr);
	}
	
	/**
	 * Set the content string which will be used when connecting to the server.
	 */ 
	public void setContentStr(String contentStr){
		this.contentStr = contentStr;
	}
	
	/**
	 * Return the connection content which will be used when connecting to the server.
	 */ 
	public String getContentStr()
	{
		return(contentStr);
	}
	
	/**
	 * Set the gapping delay
	 */ 
	public void setGappingDelay(long gapping){
		this.gapping = gapping;
	}
	
	/**
	 * Return the gapping delay
	 */
	public long getGappingDelay()
	{
		return(gapping);
	}
	
	/**
	 * Set the reconnect time
	 */
	public void setReconnectTime(long time){
		this.reconnectTime = time;
	}
	
	/**
	 * Return the reconnect time
	 */
	public long getReconnectTime()
	{
		return(reconnectTime);
	}

	/**
	 * Set the ILoadTestManagerDelegate 
	 */
	public void setManagerDelegate(ILoadTestManagerDelegate cupertino_delegate)
	{
		this.CupertinoDelegate = cupertino_delegate;
	}
	
	/**
	 * Return the ILoadTestManagerDelegate
	 */
	public ILoadTestManagerDelegate getManagerDelegate(){
		return(this.CupertinoDelegate);
	}
	
	/**
	 ** Set the RandomTime
	 */
	public void setRandomTime(int time){
		this.randomTime = time;
	}
	
	/**
	 * Return the random time
	 */
	public int getRandomTime()
	{
		return(randomTime);
	}
	
	/**
	 * Set the disconnect time
	 */
	public void setDisconnectTime(long disconnectTime){
		this.disconnectTime = disconnectTime;
	}
	
	/**
	 * Return the disconnect time
	 */
	public long getDisconnectTime()
	{
		return(disconnectTime);
	}
	
	/**
	 * Set the bitrateswitch time
	 */
	public void setBitrateSwitchTime(long bitrateswitchTime){
		this.bitrateswitchTime = bitrateswitchTime;
	}
	
	/**
	 * Return the bitrate switch time
	 */
	public long getBitrateSwitchTime()
	{
		return(bitrateswitchTime);
	}
	
	/**
	 * Set the bitrate switch type
	 */
	public void setBitrateSwitchType(String bitrateswitchType){
		this.bitrateswitchType = bitrateswitchType;
	}
	
	/**
	 * Return the bitrate switch type
	 */
	public String getBitrateSwitchType()
	{
		return(bitrateswitchType);
	}

	/**
	 * Set the strategy type
	 */
	public void setStrategyType(String strategyType){
		this.strategyType = strategyType;
	}
	
	/**
	 * Return the strategype type
	 */
	public String getStrategyType(){
		return(strategyType);
	}
	
	/**
	 * Set the debug flag
	 */
	public void setDebug(boolean debug){
		this.debug = debug;
	}
	
	/**
	 * Return the debug flag
	 */
	public boolean getDebug(){
		return(this.debug);
	}
	
	/**
	 * Simple wrapper for sleep call.  Handles any hangups from the sleep
	 */
	public int mySleep(long number)
	{
		long StartSleep = System.currentTimeMillis();
		int amount = 0;
		while(true)
		{
			try
			{
			  // Waits on the current thread's own monitor, so the caller must hold it; in run()
			  // the current thread is this object and the surrounding synchronized(this) block
			  // supplies it. An early wake-up loops back and waits again, so the call returns only
			  // once at least the requested milliseconds have passed, and it returns the elapsed
			  // time.
			  Thread.currentThread().wait(number - amount);
			}catch (Exception e){}
			long TargetTime = System.currentTimeMillis();
			if((TargetTime - StartSleep) >= number)
			{
				return((int)(TargetTime - StartSleep));
			}else{
				amount = (int) (TargetTime - StartSleep);
			}
		}
	}
	
	/**
	 * Check the parameters which arrived from the configuration page
	 */
	public HashMap<String,String> clientConfErrors(IVHost vhost,Map<String, List<String>> params,boolean flag)
	{
		HashMap<String,String> ErrorText = new HashMap<String,String>();
		// Stays "No" unless any check below sets it to "Yes". A later check for the same key
		// overwrites the earlier message.
		ErrorText.put("FOUNDERROR", "No");
		if(checkString(params,"cupertino-server-number").length() > 0)
		{
			if(!checkString(params,"cupertino-server-number").matches("^[0-9]+$"))
			{
				 ErrorText.put("CUPERTINOSERVERREQNUMBER", "ClientConfcontcol_two_err:Invalid Client Number");
				 ErrorText.put("FOUNDERROR", "Yes");
			}
		}else{
			ErrorText.put("CUPERTINOSERVERREQNUMBER", "ClientConfcontcol_two_err:Client Number Not Set");
			ErrorText.put("FOUNDERROR", "Yes");
		}

		if(checkString(params,"cupertino-server-ip").length() > 0)
		{
			if(!checkString(params,"cupertino-server-ip").matches("^[a-zA-Z0-9-.]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQIP", "ClientConfcontcol_two_err:Invalid Host/IP");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}else{
			ErrorText.put("CUPERTINOSERVERREQIP", "ClientConfcontcol_two_err:Host/IP Not Set");
			ErrorText.put("FOUNDERROR", "Yes");
		}
	
		// An empty port fails this pattern, so a missing port is reported as "Numeric Value only"
		// rather than "Not Set".
		if(!checkString(params,"cupertino-server-port").matches("^[0-9]+$"))
		{
			ErrorText.put("CUPERTINOSERVERREQPORT", "ClientConfcontcol_two_err:Port - Numeric Value only");
			ErrorText.put("FOUNDERROR", "Yes");
		}else{
			if(Integer.valueOf(checkString(params,"cupertino-server-port")) < 0)
			{
				ErrorText.put("CUPERTINOSERVERREQPORT", "ClientConfcontcol_two_err:Port - Value too low");
				ErrorText.put("FOUNDERROR", "Yes");
			}
			if(Integer.valueOf(checkString(params,"cupertino-server-port")) > 65535)
			{
				ErrorText.put("CUPERTINOSERVERREQPORT", "ClientConfcontcol_two_err:Port - Value too high");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}
	
		if(checkString(params,"cupertino-server-app").length() > 0)
		{
			if(!checkString(params,"cupertino-server-app").matches("^[a-zA-Z0-9-/_]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQAPP", "ClientConfcontcol_two_err:Invalid Application Name");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}else{
			ErrorText.put("CUPERTINOSERVERREQAPP", "ClientConfcontcol_two_err:Application Name Not Set");
			ErrorText.put("FOUNDERROR", "Yes");
		}
		
		if(checkString(params,"cupertino-single-stream-name").length() > 0)
		{
			if(!checkString(params,"cupertino-single-stream-name").matches(ServerManager.returnStreamNameAllowed()))
			{
				ErrorText.put("CUPERTINOSERVERREQSINGLESTREAMNAME", "ClientConfcontcol_two_err:Invalid Stream Name");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}else{
			ErrorText.put("CUPERTINOSERVERREQSINGLESTREAMNAME", "ClientConfcontcol_two_err:Stream Name Not Set");
			ErrorText.put("FOUNDERROR", "Yes");
		}
		
		// Strategy timing fields are validated only for the strategy mode that was selected.
		if(checkString(params,"cupertino-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnect"))
		{		
			if(!checkString(params,"cupertino-strategy-connect-waittime").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYWAITTIME", "ClientConfcontcol_two_err:Invalid Reconnect Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
			
			if(!checkString(params,"cupertino-strategy-connect-mintime").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCONNECTTIMEMIN", "ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
			
			if(!checkString(params,"cupertino-strategy-connect-rand").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCONNECTTIMERAND", "ClientConfcontcol_two_err:Invalid Additional Connection Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}
		
		if(checkString(params,"cupertino-strategy-mode").equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
		{
			if(!checkString(params,"cupertino-strategy-cswitch-delay").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCSWITCHDELAY", "ClientConfcontcol_two_err:Invalid Bitrate Switch Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}

		if(checkString(params,"cupertino-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
		{
			if(!checkString(params,"cupertino-strategy-cdconnect-waittime").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCDWAITTIME", "ClientConfcontcol_two_err:Invalid Reconnect Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
			
			if(!checkString(params,"cupertino-strategy-cdconnect-mintime").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCDCONNECTTIMEMIN", "ClientConfcontcol_two_err:Invalid Minimum Connection Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
			
			if(!checkString(params,"cupertino-strategy-cdconnect-rand").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCDCONNECTTIMERAND", "ClientConfcontcol_two_err:Invalid Additional Connection Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
			
			if(!checkString(params,"cupertino-strategy-cdswitch-delay").matches("^[0-9]+$"))
			{
				ErrorText.put("CUPERTINOSERVERREQSTRATEGYCDSWITCHDELAY", "ClientConfcontcol_two_err:Invalid Bitrate Switch Time");
				ErrorText.put("FOUNDERROR", "Yes");
			}
		}
				
		if(debug)
		{	
			for(String errorKey: ErrorText.keySet())
			{
				log.LogMessage("Error is '"+errorKey+"' value is '"+ErrorText.get(errorKey)+"'");
			}
		}
		return(ErrorText);
	}
	
	/**
	 * Mapping (HTML -> HashMap) of HTML tags where error related information will be placed in configuration page
	 */
	public String[] clientConfErrorNames()
	{
		String customNames[] = { 
		"CUPERTINOSERVERREQNUMBER:ClientConfcontcol_two",
		"CUPERTINOSERVERREQIP:ClientConfcontcol_two",
		"CUPERTINOSERVERREQPORT:ClientConfcontcol_two",
		"CUPERTINOSERVERREQAPP:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSINGLESTREAMNAME:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYWAITTIME:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCONNECTTIMEMIN:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCONNECTTIMERAND:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCSWITCHDELAY:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCDWAITTIME:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCDCONNECTTIMEMIN:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCDCONNECTTIMERAND:ClientConfcontcol_two",
		"CUPERTINOSERVERREQSTRATEGYCDSWITCHDELAY:ClientConfcontcol_two"
		}; 
		return(customNames);
	}
	
	/**
	 * HTML options for the strategy mode selection
	 */
	public String[][] ReturnStrategyTypes()
	{
		String Strategies[][] = {
				{"strategy-mode-connecthold","Connect and Hold"},
				{"strategy-mode-connectdisconnect","Connect and Disconnect"},
				{"strategy-mode-connectholdbitrateswitch","Connect+Hold and Bitrate Switch"},
				{"strategy-mode-connectdisconnectbitrateswitch","Connect+Disconnect and Bitrate Switch"},
				{"strategy-mode-continuousrandomseek","Continuous Random Seek"},
				{"strategy-mode-continuousfastrandomseek","Continuous Fast Random Seek"},
				};
	return(Strategies);		
	}
	
	/**
	 * Default values for the configuration page tags: tag name, form parameter name, value
	 */
	public String[][] ReturnDefaultValues()
	{
		// Each row is page tag, form parameter name and default value. Strategy times here are in
		// seconds.
		String values[][] = {
				{"CUPERTINOSERVERNUMBER","cupertino-server-number","10"},
				{"CUPERTINOSERVERIP","cupertino-server-ip","192.168.1.2"},
				{"CUPERTINOSERVERPORT","cupertino-server-port","1935"},
				{"CUPERTINOSERVERAPP","cupertino-server-app","live/_definst_/"},
				{"CUPERTINOSERVERSINGLESTREAMNAME","cupertino-single-stream-name","myStream"},
				{"CUPERTINOSERVERSTRATEGYWAITTIME","cupertino-strategy-connect-waittime","15"},
				{"CUPERTINOSERVERSTRATEGYCONNECTTIMEMIN","cupertino-strategy-connect-mintime","60"},
				{"CUPERTINOSERVERSTRATEGYCONNECTTIMERAND","cupertino-strategy-connect-rand","600"},
				{"CUPERTINOSERVERSTRATEGYCSWITCHDELAY","cupertino-strategy-cswitch-delay","600"},
				{"CUPERTINOSERVERSTRATEGYCDWAITTIME","cupertino-strategy-cdconnect-waittime","15"},
				{"CUPERTINOSERVERSTRATEGYCDCONNECTTIMEMIN","cupertino-strategy-cdconnect-mintime","60"},
				{"CUPERTINOSERVERSTRATEGYCDCONNECTTIMERAND","cupertino-strategy-cdconnect-rand","600"},
				{"CUPERTINOSERVERSTRATEGYCDSWITCHDELAY","cupertino-strategy-cdswitch-delay","600"},
			};
	return(values);
	}
	
	/**
	 * HTML OPTIONS FOR HTML TAGS (CUPERTINOSWITCHSTRATEGYCMODEOPTION+CUPERTINOSWITCHSTRATEGYCDMODEOPTION)
	 */
	public String[][] ReturnSwitchStrategyTypes()
	{
	String Strategies[][] = {
			{"rotate","Rotate Bitrates"},
			{"random","Random Bitrate Selection"},
			};
	return(Strategies);		
	}
	
	/**
	 * Mapping (HTML -> HashMap) of HTML parameters to be returned from form
	 */
	public String ReturnFormAttributes(){
		String StringArray = "";
		String paramNames[] = { 
				"cupertino-server-number",
				"cupertino-server-ip",
				"cupertino-server-port",
				"cupertino-server-app",
				"cupertino-single-stream-name",
				"cupertino-strategy-mode",
				"cupertino-strategy-connect-waittime",
				"cupertino-strategy-connect-mintime",
				"cupertino-strategy-connect-rand",
				"cupertino-strategy-cswitch-delay",
				"cupertino-strategy-cswitch-strategy",
				"cupertino-strategy-cdconnect-waittime",
				"cupertino-strategy-cdconnect-mintime",
				"cupertino-strategy-cdconnect-rand",
				"cupertino-strategy-cdswitch-delay",
				"cupertino-strategy-cdswitch-strategy"
				}; 
		for(int counter = 0; counter < paramNames.length; counter++)
		{
			// Each name becomes one quoted, comma-terminated line indented by three tabs, e.g.
			// \t\t\t"cupertino-server-number",\n. The last line also ends with a comma.
			StringArray +="\t\t\t\""+paramNames[counter]+"\",\n";
		}
		return(StringArray);
	}
	
	/**
	 * Take the HTML string and alter its settings depending on what has been passed in.
	 */
	public String MapCustomHTMLParameters(String input,Map<String, List<String>> params,Style style)
	{
		String newOutput = input;
		if(newOutput.contains("CUPERTINOCSTRATEGYOPTION"))
		{
			// The strategy mode comes straight from the form, so it is HTML-escaped before being
			// placed into the page.
			newOutput = newOutput.replace("CUPERTINOCSTRATEGYOPTION",  escapeHtml(checkString(params,"cupertino-strategy-mode")));
		}
		if(newOutput.contains("CUPERTINOSWITCHSTRATEGYCMODEOPTION"))
		{
			newOutput = newOutput.replace("CUPERTINOSWITCHSTRATEGYCMODEOPTION",  style.FindOption(ReturnSwitchStrategyTypes(),  checkString(params,"cupertino-strategy-cswitch-strategy")));
		}
		
		if(newOutput.contains("CUPERTINOSWITCHSTRATEGYCDMODEOPTION"))
		{
			newOutput = newOutput.replace("CUPERTINOSWITCHSTRATEGYCDMODEOPTION",  style.FindOption(ReturnSwitchStrategyTypes(),  checkString(params,"cupertino-strategy-cdswitch-strategy")));
		}
		return(newOutput);
	}
	
	/**
	 * Encode a plain text value for inclusion in an HTML page
	 */
	private static String escapeHtml(String value)
	{
		// Escapes the five characters that are significant in HTML text and attribute values; all
		// other characters pass through unchanged.
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return(sb.toString());
	}
	
	/**
	 * Return the first value of the given parameter, or "" when it is missing, "null" or "undefined"
	 */	
	public String checkString(Map<String, List<String>> params,String paramName)
	{
		if(params.containsKey(paramName))
		{
			// Form values "null" and "undefined" are treated like a missing parameter. Only the
			// first value of a repeated parameter is used.
			if(params.get(paramName).get(0).equals("null") || params.get(paramName).get(0).equals("undefined"))
	    	{
				return("");
			}else{
				return(params.get(paramName).get(0));
			}
		}else{
		return("");
		}
	}
}
