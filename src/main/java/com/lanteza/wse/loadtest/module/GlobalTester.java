/*
 * Hooks the load-test tool into application start and stop. On start it checks that ServerManager
 * reports a version, then builds a manager by reflection for each client name ServerManager lists.
 * Each manager gets the app instance, a per-client debug flag and the logger, and is registered
 * under its private name. Testing is started and stopped only by setting each manager's trigger.
 * On stop every manager gets the stop trigger, then quit, and the shared manager map is cleared.
 * The logger field starts null and every path logs through it, so setLogger has to run before
 * onAppStart.
 */
package com.lanteza.wse.loadtest.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.server.Server;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GlobalTester extends ModuleBase
{
	private LoadTestLogger log = null;
	private IApplicationInstance appInstance = null;
	

	public void setLogger(LoadTestLogger myLog)
	{
		this.log = myLog;
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		//Confirm that the Load Test Management System is available
		boolean load = false;

		try
		{
			// A null version or any exception from the lookup leaves load false, so no manager is
			// created.
			if (ServerManager.returnLoadTestVersion() != null)
			{
				load = true;
			}
		}
		catch (Exception e)
		{
			load = false;
		}

		if (load == true)
		{
			this.appInstance = appInstance;
			
			// Create a Load Test Manager
			try
			{
				// If the client list cannot be read, the outer catch logs the failure and the
				// ready message is skipped.
				String[] ClientList = ServerManager.returnClientList();
    			for(int i=0; i<ClientList.length;i++)
    			{    				
        			// Each name has its own try, so a class that fails to load, construct or init
        			// is logged and the loop moves on.
        			try
        			{        				
        				// A list entry of "Cupertino" loads
        				// com.lanteza.wse.loadtest.managers.CupertinoManager.
        				ILoadTestManager loadTestManager = (ILoadTestManager) Class.forName("com.lanteza.wse.loadtest.managers."+ClientList[i]+"Manager").newInstance();
        				//Extract any debug values if provided via server properties
        				boolean hostDebug = false;
        				
        				try
        				{
        					// The property name is the prefix plus the client name plus "_debug".
        					// A missing or unreadable property gives false.
        					String ClientDebugCheck = ServerManager.propertyPrefix+ClientList[i]+"_debug";
        	    			hostDebug = debugPropertyCheck(ClientDebugCheck, false);
        				}
        				catch (Exception e)
        				{
        					//Unable to checkProperty
        				}
        				
        				loadTestManager.init(this.appInstance, hostDebug, log);
        				// Registering after init means a manager whose init throws never enters
        				// the map.
        				ServerManager.addManager(loadTestManager.getPrivateManagerName(), loadTestManager);
        			}
        			catch (Exception e)
        			{
        				String Message = "Manager "+ClientList[i]+" failed to initialize - Reason "+e.toString();
        				log.LogMessage(Message);
        			}
    			}	

				String Message = "Load Tester Ready - Version "+ServerManager.returnLoadTestVersion();
				log.LogMessage(Message);
			}
			catch (Exception e)
			{
				String Message = "Failed to initialise correctly, some tests may fail '"+e.toString()+"'";
				log.LogMessage(Message);
			}
		}
		else
		{
			String Message = "Load Test Management System not available, not starting Load Test Tool";
			log.LogMessage(Message);			
		}
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		String Message = "Load Tester Stopped";
		log.LogMessage(Message);
		// Stop triggers are set on all managers before any of them is told to quit.
		stopAllTesting();

		//Quit Any Currently Running Managers
		HashMap<String, ILoadTestManager> TestMapping = ServerManager.getManagerMap();			
		Set<String> managerNames = TestMapping.keySet();
		Iterator<String> listKeys = managerNames.iterator();
		while (listKeys.hasNext())
		{
			String managerName = listKeys.next();
			ILoadTestManager Manager = TestMapping.get(managerName);
			Manager.quit();
		}	

		//Clear Manager List
		ServerManager.clearManagers();
	}

	/**
	 * Looks the manager up by the private name used at registration.
	 */
	public ILoadTestManager getManager(String managerName)
	{
		return ServerManager.getManager(managerName);
	}	
	
	public void stopAllTesting()
	{
		HashMap<String, ILoadTestManager> managerList = ServerManager.getManagerMap();
		Set<String> managerNames = managerList.keySet();
		Iterator<String> listKeys = managerNames.iterator();
		while (listKeys.hasNext())
		{
			String managerName = listKeys.next();
			stopTesting(managerName);
		}
	}	
	
	public void startAllTesting()
	{
		HashMap<String, ILoadTestManager> managerList = ServerManager.getManagerMap();
		Set<String> managerNames = managerList.keySet();
		Iterator<String> listKeys = managerNames.iterator();
		while (listKeys.hasNext())
		{
			String managerName = listKeys.next();
			startTesting(managerName);
		}
	}	
	
	public void stopTesting(String managerName)
	{
		// A name with no registered manager is ignored.
		if(ServerManager.getManager(managerName) != null)
		{	
			ServerManager.getManager(managerName).setCurrentTrigger(ServerManager.LOADTEST_PROPERTY_TRIGGER_STOP);
		}
	}
	
	public void startTesting(String managerName)
	{
		if(ServerManager.getManager(managerName) != null)
		{	
			ServerManager.getManager(managerName).setCurrentTrigger(ServerManager.LOADTEST_PROPERTY_TRIGGER_START);
		}
	}
	
	/**
	 * Any exception while reading server properties yields the supplied default, so the method
	 * always returns a value.
	 */
	private boolean debugPropertyCheck(String propertyCheck, boolean propertyDefaultValue)	
	{
		boolean debugPropertyValue = false;
		
		try 
		{
			debugPropertyValue = Server.getInstance().getProperties().getPropertyBoolean(propertyCheck, propertyDefaultValue); 
		} 
		catch (Exception e) 
		{
			debugPropertyValue = propertyDefaultValue;
		}
		return debugPropertyValue;
	}
}
