package com.lanteza.wse.loadtest.server;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wse.loadtest.ReleaseInfo;
import com.lanteza.wse.loadtest.configuration.ConfigurationControl;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.module.GlobalTester;

import java.util.HashMap;

/**
 * Server listener that fills the static settings below in onServerConfigLoaded. Until that runs,
 * the getters return null, 0 or the initial defaults.
 */
public class ServerManager implements IServerNotify2 {
	
	private static LoadTestLogger log = null;
	private static Style styleHandler = null;
	private static ConfigurationControl configurationControl = null;
	/**
	 * Overwritten in onServerConfigLoaded with the property value, which defaults to false.
	 */
	private static boolean debug = true;
	private static String authentication = "admin-digest";
	private static String storageLocation = "";
	
	private static int maxClientCount = 0;
	private static GlobalTester LoadTestModule = null;
	private static String clientInitialList = "RTMP";
	/**
	 * Stays empty until initializeClientList runs.
	 */
	private static String clientTypes[] = {};
	/**
	 * getManagerMap hands out this map itself, so changes made by callers affect every lookup.
	 */
	private static HashMap<String, ILoadTestManager> ManagerMap = new HashMap<String, ILoadTestManager>();
	
	/**
	 * Trigger states are plain ints from 0 to 5.
	 */
	public static int LOADTEST_PROPERTY_TRIGGER_STOPPED = 0;
	public static int LOADTEST_PROPERTY_TRIGGER_SETUP = 1;
	public static int LOADTEST_PROPERTY_TRIGGER_START = 2;
	public static int LOADTEST_PROPERTY_TRIGGER_STOP = 3;
	public static int LOADTEST_PROPERTY_TRIGGER_READY = 4;
	public static int LOADTEST_PROPERTY_TRIGGER_RUNNING = 5;
	
	public static String LOADTEST_CONFIGURATION_FILES_PREFIX = "/com/lanteza/wse/loadtest/http/helpers/files";
	public static String LOADTEST_CONFIGURATION_PAGES_PREFIX = LOADTEST_CONFIGURATION_FILES_PREFIX+"/pages";
	public static String LOADTEST_CONFIGURATION_PAGES_JS = LOADTEST_CONFIGURATION_FILES_PREFIX+"/js";
	public static String LOADTEST_CONFIGURATION_PAGES_IMAGES = LOADTEST_CONFIGURATION_FILES_PREFIX+"/images";
	public static String LOADTEST_CONFIGURATION_PAGES_CSS = LOADTEST_CONFIGURATION_FILES_PREFIX+"/css";
	
	/**
	 * The whole name must match, and "+" makes an empty name fail. Can be replaced through the
	 * loadTest_streamNamesMatch property.
	 */
	public static String LOADTEST_STREAMNAME_MATCH = "^[a-zA-Z0-9-.%_,]+$";
	
	public static String propertyPrefix = "loadTest_";
	private static String property_clientTypeAllowed = propertyPrefix+"clientTypeActive";
	private static String property_loadTestDebug = propertyPrefix+"debug";
	private static String property_managerAuthentication = propertyPrefix+"authentication";
	private static String property_loadTestStreamNamesMatch = propertyPrefix+"streamNamesMatch";
	private static String property_loadTestForceCoreCount = propertyPrefix+"forceCoreCount";
	
	//Load Test Tool specific setting
	private static String loadTestStreamNamesMatch = LOADTEST_STREAMNAME_MATCH;
	private String loadTestClientNames= clientInitialList;
	private String loadTestManagerAuthentication = authentication;
	/**
	 * Stays 1 unless onServerConfigLoaded replaces it.
	 */
	private int coreCount = 1;
	
	/**
	 * returnStreamNameAllowed
	 * This method is used by individual client types to define that stream names are allowed/required
	 * This allows for the change of match expression if required for a client in a custom build
	 */
	public static String returnStreamNameAllowed() {
		return loadTestStreamNamesMatch;
	}
	
	/**
	 * returnClientList
	 * This method returns all the allowed client types as a string array
	 */
	public static String[] returnClientList() {
		return clientTypes;
	}
	
	/**
	 * setInitialClientList 
	 * This method allows Wowza to change what clients are loaded when the module is starting
	 */
	public static void setInitialClientList(String clients){
		clientInitialList = clients;
	}
	
	/**
	 * initializeClientList 
	 * This method allows Wowza to change what clients are loaded when the module is starting if changed once module starts
	 */
	public void initializeClientList(){
		// The split does not trim: "RTMP, HLS" yields "RTMP" and " HLS". An empty list yields one
		// empty entry.
		clientTypes =  clientInitialList.split(",");
	}
	
	/**
	 * addManager 
	 * This method adds clients managers to the ManagerMap HashMap if the client types is included in the client load list
	 * If running this module in a custom build add Wowza client into the map keyed with the name of the client type
	 */
	public static void addManager(String name, ILoadTestManager manager){
		ManagerMap.put(name, manager);
	}
	
	/**
	 * getManager 
	 * This method checks to see if clients manager is present in the ManagerMap HashMap and if so returns it
	 * If running this module in a custom build DO NOT CHANGE
	 */
	public static ILoadTestManager getManager(String name){
		// Returns null when no manager is registered under the name.
		ILoadTestManager tempManager = null;
		if(ManagerMap.containsKey(name)) {
			tempManager = ManagerMap.get(name);
		}
		return tempManager;
	}
	
	/**
	 * getManagerMap 
	 * This method returns the clients MangerMap HashMap
	 * If running this module in a custom build DO NOT CHANGE
	 */
	public static HashMap<String, ILoadTestManager> getManagerMap() {
		return ManagerMap;
	}
	
	/**
	 * clearManagers 
	 * This method clears all the clients from the ManagerMap HashMap
	 * If running this module in a custom build DO NOT CHANGE
	 */
	public static void clearManagers() {
		ManagerMap.clear();
	}
	
	/**
	 * returnmaxClientCount
	 * This methods returns the number of clients per web request from the ServerManager
	 * The count is the core count multiplied by 60
	 */
	public static int returnmaxClientCount() {
		// Returns 0 until onServerConfigLoaded runs.
		return maxClientCount;
	}
	
	/**
	 * returnLoadTestVersion
	 * This method simply returns the version of the Load Test Tool
	 */
	public static String returnLoadTestVersion(){
		return ReleaseInfo.getVersion();
	}
	
	/**
	 * returnLoadTest 
	 * This method returns the instance of the GlobalTester module
	 */
	public static GlobalTester returnLoadTest() {
		return LoadTestModule;
	}
	
	/**
	 * updateLoadTestModule
	 * This method updates the instance of the GlobalTester module
	 */
	public static void updateLoadTestModule(GlobalTester current) {
		LoadTestModule = current;
	}
	
	/**
	 * returnLogger
	 * This method returns the instance of the GlobalTester module's logger
	 */
	public static LoadTestLogger returnLogger(){
		return log;
	}
	
	
	/**
	 * returnStyle 
	 * This method returns the instance of the GlobalTester module's HTTP Styling Model
	 */
	public static  Style returnStyle() {
		return styleHandler;
	}
	
	
	/**
	 * returnStorageLocation
	 * This simply return the current Wowza location on disk
	 */
	public static String returnStorageLocation(){
		return storageLocation;
	}
	
	/**
	 * returnConfigurationControl
	 * This methods returns the ConfigurationControl instance of Load Test Tool
	 * This modules handles all reads/saves of configuration files to disk on the server
	 */
	public static ConfigurationControl returnConfigurationControl() {
		return configurationControl;
	}
	
	/**
	 * onServerConfigLoaded
	 * This method handles launcing Load Test Manager module
	 * This will launch all the required features of Load Test Manger module
	 */
	@Override
	public void onServerConfigLoaded(IServer server) {
		// Debug is read first because Style and VHostManager below are built with it.
		debug = debugPropertyCheck(property_loadTestDebug,false);
		storageLocation = Bootstrap.getServerHome(2);
		log = new LoadTestLogger(storageLocation,WMSLoggerFactory.getLogger(null));
		styleHandler = new Style(debug,server,log);
		// Configuration files live in a loadtest subfolder of the server home.
		configurationControl = new ConfigurationControl(storageLocation+"/loadtest/",log);
		//Load Test Tool specific settings
		loadTestClientNames = server.getProperties().getPropertyStr(property_clientTypeAllowed, loadTestClientNames);
		loadTestStreamNamesMatch = server.getProperties().getPropertyStr(property_loadTestStreamNamesMatch, loadTestStreamNamesMatch);
		// The list must be stored before it is split into clientTypes.
		setInitialClientList(loadTestClientNames);
		initializeClientList();
		server.setInitiateWOWZConnections(false);
		server.setRestServerEnabled(false);
		coreCount = Runtime.getRuntime().availableProcessors();
		try{
			// Only a positive forced count replaces the detected processor count. Zero or negative
			// keeps the detected count, and any exception falls back to 1.
			if(server.getProperties().getPropertyInt(property_loadTestForceCoreCount,0) > 0)
				coreCount = server.getProperties().getPropertyInt(property_loadTestForceCoreCount,1);
		}
		catch(Exception e){
			coreCount=1;
		}
		try{
			loadTestManagerAuthentication = server.getProperties().getPropertyStr(property_managerAuthentication, loadTestManagerAuthentication);
		}
		catch(Exception e){
			loadTestManagerAuthentication = authentication;
		}
		// Pools and the client limit scale with cores. For example, 4 cores give 240 handlers, 160
		// transport threads and maxClientCount 240.
		server.setCoreHandlerPoolSize(60*coreCount);
		server.setCoreTransportPoolSize(40*coreCount);
		maxClientCount = 60*coreCount;
		// Registered last so the vhost listener receives the final log, authentication and debug
		// values.
		VHostSingleton.addVHostListener(new VHostManager(log,storageLocation,loadTestManagerAuthentication,debug));
	}
	
	/*
	 * onServerCreate (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerCreate(com.lanteza.wms.server.IServer)
	 */
	@Override
	public void onServerCreate(IServer server) {
	}

	/**
	 * onServerInit
	 * This simply reports the Load Test Tool version and core count to log
	 */
	@Override
	public void onServerInit(IServer server) {
		// Relies on onServerConfigLoaded having already created log.
		log.LogMessage("Wowza Streaming Engine Load Test Tool: Version "+ReleaseInfo.getVersion()+" Build: "+ReleaseInfo.getBuildNumber());
		log.LogMessage("Wowza Streaming Engine Load Test Tool: Core count "+coreCount);
		log.LogMessage("Load Test Tool Configured to run. This should only be used to generate load to a remote server!");
	}

	/*
	 * onServerShutdownStart (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerShutdownStart(com.lanteza.wms.server.IServer)
	 */
	@Override
	public void onServerShutdownStart(IServer server) {
	}

	/*
	 * onServerShutdownComplete (non-Javadoc)
	 * @see com.lanteza.wms.server.IServerNotify#onServerShutdownComplete(com.lanteza.wms.server.IServer)
	 */
	@Override
	public void onServerShutdownComplete(IServer server) {
	}
	
	/**
	 * debugPropertyCheck
	 * This method checks to see if the item is present in configuration and if so returns value if not the default value based on parameter
	 */
	private boolean debugPropertyCheck(String item,boolean defaultValue){
		boolean found = defaultValue;
		try{
			// Any exception, including a missing server instance, yields defaultValue.
			found = Server.getInstance().getProperties().getPropertyBoolean(item, defaultValue);
		}
		catch(Exception e){
			found = defaultValue;
		}
		return found;
	}
}
