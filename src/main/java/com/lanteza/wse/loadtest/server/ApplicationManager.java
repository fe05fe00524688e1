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
	public ApplicationManager(LoadTestLogger l,boolean d){
		log = l;
		debug = d;
	}
	
	/**
	 * onApplicationCreate 
	 */
	public void onApplicationCreate(IApplication mediaCast) {
		// This is an exact, case-sensitive match. Each matching application gets its own instance
		// listener, which shares this logger and debug flag.
		if(mediaCast.getName().equals("loadtest")){
			mediaCast.addApplicationInstanceListener(new ApplicationInstanceManager(log,debug));
		}
	}

	/**
	 * onApplicationDestroy 
	 */
	public void onApplicationDestroy(IApplication application) {
		
	}
}
