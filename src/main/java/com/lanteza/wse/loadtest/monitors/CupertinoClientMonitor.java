package com.lanteza.wse.loadtest.monitors;

import com.lanteza.wse.loadtest.cupertino.CupertinoClientConnection;
import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.managers.CupertinoManager;

import java.util.Random;

/**
 * Daemon thread that, every sleepTime ms, walks the manager's clients, applies each client's
 * strategy and logs a summary every 11th pass.
 */
public class CupertinoClientMonitor extends Thread implements ILoadTestMonitor
{
	//Definitions for the Monitor Load Testing
	private boolean running = true;
    private boolean quit = false;
    private int sleepTime = 2000;
	private LoadTestLogger log = null;	
	private CupertinoManager cManager = null;
	private String[] currentStreams = null;
	private CupertinoClientConnection cupertinoConnection = null;
	private boolean debug = false;
	private Random chooseRand = null;
	private int displayCount = 0;

	public CupertinoClientMonitor(CupertinoManager cManager, boolean debug, LoadTestLogger log) 
    {
		this.cManager = cManager;
		this.debug = debug;
        this.log = log;
        this.chooseRand = new Random();
		// This must come before start; as a daemon the thread does not keep the JVM alive. The
		// thread starts as soon as it is constructed.
		this.setDaemon(true);
		this.start();

    }
	
	public void setDebug(boolean debug)
	{
		this.debug=debug;
	}

	public boolean getDebug()
	{
		return this.debug;
	}
	
    public synchronized boolean running()
    {
        return this.running;
    }

    public synchronized void quit()
	{
    		String message = "Cupertino:Monitor:Stopping";
    		this.log.LogMessage(message);
    		
        this.quit = true;
        // This wakes the wait in mySleep, but run returns only after the current mySleep ends and
        // the quit flag is checked.
        this.notify();
    }
    
	public synchronized void setSleepTime(int sleepTime)
	{	
		this.sleepTime = sleepTime;
	}

    public void run() {
    		
    		String message = "Cupertino:Monitor:Starting";
		this.log.LogMessage(message);
		
    		while(true) {
		      synchronized(this) {
		        try {
		            mySleep(this.sleepTime);
		        }
		        catch ( Exception e ) {
		        		this.log.LogMessage("MPEGDASH Client Monitor WorkerClass.run: wait: "+e.toString());
		        }
		      }
		
		      synchronized(this) {
		        if(quit) {
		          return;
		        }
		      }
		      int connectChecks = 0;
		      long totalConnectAttempts = 0;
		      double downloadedLost = 0;
		      this.currentStreams = cManager.ClientList();
		      
		      for(int i = 0; i < this.currentStreams.length; i++)
		      {
		    	  int clientId = 0;
	    		  try
	    		  {
	    			  // An id that fails to parse stays 0, so client 0 is looked up instead.
	    			  clientId = Integer.valueOf(this.currentStreams[i]);   
	    		  }
	    		  catch (Exception e)
	    		  {
	    		  }
		    	  
	    		  this.cupertinoConnection = null;
	    		  try
	    		  {
	    			  this.cupertinoConnection = cManager.returnClient(clientId);   
	    		  }
	    		  catch (Exception e)
	    		  {
	    		  }
	    		  if(this.cupertinoConnection != null)
	    		  {	
	    			  boolean isConnected = false;
	    			  totalConnectAttempts = totalConnectAttempts+this.cupertinoConnection.getConnectionCount();
	    			  downloadedLost = downloadedLost+this.cupertinoConnection.getTransferLoss();
	    			  try
	    			  {
	    				  isConnected = this.cupertinoConnection.isConnected();  
	    			  }
	    			  catch (Exception e)
	    			  {
	    			  }
	    			  if (isConnected == true)
	    			  {
	    				  connectChecks = connectChecks+1;
	    			  } 
	    			  //Strategy Process
	    			  //Strategy - Connect and Hold Forever
		    		  if (this.cupertinoConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connecthold"))
		    		  {
		    			  //Do Nothing
		    		  }
		    		  //Strategy - Connect for Random Time then Disconnect
		    		  if (this.cupertinoConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect"))
		    		  {
		    			  // Strategy names are matched ignoring case; the times here are
		    			  // milliseconds of the current connection.
		    			  if(this.cupertinoConnection.getConnectedTime()>this.cupertinoConnection.getDisconnectTime())
		    			  {
		    				  // The connection closes first, and only then are the status and
		    				  // start flags raised.
		    				  this.cupertinoConnection.ConnectionClose();
		    				  this.cupertinoConnection.setStatus(true);
		    				  this.cupertinoConnection.setConnectionStart(true);
		    			  }
		    		  }
		    		  //StrategyMode - Connect and Hold plus force bitrate switching every n seconds - bitrate switching may be random and cause dropping 
		    		  if (this.cupertinoConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
		    		  {
		    			  // Skips the first 2000 ms, when the remainder below is always small, so
		    			  // a new connection is not switched at once.
		    			  if(this.cupertinoConnection.getConnectedTime()>2000)
		    			  {	  
		    				  // With the 2000 ms poll this window is hit about once per interval:
		    				  // a switch time of 10000 and 20500 ms connected give 500, so it
		    				  // switches. A switch time of 0 never switches, and the window
		    				  // assumes sleepTime stays 2000.
		    				  if (this.cupertinoConnection.getBitrateSwitchTime() > 0 && this.cupertinoConnection.getConnectedTime() % this.cupertinoConnection.getBitrateSwitchTime() < 2000)
		    				  {
		    					  if (this.cupertinoConnection.getBitrateSwitchType().equals("rotate"))
		    					  {
		    						  // Moves to the index after the current video choice.
		    						  int choice = this.cupertinoConnection.getCurrentVideoChoice();
			    					  choice++;
			    					  this.cupertinoConnection.setCurrentBitrateChoice(choice);
			    					  this.cupertinoConnection.switchContent();
		    					  }
		    					  if (this.cupertinoConnection.getBitrateSwitchType().equals("random") && this.cupertinoConnection.getCurrentVideoBitrates().size() > 0)
		    					  {
		    						  // nextInt needs a positive bound, so a client with no bitrates
		    						  // (no variant parsed) is not switched.
		    						  int choice = this.chooseRand.nextInt((this.cupertinoConnection.getCurrentVideoBitrates()).size());
			    					  this.cupertinoConnection.setCurrentBitrateChoice(choice);
			    					  this.cupertinoConnection.switchContent();
		    					  }
		    				  }
		    			  }
		    		  }
		    		  //StrategyMode - Connect for Random Time then Disconnect plus force bitrate switching every n seconds during connection - bitrate switching may be random and cause dropping 
		    		  if (this.cupertinoConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
		    		  {
			    		  // The same disconnect step as connect-disconnect, then the switch check
			    		  // runs in the same pass.
			    		  if(this.cupertinoConnection.getConnectedTime()>this.cupertinoConnection.getDisconnectTime())
		    			  {
		    				  this.cupertinoConnection.ConnectionClose();
		    				  this.cupertinoConnection.setStatus(true);
		    				  this.cupertinoConnection.setConnectionStart(true);
		    			  }
			    		  if(this.cupertinoConnection.getConnectedTime()>2000)
			    		  {
				    		  if (this.cupertinoConnection.getBitrateSwitchTime() > 0 && this.cupertinoConnection.getConnectedTime() % this.cupertinoConnection.getBitrateSwitchTime() < 2000)
				    		  {	  
				    			  if (this.cupertinoConnection.getBitrateSwitchType().equals("rotate"))
								  {
				    				  int choice = this.cupertinoConnection.getCurrentVideoChoice();
			    					  choice++;
			    					  this.cupertinoConnection.setCurrentBitrateChoice(choice);
			    					  this.cupertinoConnection.switchContent();
								  }
				    			  if (this.cupertinoConnection.getBitrateSwitchType().equals("random") && this.cupertinoConnection.getCurrentVideoBitrates().size() > 0)
		    					  {
									  int choice = this.chooseRand.nextInt((this.cupertinoConnection.getCurrentVideoBitrates()).size());
			    					  this.cupertinoConnection.setCurrentBitrateChoice(choice);
			    					  this.cupertinoConnection.switchContent();
		    					  }
				    		  }
			    		  }
		    		  }
	    		  }
              }//END FOR
		      
		      this.displayCount++;
		      // Logs on every 11th pass, about every 22 s at the default 2000 ms sleep.
		      if (this.displayCount > 10)
		      {
		    	  //Check how many connections are up and how many are in connecting
		    	  message = "Cupertino:Monitor:Running-"+this.currentStreams.length+":Connected-"+connectChecks+":ConnectionAttempts-"+totalConnectAttempts+":LostData-"+(long)downloadedLost+"";
		    	  this.log.LogMessage(message);
		    	  this.displayCount = 0;
		      }
    		}//END WHILE
	}//END RUN

	 /**
	  * The caller must hold the lock on the current thread object, which run does because the
	  * monitor is that thread. Loops until at least time ms have passed; early wake-ups and
	  * interrupts are swallowed.
	  */
	 public int mySleep (final long time)
	 {
		 	int endSleepDelta = 0;
		    
		    // sleep in a loop until entire period of time has elapsed
		    long startTime = System.currentTimeMillis();
	
		    while (true) 
		    {
		    	try
		    	{
		    		// wait releases this thread's own monitor, so quit and setSleepTime can take
		    		// it meanwhile.
		    		Thread.currentThread().wait(time - endSleepDelta);
		    	}
		    	catch (Exception e)
		    	{
		    		
		    	}
		      
		      // check time elapsed
		      long currentTime = System.currentTimeMillis();

		      long totalTimeSlept = currentTime - startTime;

		      // if all sleep time satisfied, we are done
		      if (totalTimeSlept >= time)
		    	  return (int)totalTimeSlept;

		      // the time slept so far, so the next wait is for the rest
		      endSleepDelta = (int)totalTimeSlept;
		    }
		 }

}
