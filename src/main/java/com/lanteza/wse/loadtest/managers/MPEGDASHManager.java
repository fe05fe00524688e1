/*
 * Runs a pool of MPEG-DASH load-test client connections from a background thread, and supplies the
 * configuration form, its validation and its page resources for that client type. The run loop
 * checks the trigger about every two seconds. On a start trigger it empties the pool, reads the
 * "mpegdash" client configuration, registers and configures up to 2000 connections, lets the
 * delegate adjust them, and then starts them one by one with a pause between each. On a stop
 * trigger it stops and unregisters every connection. Slots live in parallel arrays:
 * ClientPositions marks used slots, UnusedPositions is a stack of freed slots, and
 * CurrentActiveClients is the lock for every slot change.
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
import com.lanteza.wse.loadtest.monitors.MPEGDASHClientMonitor;
import com.lanteza.wse.loadtest.mpegdash.MPEGDASHClientConnection;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * As a thread, CURRENT_STATUS goes from STOPPED to SETUP and then to RUNNING on a start, and back
 * to STOPPED on a stop; CURRENT_TRIGGER is the request that other code sets through
 * setCurrentTrigger.
 */
public class MPEGDASHManager extends Thread implements ILoadTestManager {
	
	/**
	 * Number of clients to create for the current run; 0 means no count is set yet, and that is
	 * what lets setMaxStreams allocate the arrays.
	 */
	private int 																SizeToReserve 					= 0;
	/**
	 * Next slot that has never been used; RegisterClient hands it out when the free stack is
	 * empty.
	 */
	private int 																CurrentPosition 				= 0;
	/**
	 * Top of the free-slot stack in UnusedPositions; index 0 is never filled, so 0 means the stack
	 * is empty.
	 */
	private int 																PositionOfUnused 				= 0;
	/**
	 * Holds 1 for a slot that is registered and 0 for a free one; ClientList reports the indices
	 * of the slots holding 1.
	 */
	private int[]																ClientPositions 				= null;
	private int[]																UnusedPositions 				= null;
	/**
	 * In this class the array serves only as the lock object for register, unregister and quit, so
	 * it must be allocated before any of these run.
	 */
	private String[]															CurrentActiveClients 			= null;
	/**
	 * Set only by ClientList, so it is only as current as the last call to ClientList.
	 */
	private int 																ClientsConnected 				= 0;
	private String																ipAddress						= "";
	private int 																Port 							= 1935;
	private String 																connectionStr 					= "vod/_definst_";
	private String 																contentStr 						= "mp4:sample.mp4";
	private IApplicationInstance 												appInstance 					= null;
	private boolean 															debug 							= false;
	/**
	 * Pause in milliseconds between starting one client and the next in start_clients.
	 */
	private long																gapping 						= 350;
	/**
	 * Given in seconds, like disconnectTime and bitrateswitchTime; RegisterClient multiplies all
	 * three by 1000 before passing them to each connection.
	 */
	private long																reconnectTime 					= 20;
	private long																disconnectTime 					= 0;
	private long																bitrateswitchTime 				= 0;
	private int																	randomTime						= 0;
	private String																bitrateswitchType 				= "rotate";
	private String 																strategyType 					= "";
	private ILoadTestManagerDelegate 											MPEGDASHDelegate 				= null;
	private MPEGDASHClientConnection[]										 	Clients 						= null;
	private LoadTestLogger														log 							= null;
	public int																	CURRENT_TRIGGER 				= ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	public int																	CURRENT_STATUS					= ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
	private ILoadTestMonitor													MPEGDASHMonitor					= null;
	private String																PublicManagerName				= "MPEGDASH";
	private String																PrivateManagerName				= "mpegdash";
	private String																CSSName							= "mpegdash_client_list.css";
	private String																DetailName						= "mpegdash_client_list.html";	
	private String																ConfName						= "mpegdash_client_conf.html";
	private String																ConfUpdatedName					= "mpegdash_client_conf_update.html";
	private String																JSName							= "mpegdash_list_form.js";
	public boolean																detailEnabled					= false;
	
	/**
	 * Must be given a non-null log before start, because run logs as soon as the thread begins.
	 * Marking it a daemon means the thread does not keep the JVM alive.
	 */
	public void init(IApplicationInstance appInstance, boolean debug, LoadTestLogger log)
	{
		this.appInstance = appInstance;
		this.debug = debug;
		this.log = log;

		this.setDaemon(true);
		this.start();
	}

	public String getJSName()
	{
		return JSName;
	}
	
	public String getJSContent(Style tempStyle)
	{
		return "";
	}
	
	public String getDetailName()
	{
		return DetailName;
	}
	
	public String getDetailContent()
	{
		return "";
	}
	
	public String getCSSName()
	{
		return CSSName;
	}
	
	/**
	 * Loads the stylesheet from the mpegdash folder under the configuration pages prefix, through
	 * Style.ReturnFileClass; the two conf methods below load their pages the same way.
	 */
	public String getCSSContent(Style tempStyle)
	{
		return tempStyle.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX+"/mpegdash/"+this.CSSName);
	}
	
	public String getConfContent(Style tempStyle)
	{
		return tempStyle.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX+"/mpegdash/"+this.ConfName);
	}
	
	public String getConfContentUpdated(Style tempStyle)
	{
		return tempStyle.ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_PAGES_PREFIX+"/mpegdash/"+this.ConfUpdatedName);
	}

	public boolean getDetailEnabled()
	{
		return detailEnabled;
	}

	public String getPublicManagerName(){
		return this.PublicManagerName;
	}
	
	public String getPrivateManagerName(){
		return this.PrivateManagerName;
	}
	
	public void setCurrentTrigger(int trigger){
		this.CURRENT_TRIGGER = trigger;
	}
	
	public int getCurrentTrigger(){
		return this.CURRENT_TRIGGER;
	}
	
	public int getCurrentStatus(){
		return this.CURRENT_STATUS;
	}

	/**
	 * notify wakes the wait inside mySleep, which run holds under this lock. mySleep then waits
	 * out the rest of its interval, and the loop in run has no exit, so only the trigger fields
	 * change what the thread does.
	 */
	public void quit()
	{
		log.LogMessage("MPEGDASH:Manager:Stopping");
		synchronized (this) {
			notify();
		}

	}

	/**
	 * Works as a polling state machine. Each pass sleeps about 2000 ms while holding this object's
	 * lock, then acts on the trigger and status fields.
	 */
	public void run()
	{
		log.LogMessage("MPEGDASH:Manager:Starting");
		
		while(true)
		{
			synchronized (this) {
				try
				{
					mySleep(2000);
				} catch (Exception e) {}
			}
			
			// Only a stopped manager can start. Status is SETUP during these steps and RUNNING
			// once all clients have been started.
			if(this.CURRENT_TRIGGER==ServerManager.LOADTEST_PROPERTY_TRIGGER_START && this.CURRENT_STATUS==ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED){
			
				this.CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP;
				// clearClients runs first so that the slot arrays exist; without it, the first
				// RegisterClient would have no CurrentActiveClients to lock on.
				this.clearClients();
				this.setup_clients();
				// A monitor is created only when at least one client was configured.
				if(this.getMaxStreams()>0)
					this.MPEGDASHMonitor = new MPEGDASHClientMonitor(this, this.debug, log);
				// The delegate sees the clients after they are created and configured, but before
				// any of them starts.
				this.modify_clients();
				this.start_clients();
				
				this.CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_RUNNING;

			}
			
			// Stop is ignored while status is SETUP. clearClients calls stop_clients again, and
			// UnRegisterClient returns early for slots that are already free, so the second pass
			// changes no slot.
			if(this.CURRENT_TRIGGER==ServerManager.LOADTEST_PROPERTY_TRIGGER_STOP && this.CURRENT_STATUS!=ServerManager.LOADTEST_PROPERTY_TRIGGER_SETUP){
				
				this.stop_clients();
				this.clearClients();
				
				if(this.MPEGDASHMonitor!=null)
					this.MPEGDASHMonitor.quit();
				
				this.CURRENT_STATUS = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
				this.CURRENT_TRIGGER = ServerManager.LOADTEST_PROPERTY_TRIGGER_STOPPED;
			}
			
			
		}
	}

	/**
	 * Copies the "mpegdash" client configuration into the manager's fields, then registers that
	 * many clients. The fields have to be set before the loop, because RegisterClient copies them
	 * into each new connection. If the lookup fails, or the count is 0 or less, nothing is
	 * registered and SizeToReserve keeps the value it was given.
	 */
	public void setup_clients()
	{
		int x;
		ClientTestConfiguration clientConfiguration = null;
		try{
			clientConfiguration = ServerManager.returnConfigurationControl().returnClientInformation("mpegdash");
		}catch(Exception e){
			clientConfiguration = null;
		}
		if(clientConfiguration!=null){
			this.SizeToReserve = Integer.valueOf(clientConfiguration.getClientNumber());
			if(this.SizeToReserve>0){
				// setMaxStreams applies the 2000 cap only while no count is set.
				this.SizeToReserve = 0;
				this.setMaxStreams(Integer.valueOf(clientConfiguration.getClientNumber()));
				this.setIPAddress(clientConfiguration.getHostIP());
				this.setPort(Integer.valueOf(clientConfiguration.getPort()));
				this.setConnectionStr(clientConfiguration.getConnectStr());
				this.setContentStr(clientConfiguration.getStreamName());
				this.setStrategyType(clientConfiguration.getStrategyType());
				// The strategy is compared without regard to case, so each timing field is read
				// only for the mode that uses it. Any other mode keeps the values left from
				// earlier runs or the defaults.
				if(clientConfiguration.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect")){
					this.setDisconnectTime(Long.valueOf(clientConfiguration.getStrategyConnectHoldTime()));
					this.setReconnectTime(Long.valueOf(clientConfiguration.getStrategyConnectWaitTime()));
					this.setRandomTime(Integer.valueOf(clientConfiguration.getStrategyConnectRandomTime()));
				}
				if(clientConfiguration.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch")){
					this.setBitrateSwitchTime(Long.valueOf(clientConfiguration.getStrategySwitchDelay()));
					this.setBitrateSwitchType(clientConfiguration.getStrategySwitchCycle());
				}
				if(clientConfiguration.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch")){
					this.setDisconnectTime(Long.valueOf(clientConfiguration.getStrategyConnectHoldTime()));
					this.setReconnectTime(Long.valueOf(clientConfiguration.getStrategyConnectWaitTime()));
					this.setRandomTime(Integer.valueOf(clientConfiguration.getStrategyConnectRandomTime()));
					this.setBitrateSwitchTime(Integer.valueOf(clientConfiguration.getStrategySwitchDelay()));
					this.setBitrateSwitchType(clientConfiguration.getStrategySwitchCycle());
				}
				// Just after clearClients the free stack is empty, so each call takes a new slot;
				// with a count of 3, slots 0, 1 and 2 are filled in order.
				for(x=0;x<this.SizeToReserve;x++)
				{
					MPEGDASHClientConnection connection = returnClient(this.RegisterClient());
					if (debug) {
						log.LogMessage("MPEGDASH:Client:ClientID-" + connection.returnInstanceId() + ":RemoteID-0:StreamName-" + this.getContentStr() +  ":Status-Starting connection");
					}
				}
			}
		}
	}
	
	/**
	 * Hands the delegate the live Clients array and the count, so any changes it makes apply to
	 * the connections that start_clients then starts.
	 */
	public void modify_clients()
	{
		if(this.MPEGDASHDelegate!=null)
			this.MPEGDASHDelegate.modify(this.SizeToReserve,this.Clients);
	}

	/**
	 * Starts the connection threads in slot order, pausing gapping ms after each; 10 clients at
	 * the default 350 ms take about 3.5 s. doWait holds this object's lock, so the synchronized
	 * methods here block during each pause.
	 */
	public void start_clients()
	{
		int x;
		MPEGDASHClientConnection temp;
		for(x=0;x<this.SizeToReserve;x++)
		{
			temp = returnClient(x);
			if(temp!=null){
				temp.start();
				temp.ConnectionStart(true);
			}
			doWait(this.gapping);
		}

	}

	/**
	 * For each slot below SizeToReserve, sets the stop flags before quit and then frees the slot.
	 * With no count set the loop does nothing, so the arrays are not touched while they are still
	 * null.
	 */
	public void stop_clients()
	{
		int x;
		MPEGDASHClientConnection temp;
		for(x=0;x<this.SizeToReserve;x++)
		{
			temp = returnClient(x);
			if(temp!=null){
				temp.setStatus(false);
				temp.setConnectionStop(true);
				temp.setClientStop(true);
				synchronized (this.CurrentActiveClients){ 
					temp.quit();
				}
				this.UnRegisterClient(x);
			}
		}

	}
	
	/**
	 * Resets the slot bookkeeping and allocates fresh arrays for the same count. SizeToReserve
	 * must be 0 before setMaxStreams is called, or that call would return without allocating
	 * anything.
	 */
	public void clearClients()
	{
		
		this.stop_clients();
		int temp = this.SizeToReserve;
		this.SizeToReserve = 0;
		this.CurrentPosition = 0;
		this.PositionOfUnused = 0;
		this.ClientPositions = null;
		this.UnusedPositions = null;
		this.CurrentActiveClients = null;
		this.setMaxStreams(temp);
		
	}	

	/**
	 * Adds up the statistics over the slots that ClientList reports. Each sum has its own try, so
	 * a client that fails one getter still counts toward the others.
	 */
	public HashMap<String, String> returnConnectedClientInformation()
	{
		String[] temp = this.ClientList();
		HashMap<String, String> send = new HashMap<String, String>();
		long TotalConnected = 0;
		long TotalConnectionCount = 0;
		long TotalBytesIn = 0;
		long TotalBytesOut = 0;
		long TotalDataLoss = 0;
		int position = 0;
		int x = 0;
		
		for(x=0;x<temp.length;x++){
			MPEGDASHClientConnection client = null;
			// An empty list arrives as a single "" entry. Parsing it fails, position stays 0, and
			// slot 0 is read; if that slot is null, each sum below is skipped.
			position = 0;
			try{
				position = Integer.valueOf(temp[x]);
			}catch(Exception e){}
			client = this.returnClient(position);
			try{
				TotalConnectionCount = TotalConnectionCount + client.getConnectionCount();
			}catch(Exception e){}
			try{
			if(client.isConnected()){
				TotalConnected = TotalConnected + 1;
			}
			}catch(Exception e){}
			try{
				TotalBytesIn = TotalBytesIn + client.getTransferBytesIn();
			}catch(Exception e){}
			try{
				TotalBytesOut = TotalBytesOut + client.getTransferBytesOut();
			}catch(Exception e){}
			try{
				TotalDataLoss = TotalDataLoss + (long) client.getTransferLoss();
			}catch(Exception e){}
		
		}
		
		send.put("CONNECTED", String.valueOf(TotalConnected));
		send.put("RETRIES", String.valueOf(TotalConnectionCount));
		send.put("INBYTES", String.valueOf(TotalBytesIn));
		send.put("OUTBYTES", String.valueOf(TotalBytesOut));
		send.put("LOSTBYTES", String.valueOf(TotalDataLoss));
		return send;
	}
	
	/**
	 * Does no bounds check, so a position of 2000 or more throws. It returns null only when the
	 * array has not been allocated.
	 */
	public MPEGDASHClientConnection returnClient(int position){
		if(this.Clients!=null)
			return this.Clients[position];
		return null;
	}

	public int getClientsConnectedCount()
	{
		return this.ClientsConnected; // this is only a rough estimate.
	}

	/**
	 * Builds the indices of used slots as a comma string: with ClientPositions {1,0,1} and
	 * CurrentPosition 3, it gives "0,2" and returns ["0","2"]. An empty string splits into one
	 * element, so with no used slots ClientsConnected becomes 1.
	 */
	public synchronized String[] ClientList()
	{
		int x;
		String temp = "";
		if(this.ClientPositions!=null){
			synchronized(ClientPositions){ 
				for(x=0;x<this.CurrentPosition;x++)
				{
					if(this.ClientPositions[x]!=0)
						temp = temp+x+",";
				}
				if(temp.length()>0)
					temp = temp.substring(0,temp.length()-1);
				this.ClientsConnected = temp.split(",").length;
			}
		}
		return temp.split(",");
	}

	/**
	 * Takes the top of the free stack if it has any entries; otherwise it takes the next new slot.
	 * Only a new slot gets a fresh connection, built from the current manager fields, and is
	 * marked 1 in ClientPositions.
	 */
	public synchronized int RegisterClient()
	{
		int x = 0;
		synchronized (this.CurrentActiveClients) { 
			if(this.PositionOfUnused>0)
			{
				// UnusedPositions is read from index 1 upward, so with PositionOfUnused at 2 this
				// returns the slot stored at index 2 and leaves the count at 1.
				x = this.PositionOfUnused;
				x = this.UnusedPositions[x];
				this.PositionOfUnused--;
			}
			else{
				// Once 2000 new slots have been handed out, the next new slot would index past the
				// arrays and throw.
				x = this.CurrentPosition;
				this.CurrentPosition++;
				this.Clients[x] = new MPEGDASHClientConnection(x,debug,log);
				this.Clients[x].setDaemon(true);
				this.Clients[x].setIPAddress(this.ipAddress);
				this.Clients[x].setAppInstance(this.appInstance);
				this.Clients[x].setPort(this.Port);
				this.Clients[x].setConnectionStr(this.connectionStr);
				this.Clients[x].setContentName(this.contentStr);
				this.Clients[x].setStrategyType(this.strategyType);
				this.Clients[x].setDisconnectMinTime((this.disconnectTime*1000));
				this.Clients[x].setDisconnectRandTime(this.randomTime);
				this.Clients[x].setReconnectTime(this.reconnectTime*1000);
				this.Clients[x].setBitrateSwitchTime(this.bitrateswitchTime*1000);
				this.Clients[x].setBitrateSwitchType(this.bitrateswitchType);
				this.ClientPositions[x] = 1;
			}
		}
		return x;
	}

	public synchronized boolean UnRegisterClient(int removeItem)
	{
		synchronized (this.CurrentActiveClients) { 
			// Pushes the slot onto the free stack: freeing slot 5 first stores UnusedPositions[1]
			// = 5 and PositionOfUnused becomes 1. A slot already free is not pushed again, as the
			// stop branch frees every slot twice (stop_clients, then clearClients).
			if(this.ClientPositions[removeItem]==0)
				return false;
			this.PositionOfUnused++;
			this.UnusedPositions[this.PositionOfUnused] = removeItem;
			this.ClientPositions[(removeItem)] = 0;
			this.Clients[removeItem].setUnConnected();
		}
		return true;
	}
	
	/**
	 * Sleeps while holding this object's lock, so other threads that call the synchronized methods
	 * here wait until the sleep ends. Interruptions are swallowed.
	 */
	public void doWait(long milliseconds){
		synchronized (this) {
			try
			{
				Thread.sleep(milliseconds);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Does nothing while a count is set, so a second call cannot replace live arrays. The arrays
	 * always have 2000 slots whatever the count; the free stack has 2001 because its index 0 is
	 * unused. A request for 2500 is logged and cut to 2000.
	 */
	public void setMaxStreams(int number){
		if(this.SizeToReserve>0)
			return;
		this.SizeToReserve = number;
		if(this.SizeToReserve>2000){
			log.LogMessage("Number of MPEGDASH clients too high, resetting to 2000");
			this.SizeToReserve = 2000;
		}
		this.ClientPositions = new int[2000];
		this.UnusedPositions = new int[2001];
		this.CurrentActiveClients = new String[2000];
		this.Clients = new MPEGDASHClientConnection[2000];
	}
	
	public int getMaxStreams(){
		return this.SizeToReserve;
	}
	
	public void setIPAddress(String ip){
		this.ipAddress = ip;
	}
	
	public String getIPAddress(){
		return this.ipAddress;
	}

	public void setPort(int port){
		this.Port = port;
	}
	
	public int getPort(){
		return this.Port;
	}
	
	public void setConnectionStr(String connect){
		this.connectionStr = connect;
	}
	
	public String getConnectionStr(){
		return this.connectionStr;
	}
	
	public void setContentStr(String content){
		this.contentStr = content;
	}
	
	public String getContentStr(){
		return this.contentStr;
	}
	
	public void setGappingDelay(long gapping){
		this.gapping = gapping;
	}
	
	public long getGappingDelay(){
		return this.gapping;
	}
	
	public void setReconnectTime(long reconnectTime){
		this.reconnectTime = reconnectTime;
	}
	
	public long getReconnectTime(){
		return this.reconnectTime;
	}
	
	public void setRandomTime(int useRand){
		this.randomTime = useRand;
	}
	
	public int getRandomTime(){
		return this.randomTime;
	}
	
	public void setDisconnectTime(long disconnectTime){
		this.disconnectTime = disconnectTime;
	}
	
	public long getDisconnectTime(){
		return this.disconnectTime;
	}
	
	public void setBitrateSwitchTime(long bitrateSwitchTime){
		this.bitrateswitchTime = bitrateSwitchTime;
	}
	
	public long getBitrateSwitchTime(){
		return this.bitrateswitchTime;
	}
	
	public void setBitrateSwitchType(String bitrateSwitchType){
		this.bitrateswitchType = bitrateSwitchType;
	}
	
	public String getBitrateSwitchType(){
		return this.bitrateswitchType;
	}
	
	public void setStrategyType(String strategyType){
		this.strategyType = strategyType;
	}
	
	public String getStrategyType(){
		return this.strategyType;
	}

	public void setManagerDelegate(ILoadTestManagerDelegate delegate)
	{
		this.MPEGDASHDelegate = delegate;
	}

	public ILoadTestManagerDelegate getManagerDelegate()
	{
		return this.MPEGDASHDelegate;
	}
	
	public void setDebug(boolean debug){
		this.debug = debug;
	}
	
	public boolean getDebug(){
		return debug;
	}
	
	/**
	 * Waits on the current thread's monitor, which works from run because the current thread is
	 * this manager and run holds its lock. An early wake-up only shortens the next wait: woken at
	 * 500 ms out of 2000, it waits 1500 more. Returns the elapsed milliseconds.
	 */
	public int mySleep(long miliseconds){
		long startTime = System.currentTimeMillis();
		long timeBits = 0;
		
		while(true){
			try {
				Thread.currentThread().wait(miliseconds-timeBits);
			}catch(Exception e){
			
			}
		
			timeBits = System.currentTimeMillis();
			
			if((timeBits-startTime)>=miliseconds)
				break;
			else
				timeBits = (timeBits-startTime);
			
		}
		
		return (int)(timeBits-startTime);
	}

/**
 * Checks each form field and stores a message for each field that fails, under that field's error
 * key; FOUNDERROR is "Yes" if any check fails. The flag and vhost arguments are not read.
 */
public HashMap<String, String> clientConfErrors(IVHost vhost, Map<String, List<String>> formData, boolean flag)
	{

		HashMap<String, String> send = new HashMap<String, String>();
		send.put("FOUNDERROR", "No");
		// The client number must be non-empty and digits only. No upper limit is checked here;
		// setMaxStreams caps the value later.
		if(checkString(formData,"mpegdash-server-number").length()>0){
			if(!checkString(formData,"mpegdash-server-number").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQNUMBER","ClientConfcontcol_two_err:Invalid Client Number");	
				send.put("FOUNDERROR", "Yes");
			}
		}else{
			send.put("MPEGDASHSERVERREQNUMBER","ClientConfcontcol_two_err:Client Number Not Set");	
			send.put("FOUNDERROR", "Yes");
		}
		
		if(checkString(formData,"mpegdash-server-ip").length()>0){
			if(!checkString(formData,"mpegdash-server-ip").matches("^[a-zA-Z0-9-.]+$")){
				send.put("MPEGDASHSERVERREQIP","ClientConfcontcol_two_err:Invalid Host/IP");	
				send.put("FOUNDERROR", "Yes");
			}
		}else{
			send.put("MPEGDASHSERVERREQIP","ClientConfcontcol_two_err:Host/IP Not Set");	
			send.put("FOUNDERROR", "Yes");
		}
		
		// The port is checked even when empty, and an empty value fails with the numeric message.
		// Digits beyond the int range pass the regex and are compared as a double, so too high.
		if(!checkString(formData,"mpegdash-server-port").matches("^[0-9]+$")){
			send.put("MPEGDASHSERVERREQPORT","ClientConfcontcol_two_err:Port - Numeric Value only");	
			send.put("FOUNDERROR", "Yes");
		}else{
			if((Double.valueOf(checkString(formData,"mpegdash-server-port")).doubleValue())<0){
				send.put("MPEGDASHSERVERREQPORT","ClientConfcontcol_two_err:Port - Value too low");	
				send.put("FOUNDERROR", "Yes");
			}
			if((Double.valueOf(checkString(formData,"mpegdash-server-port")).doubleValue())>65535){
				send.put("MPEGDASHSERVERREQPORT","ClientConfcontcol_two_err:Port - Value too high");	
				send.put("FOUNDERROR", "Yes");
			}
		}
		
		// Application names may contain slashes and underscores, so the default "live/_definst_/"
		// passes.
		if(checkString(formData,"mpegdash-server-app").length()>0){
			if(!checkString(formData,"mpegdash-server-app").matches("^[a-zA-Z0-9-/_]+$")){
				send.put("MPEGDASHSERVERREQAPP","ClientConfcontcol_two_err:Invalid Application Name");	
				send.put("FOUNDERROR", "Yes");
			}
		}else{
			send.put("MPEGDASHSERVERREQAPP","ClientConfcontcol_two_err:Application Name Not Set");	
			send.put("FOUNDERROR", "Yes");
		}
		
		// The pattern for allowed stream names comes from ServerManager, so every client type
		// shares one rule.
		if(checkString(formData,"mpegdash-single-stream-name").length()>0){
			if(!checkString(formData,"mpegdash-single-stream-name").matches(ServerManager.returnStreamNameAllowed())){
				send.put("MPEGDASHSERVERREQSINGLESTREAMNAME","ClientConfcontcol_two_err:Invalid Stream Name");	
				send.put("FOUNDERROR", "Yes");
			}
		}else{
			send.put("MPEGDASHSERVERREQSINGLESTREAMNAME","ClientConfcontcol_two_err:Stream Name Not Set");	
			send.put("FOUNDERROR", "Yes");
		}
		
		// Timing fields are checked only for the strategy that uses them. Their pattern needs at
		// least one digit, so an empty field fails there as well.
		if(checkString(formData,"mpegdash-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnect")){
			if(!checkString(formData,"mpegdash-strategy-connect-waittime").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYWAITTIME","ClientConfcontcol_two_err:Invalid Reconnect Time");	
				send.put("FOUNDERROR", "Yes");
			}
			if(!checkString(formData,"mpegdash-strategy-connect-mintime").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCONNECTTIMEMIN","ClientConfcontcol_two_err:Invalid Minimum Connection Time");	
				send.put("FOUNDERROR", "Yes");
			}
			if(!checkString(formData,"mpegdash-strategy-connect-rand").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCONNECTTIMERAND","ClientConfcontcol_two_err:Invalid Additional Connection Time");	
				send.put("FOUNDERROR", "Yes");
			}
		}
		
		if(checkString(formData,"mpegdash-strategy-mode").equalsIgnoreCase("strategy-mode-connectholdbitrateswitch")){
			if(!checkString(formData,"mpegdash-strategy-cswitch-delay").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCSWITCHDELAY","ClientConfcontcol_two_err:Invalid Bitrate Switch Time");	
				send.put("FOUNDERROR", "Yes");
			}
		}
		
		if(checkString(formData,"mpegdash-strategy-mode").equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch")){
			if(!checkString(formData,"mpegdash-strategy-cdconnect-waittime").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCDWAITTIME","ClientConfcontcol_two_err:Invalid Reconnect Time");	
				send.put("FOUNDERROR", "Yes");
			}
			if(!checkString(formData,"mpegdash-strategy-cdconnect-mintime").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCDCONNECTTIMEMIN","ClientConfcontcol_two_err:Invalid Minimum Connection Time");	
				send.put("FOUNDERROR", "Yes");
			}
			if(!checkString(formData,"mpegdash-strategy-cdconnect-rand").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCDCONNECTTIMERAND","ClientConfcontcol_two_err:Invalid Additional Connection Time");	
				send.put("FOUNDERROR", "Yes");
			}
			if(!checkString(formData,"mpegdash-strategy-cdswitch-delay").matches("^[0-9]+$")){
				send.put("MPEGDASHSERVERREQSTRATEGYCDSWITCHDELAY","ClientConfcontcol_two_err:Invalid Bitrate Switch Time");	
				send.put("FOUNDERROR", "Yes");
			}
		}
		
		// In debug mode, logs every entry, including FOUNDERROR.
		if(debug){
			Set<String> getResults = send.keySet();
			Iterator<String> resultsI = getResults.iterator();
			String eKey;
			while(resultsI.hasNext()){
				eKey = resultsI.next();
				log.LogMessage("Error is '"+eKey+"' value is '"+send.get(eKey)+"'");
			}
		}
		
		return send;
	}

	/**
	 * Lists every error key that clientConfErrors can set, each paired with the form element it
	 * belongs to, split by a colon.
	 */
	public String[] clientConfErrorNames()
	{
		return new String[]{
			"MPEGDASHSERVERREQNUMBER:ClientConfcontcol_two",
			"MPEGDASHSERVERREQIP:ClientConfcontcol_two",
			"MPEGDASHSERVERREQPORT:ClientConfcontcol_two",
			"MPEGDASHSERVERREQAPP:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSINGLESTREAMNAME:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYWAITTIME:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCONNECTTIMEMIN:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCONNECTTIMERAND:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCSWITCHDELAY:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCDWAITTIME:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCDCONNECTTIMEMIN:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCDCONNECTTIMERAND:ClientConfcontcol_two",
			"MPEGDASHSERVERREQSTRATEGYCDSWITCHDELAY:ClientConfcontcol_two",
			};
	
	}

	/**
	 * Each row pairs the strategy value stored in the form with its display label; setup_clients
	 * and clientConfErrors match on the value part.
	 */
	public String[][] ReturnStrategyTypes()
	{
			return new String[][]{ 
							{"strategy-mode-connecthold","Connect and Hold"},
							{"strategy-mode-connectdisconnect","Connect and Disconnect"},
							{"strategy-mode-connectholdbitrateswitch","Connect+Hold and Bitrate Switch"},
							{"strategy-mode-connectdisconnectbitrateswitch","Connect+Disconnect and Bitrate Switch"},
							{"strategy-mode-continuousrandomseek","Continuous Random Seek"},
							{"strategy-mode-continuousfastrandomseek","Continuous Fast Random Seek"},
							};
	}

	/**
	 * Each row gives a key, the form field it fills and that field's default value.
	 */
	public String[][] ReturnDefaultValues()
	{
		return new String[][]{
			{"MPEGDASHSERVERNUMBER","mpegdash-server-number","10"},
			{"MPEGDASHSERVERIP","mpegdash-server-ip","192.168.1.2"},
			{"MPEGDASHSERVERPORT","mpegdash-server-port","1935"},
			{"MPEGDASHSERVERAPP","mpegdash-server-app","live/_definst_/"},
			{"MPEGDASHSERVERSINGLESTREAMNAME","mpegdash-single-stream-name","myStream"},
			{"MPEGDASHSERVERSTRATEGYWAITTIME","mpegdash-strategy-connect-waittime","15"},
			{"MPEGDASHSERVERSTRATEGYCONNECTTIMEMIN","mpegdash-strategy-connect-mintime","60"},
			{"MPEGDASHSERVERSTRATEGYSWITCHDELAY","mpegdash-strategy-switch-delay","600"},
			{"MPEGDASHSERVERSTRATEGYCONNECTTIMERAND","mpegdash-strategy-connect-rand","600"},
			{"MPEGDASHSERVERSTRATEGYCSWITCHDELAY","mpegdash-strategy-cswitch-delay","600"},
			{"MPEGDASHSERVERSTRATEGYCDWAITTIME","mpegdash-strategy-cdconnect-waittime","15"},
			{"MPEGDASHSERVERSTRATEGYCDCONNECTTIMEMIN","mpegdash-strategy-cdconnect-mintime","60"},
			{"MPEGDASHSERVERSTRATEGYCDCONNECTTIMERAND","mpegdash-strategy-cdconnect-rand","600"},
			{"MPEGDASHSERVERSTRATEGYCDSWITCHDELAY","mpegdash-strategy-cdswitch-delay","600"},
		};
	}
	
	public String[][] ReturnSwitchStrategyTypes()
	{
		return new String[][]{
						{"rotate","Rotate Bitrates"},
						{"random","Random Bitrate Selection"}
	};
	}
	
	/**
	 * Writes each field name quoted and indented, with a comma and a newline after each, so
	 * "mpegdash-server-number" becomes three tabs, "mpegdash-server-number", and a newline.
	 */
	public String ReturnFormAttributes()
	{
		String send = "";
		String[] formAttributes = new String[]{"mpegdash-server-number",
										"mpegdash-server-ip",
										"mpegdash-server-port",
										"mpegdash-server-app",
										"mpegdash-single-stream-name",
										"mpegdash-strategy-mode",
										"mpegdash-strategy-connect-waittime",
										"mpegdash-strategy-connect-mintime",
										"mpegdash-strategy-connect-rand",
										"mpegdash-strategy-cswitch-delay",
										"mpegdash-strategy-cswitch-strategy",
										"mpegdash-strategy-cdconnect-waittime",
										"mpegdash-strategy-cdconnect-mintime",
										"mpegdash-strategy-cdconnect-rand",
										"mpegdash-strategy-cdswitch-delay",
										"mpegdash-strategy-cdswitch-strategy"
										};
		int x = 0;
		for(x=0;x<formAttributes.length;x++) 
			send = send + "\t\t\t\""+formAttributes[x]+"\",\n"; 
		return send;
	}
	
	/**
	 * Replaces three placeholders in the page. The strategy mode is inserted as escaped text; the
	 * two switch placeholders become option markup built by Style.FindOption from the rotate and
	 * random list, with the submitted value as the selection.
	 */
	public String MapCustomHTMLParameters(String html, Map<String, List<String>> formData, Style tempStyle)
	{
		if(html.contains("MPEGDASHCSTRATEGYOPTION"))
			html = html.replace("MPEGDASHCSTRATEGYOPTION",escapeHtml(this.checkString(formData, "mpegdash-strategy-mode")));
		if(html.contains("MPEGDASHSWITCHSTRATEGYCMODEOPTION"))
			html = html.replace("MPEGDASHSWITCHSTRATEGYCMODEOPTION",tempStyle.FindOption(this.ReturnSwitchStrategyTypes(),this.checkString(formData, "mpegdash-strategy-cswitch-strategy")));
		if(html.contains("MPEGDASHSWITCHSTRATEGYCDMODEOPTION"))
			html = html.replace("MPEGDASHSWITCHSTRATEGYCDMODEOPTION",tempStyle.FindOption(this.ReturnSwitchStrategyTypes(),this.checkString(formData, "mpegdash-strategy-cdswitch-strategy")));
		return html;
	}

	private static String escapeHtml(String value)
	{
		// Escapes the five characters that matter in text and in quoted attributes: a"b becomes
		// a&quot;b. A null value throws.
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Returns the first submitted value for the field, or "" if the field is missing or its value
	 * is the literal text "null" or "undefined". If the field is present with an empty list,
	 * get(0) throws.
	 */
	public String checkString(Map<String, List<String>> formData, String checkvalue){
		if(formData.containsKey(checkvalue))
		{
			if(!formData.get(checkvalue).get(0).equals("null"))
			{
				if(!formData.get(checkvalue).get(0).equals("undefined"))
				{
					return formData.get(checkvalue).get(0);
				}else{
					return "";
				}
			}else{
				return "";
			}
		}else{
			return "";
		}
	}
}
