package com.lanteza.wse.loadtest.monitors;

import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.managers.MPEGDASHManager;
import com.lanteza.wse.loadtest.mpegdash.MPEGDASHClientConnection;

import java.util.Random;

/**
 * Daemon thread that, every sleepTime ms, walks the MPEGDASH manager's clients, applies each
 * client's strategy and logs a summary every 11th pass.
 */
public class MPEGDASHClientMonitor extends Thread implements ILoadTestMonitor
{
	//Definitions for the Monitor Load Testing
	private boolean running = true;
    private boolean quit = false;
    private int sleepTime = 2000;
	private LoadTestLogger log = null;
	private boolean debug = false;
	private Random chooseRand = null;
	private int displayCount = 0;	
    
    //MPEGDASH Specific 
    private MPEGDASHManager mpegdashManager = null;
    private MPEGDASHClientConnection mpegdashConnection = null;
    private String[] currentStreams = null;

    public MPEGDASHClientMonitor(MPEGDASHManager mpegdashManager, boolean debug, LoadTestLogger log) {
        this.mpegdashManager = mpegdashManager;
		this.debug = debug;
        this.log = log;
        // Daemon status must be set before start, so the thread does not keep the JVM alive. The
        // thread starts as soon as it is constructed.
        this.setDaemon(true);
        this.chooseRand = new Random();
		this.setDaemon(true);
		this.start();
    }
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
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
    		String message = "MPEGDASH:Monitor:Stopping";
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
		
		String message = "MPEGDASH:Monitor:Starting";
		this.log.LogMessage(message);
		
		while(true) 
		{
	      synchronized(this) {
	        try {
	          mySleep(this.sleepTime);
	        }
	        catch (Exception e) {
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
	      this.currentStreams = mpegdashManager.ClientList();
	      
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
	    	  
	    	  this.mpegdashConnection = null;
    		  try
    		  {
    			  this.mpegdashConnection = mpegdashManager.returnClient(clientId);   
    		  }
    		  catch (Exception e)
    		  {
    		  }
    		  if(this.mpegdashConnection != null)
    		  {	
    			  boolean isConnected = false;
    			  totalConnectAttempts = totalConnectAttempts+this.mpegdashConnection.getConnectionCount();
    			  // The fractions add up here; the log line shows the whole part of the sum.
    			  downloadedLost = downloadedLost+this.mpegdashConnection.getTransferLoss();
    			  try
    			  {
    				  isConnected = this.mpegdashConnection.isConnected();  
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
	    		  if (this.mpegdashConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connecthold"))
	    		  {
	    			  //Do Nothing
	    		  }
	    		  //Strategy - Connect for Random Time then Disconnect
	    		  if (this.mpegdashConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect"))
	    		  {
	    			  // Strategy names are matched ignoring case; the times here are milliseconds
	    			  // of the current connection.
	    			  if(this.mpegdashConnection.getConnectedTime()>this.mpegdashConnection.getDisconnectTime())
	    			  {
	    				  // The connection closes first, and only then are the status and start
	    				  // flags raised.
	    				  this.mpegdashConnection.ConnectionClose();
	    				  this.mpegdashConnection.setStatus(true);
	    				  this.mpegdashConnection.setConnectionStart(true);
	    			  }
	    		  }
	    		  //StrategyMode - Connect and Hold plus force bitrate switching every n seconds - bitrate switching may be random and cause dropping 
	    		  if (this.mpegdashConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
	    		  {
	    			  // Skips the first 2000 ms, when the remainder below is always small, so a
	    			  // new connection is not switched at once.
	    			  if(this.mpegdashConnection.getConnectedTime()>2000)
	    			  {	  
	    				  // With the 2000 ms poll this window is hit about once per interval: a
	    				  // switch time of 10000 and 20500 ms connected give 500, so it switches.
	    				  // A switch time of 0 never switches, and the window assumes sleepTime
	    				  // stays 2000.
	    				  if (this.mpegdashConnection.getBitrateSwitchTime() > 0 && this.mpegdashConnection.getConnectedTime() % this.mpegdashConnection.getBitrateSwitchTime() < 2000)
	    				  {
	    					  if (this.mpegdashConnection.getBitrateSwitchType().equals("rotate"))
	    					  {
	    						  // Moves to the index after the current video choice.
	    						  int choice = this.mpegdashConnection.getCurrentVideoChoice();
		    					  choice++;
		    					  this.mpegdashConnection.setCurrentBitrateChoice(choice);
		    					  this.mpegdashConnection.switchContent();
	    					  }
	    					  if (this.mpegdashConnection.getBitrateSwitchType().equals("random"))
	    					  {
	    						  // nextInt needs a positive bound: a client with no video bitrates,
	    						  // such as one whose manifest failed, gets choice 0.
	    						  int choice = this.chooseRand.nextInt(Math.max(1, (this.mpegdashConnection.getCurrentVideoBitrates()).size()));
		    					  this.mpegdashConnection.setCurrentBitrateChoice(choice);
		    					  this.mpegdashConnection.switchContent();
	    					  }
	    				  }
	    			  }
	    		  }
	    		  //StrategyMode - Connect for Random Time then Disconnect plus force bitrate switching every n seconds during connection - bitrate switching may be random and cause dropping 
	    		  if (this.mpegdashConnection.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
	    		  {
		    		  // The same disconnect step as connect-disconnect, then the switch check runs
		    		  // in the same pass.
		    		  if(this.mpegdashConnection.getConnectedTime()>this.mpegdashConnection.getDisconnectTime())
	    			  {
	    				  this.mpegdashConnection.ConnectionClose();
	    				  this.mpegdashConnection.setStatus(true);
	    				  this.mpegdashConnection.setConnectionStart(true);
	    			  }
		    		  if(this.mpegdashConnection.getConnectedTime()>2000)
		    		  {
			    		  if (this.mpegdashConnection.getBitrateSwitchTime() > 0 && this.mpegdashConnection.getConnectedTime() % this.mpegdashConnection.getBitrateSwitchTime() < 2000)
			    		  {	  
			    			  if (this.mpegdashConnection.getBitrateSwitchType().equals("rotate"))
							  {
			    				  int choice = this.mpegdashConnection.getCurrentVideoChoice();
		    					  choice++;
		    					  this.mpegdashConnection.setCurrentBitrateChoice(choice);
		    					  this.mpegdashConnection.switchContent();
							  }
			    			  if (this.mpegdashConnection.getBitrateSwitchType().equals("random"))
	    					  {
								  int choice = this.chooseRand.nextInt(Math.max(1, (this.mpegdashConnection.getCurrentVideoBitrates()).size()));
		    					  this.mpegdashConnection.setCurrentBitrateChoice(choice);
		    					  this.mpegdashConnection.switchContent();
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
	    	  message = "MPEGDASH:Monitor:Running-"+this.currentStreams.length+":Connected-"+connectChecks+":ConnectionAttempts-"+totalConnectAttempts+":LostData-"+(long)downloadedLost+"";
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
	    		// wait releases this thread's own monitor, so quit and setSleepTime can take it
	    		// meanwhile.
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

	      // the next wait is for the rest: time minus what has been slept
	      endSleepDelta = (int)totalTimeSlept;
	    }
	 }
 
}
