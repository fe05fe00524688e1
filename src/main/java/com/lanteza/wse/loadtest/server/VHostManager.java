package com.lanteza.wse.loadtest.server;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wse.loadtest.httpprovider.HTTPLoadTestManager;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.File;
import java.util.List;

/**
 * Runs for each vhost. Only _defaultVHost_ with a port 1935 entry hosts the tool, and any other
 * vhost is shut down.
 */
public class VHostManager implements IVHostNotify{

	private LoadTestLogger log = null;
	private boolean debug = false;
	private String storageLocation = "";
	private String authentication = null;
	
	/**
	 * Create VHostManager 
	 */
	public VHostManager(LoadTestLogger log,String storageLocation,String authentication,boolean debug) {
		this.log = log;
		this.storageLocation = storageLocation;
		this.authentication = authentication;
		this.debug = debug;
	}
	
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction f,
			AMFDataList list) {
		
	}
	
	/**
	 * onVHostCreate 
	 * This methods currently has nothing to do when Virtual Host is created
	 */
	@Override
	public void onVHostCreate(IVHost vhost) {
		
	}

	/**
	 * onVHostInit
	 * This method is called individually for each virtual host.
	 * Load Test Tool only creates Load Test HTTP web app on default vhost.
	 * If another vhost is used the vhost with be shutdown.
	 */
	@Override
	public void onVHostInit(IVHost vhost) {
		boolean setupStatus = false;
		int portFound = 0;
		
		//Create required sub-folders required for operation
		if(createRequiredDirectory(storageLocation+"/loadtest"))
			createRequiredDirectory(storageLocation+"/loadtest/content");
		
		//Create application folders required for operation
		setupStatus = createRequiredDirectory(storageLocation+"/conf/loadtest");
		// mkdir creates one level only, so each folder is attempted only after the previous one
		// succeeded.
		if(setupStatus)
			setupStatus = createRequiredDirectory(storageLocation+"/applications/loadtest");
		
		//If the required folders were created, set up _defaultVHost_
		if(setupStatus){
			//If vhost is default all Load Test Tool features act a standard
			if(vhost.getName().equals("_defaultVHost_")){
				vhost.setFileIOPoolSize(128);
				vhost.setIdleCheckFrequency(500);
				vhost.setIdleMinimumWaitTime(100);
				vhost.setNetConnectionIdleFrequency(500);
				//Start Load Test Tool HTTP web authentication if port 1935 is found active
				HostPortList hpl = vhost.getHostPortsList();
				// The loop does not stop at the first match, so every 1935 entry gets its own
				// provider.
				for(int k=0;k<hpl.size();k++){
					HostPort hp = hpl.get(k);
					if (hp.getPort() == 1935) {
						portFound = 1;
						List httpProviders = hp.getHttpProviders();
						IHTTPProvider2 httpProvider2 = new HTTPLoadTestManager();
						httpProvider2.setRequestFilters("loadtestmanager*");
						httpProvider2.setAuthenticationMethod(authentication);
						httpProvider2.canHandle("loadtestmanager*");
						// Index 0 places this provider ahead of the providers already on the port.
						httpProviders.add(0, httpProvider2);
						httpProvider2.init();
					}
				}
				if(portFound == 1){
					//Launch the application that will launch all the important Load Test Tool controlling modules
					vhost.addApplicationListener(new ApplicationManager(log,debug));
					//Check application was created
					IApplication testApp = vhost.getApplication("loadtest");
					if(testApp != null){
						//Get application instance that was created as default 
						IApplicationInstance appInstance = testApp.getAppInstance("_definst_");
						if(appInstance != null){
							//Setting application timeout to 0 forces app to stay up while Wowza running
							appInstance.setStreamType("live");
							appInstance.setApplicationTimeout(0);
							appInstance.setRTSPSessionTimeout(10000);
							appInstance.setMediaCasterValidator(null);
							appInstance.setStreamStorageDir(storageLocation+"/loadtest/content");
						}
						else{
							log.LogMessage("Load testing application instance failed to start, shutting down");
							vhost.shutdown();
						}
					}
					else{
						log.LogMessage("Load testing application failed to start, shutting down");
						vhost.shutdown();
					}
				}
				else{
					log.LogMessage("Default Port of 1935 not found in VHost configuration, shutting down");
					vhost.shutdown();
				}
			}
			else{
				//Only _defaultVHost_ works with the Load Test Tool
				log.LogMessage("Not default VHost shutting down Vhost");
				vhost.shutdown();
			}
		}
		else{
			//Setup of the required folders failed
			if(debug)
				log.LogMessage("Failed to launch load test tool, application failed to be created");
			// Removes the application and conf folders with all their contents. The loadtest and
			// content folders under the storage location are left in place.
			deleteAllRequiredDirectories();
		}
	}
	
	/**
	 * onVHostShutdownComplete
	 * These removed all the added required sub/folders required for operation
	 */
	@Override
	public void onVHostShutdownComplete(IVHost vhost) {
		// Only _defaultVHost_ runs the tool from these folders; the other vhosts shut down in
		// onVHostInit leave them in place.
		if(vhost.getName().equals("_defaultVHost_"))
			deleteAllRequiredDirectories();
	}

	/*
	 * onVHostShutdownStart (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHostNotify#onVHostShutdownStart(com.lanteza.wms.vhost.IVHost)
	 */
	@Override
	public void onVHostShutdownStart(IVHost vhost) {
		
	}
	
	/**
	 * deleteAllRequiredDirectories
	 * This removes the loadtest application and configuration folders from disk.
	 * All folders from here down will be destroyed!! 
	 */
	public void deleteAllRequiredDirectories(){
			deleteRequiredDirectory(storageLocation+"/applications/loadtest");
			deleteRequiredDirectory(storageLocation+"/conf/loadtest");
	}
	
	/**
	 * deleteRequiredDirectory
	 * This method uses the WSE FileUtils, to delete folder
	 */
	public boolean deleteRequiredDirectory(String subFolder) {
		File check = new File(subFolder);
		return FileUtils.deleteDirectory(check);
	}
	
	/**
	 * createRequiredDirectory
	 * This method accepts a string that represents a sub-folder to be create
	 * Returns True if created or exists, false otherwise
	 */
	public boolean createRequiredDirectory(String subFolder) {
		boolean found = false;
		//Create instance of a location on disk 
		File check = new File(subFolder);
		// exists() is also true for a plain file, and that counts as success.
		if(!check.exists())
			found = check.mkdir();
		else
			found = true;
		return found;
	}
}
