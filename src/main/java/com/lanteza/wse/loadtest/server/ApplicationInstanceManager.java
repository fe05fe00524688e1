package com.lanteza.wse.loadtest.server;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.module.GlobalTester;

public class ApplicationInstanceManager implements IApplicationInstanceNotify{
	
	private LoadTestLogger log = null;
	private boolean debug = false;
	
	/**
	 * Create ApplicationInstanceManager
	 */
	public ApplicationInstanceManager(LoadTestLogger log,boolean debug){
		this.log = log;
		this.debug = debug;
	}
	
	/**
	 * onApplicationInstanceCreate 
	 * This method is responsible for launching the Load Test Tool Module GlobalTester
	 * This is called when the application instance is created
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		// The application name is matched case-insensitively here, but ApplicationManager only
		// attaches this listener on an exact "loadtest" match. Non-default instances of loadtest
		// are skipped without a log line.
		if(appInstance.getApplication().getName().equalsIgnoreCase("loadtest")) {
			//If the instance is the default instance
			if (appInstance.getName().equals("_definst_")) {
				//Create module item to launch the Load Test Tool GlobalTester
				ModuleItem tempModuleItem = new ModuleItem("loadtest", "loadtest");
				tempModuleItem.setBaseClass("com.lanteza.wse.loadtest.module.GlobalTester");
				tempModuleItem.setName("loadtest");
				tempModuleItem.setDescription("Wowza Media Systems Load Test Tool");
				tempModuleItem.setInstance(new GlobalTester());
				appInstance.getModuleList().put("loadtest", tempModuleItem); 
				// The module is read back by the same key, so the put above must come first.
				GlobalTester tempLoadTest = (GlobalTester)appInstance.getModuleInstance("loadtest");
				tempLoadTest.setLogger(log);
				// The logger is set before start, and ServerManager receives the module only after
				// onAppStart has run.
				tempLoadTest.onAppStart(appInstance);//Launch Load Test Manager module!
				ServerManager.updateLoadTestModule(tempLoadTest);
				// These idle worker timings are set on the vhost, so they apply to every
				// application on it.
				IdleWorkersUtil idleWorkers = appInstance.getVHost().getIdleWorkers();
				idleWorkers.setMinimumWaitTime(100);
				idleWorkers.setPollFreq(750);
			}
		}
		else{
			if(debug) log.LogMessage("Application instance '"+appInstance.getName()+"' for application '"+appInstance.getApplication().getName()+"' will not have loadtester added");
		}
	}
	
	/**
	 * onApplicationInstanceDestroy 
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance) {
		
	}
}
