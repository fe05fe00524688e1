/*
 * Registers an ApplicationInstanceManager on the "loadtest" application when it is created,
 * handing on the logger and debug flag so that listener can attach the load test module to the
 * default instance.
 */
package com.lanteza.wse.loadtest.server;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

public class ApplicationManager implements IApplicationNotify{

	private LoadTestLogger log = null;
	private boolean debug = false;
	
	/**
	 * Create ApplicationManager
	 */
	public ApplicationManager(LoadTestLogger log,boolean debug){
		this.log = log;
		this.debug = debug;
	}
	
	/**
	 * onApplicationCreate 
	 */
	public void onApplicationCreate(IApplication application) {
		// Exact, case-sensitive match, while ApplicationInstanceManager compares
		// case-insensitively.
		if(application.getName().equals("loadtest")){
			application.addApplicationInstanceListener(new ApplicationInstanceManager(log,debug));
		}
	}

	/**
	 * onApplicationDestroy 
	 */
	public void onApplicationDestroy(IApplication application) {
		
	}
}
