/*
 * Runs one simulated HTTP Live Streaming client for load testing: it fetches a master playlist,
 * parses it into per-bitrate audio and video index holders, then keeps handing segment URLs to two
 * background fetcher threads and adds up their byte counts. run() is the control path. It starts
 * both fetchers and waits for a ConnectionStart trigger. It then loads the manifest and loops
 * until a reset, quit or client stop, switching bitrate holders when a choice changes and
 * refreshing chunklists for live streams. URLResult writes its outcome into shared fields (code,
 * timeout flag, body, size), and updateManifestHolders and updateHolderElements read them straight
 * after each call, so those fields only ever describe the latest request. Each fetcher is idle
 * when its capture state is true and capture ready is false; the loop collects results in that
 * state and flips both flags to start the next download.
 */
package com.lanteza.wse.loadtest.cupertino;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wse.loadtest.interfaces.ILoadTestClient;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

/**
 * One instance stands for one simulated client, identified by instanceId, and runs as its own
 * thread; getters and setters are called by the load-test controller while run() drives the
 * connection.
 */
public class CupertinoClientConnection extends Thread implements ILoadTestClient
{
	private IApplicationInstance appInstance = null;
	
	private boolean debug = false;

	private int instanceId = 0;
	private String ipAddress = "127.0.0.1";
	private int Port = 1935; 	
	
	private String connectionStr = "vod/_definst_";
	private String contentStr = "mp4:sample.mp4";

	boolean running = true;
	/**
	 * Set by quit() while holding this object's monitor and read by run() inside a synchronized
	 * block, so the inner loop sees the change on its next pass.
	 */
	boolean quit = false;
	boolean repeat = true;		
	/**
	 * Milliseconds that run() waits between passes of the inner loop and between polls of the
	 * outer loop; a notify from quit() can end a wait early.
	 */
	private int sleepTime = 1000;
	
	private LoadTestLogger log = null;
	
	private String ChosenPlaylist = "";
	private String ChunkNumber = "";
	/**
	 * Result of the most recent URLResult call; only 200 counts as success, and the run loop
	 * forces a reconnect whenever it is anything else.
	 */
	private int HTTPResultCode = 0;
	/**
	 * True whenever the latest request produced no readable body; isConnected() reports the
	 * negation of this flag.
	 */
	private boolean HTTPTimeout = true;

	private String HTTPResultData = "";
	private int HTTPResultSize = 0;

	/**
	 * Raised by URLResult after repeated failures, by resetConnection(), by ConnectionClose(), and
	 * by run() when a holder has no elements or a switch finds nothing new; run() checks it at the
	 * top and bottom of each inner pass and breaks out to reconnect.
	 */
	private boolean resetConnection = false;

	/**
	 * Zero means not connected; the elapsed-time and rate getters return 0 in that case instead of
	 * measuring from it.
	 */
	private long HTTPConnectionTime = 0;
	/**
	 * Base time for deciding when a live chunklist is due for refresh; it can be set slightly into
	 * the future by a random offset, which delays the next refresh.
	 */
	private long HTTPLastManifestTime = 0;

	private long HTTPBytesIn = 0;
	private long HTTPBytesOut = 0;
	private long HTTPConnectionCount = 0;
	
	/**
	 * Computed on each connection start as disconnectMinTime plus a random number of whole seconds
	 * below disconnectRandTime.
	 */
	private long disconnectTime = 0;	
	private long disconnectMinTime = 0;
	private int disconnectRandTime = 0;
	/**
	 * Milliseconds to wait before reconnecting after a reset, applied only when Status is true.
	 */
	private long reconnectTime = 15000;
	private long initialconnectdelay = 0;


	private boolean stopClient = false;
	private String strategyType = "";
	private String bitrateswitchType="rotate";
	private long bitrateswitchTime=0;
	
	/**
	 * Consecutive failure count shared by manifest requests and by both fetchers' segment results;
	 * with a limit of 2, the third failure in a row triggers a reset and clears the count.
	 */
	private int HTTPFailCount=0;
	private int HTTPFailCountLimit=2;
	
	
	private String InitialPlayList = "";
	private String RedirectLocation = "";
	private String InitialLocation = "";
	
	private boolean Redirection = false;
	
	/**
	 * MBRChoice and MBRMaxChoice are only returned by getters in this class; the bitrate fields
	 * below drive the switching.
	 */
	private int MBRChoice = 0;
	private int MBRMaxChoice = 0;
	private int currentAudioBitrateChoice = 0;
	private int currentVideoBitrateChoice = 0;
	/**
	 * A previous choice that differs from the current one tells the run loop to switch holders on
	 * its next pass; the loop then sets previous equal to current.
	 */
	private int previousAudioBitrateChoice = 0;
	private int previousVideoBitrateChoice = 0;		

	private CupertinoIndexHolders CupertinoHolders = null;
	private CupertinoManifestParser handler = null;
	private CupertinoHTTPThread AudioThreadHandler = null;
	private CupertinoHTTPThread VideoThreadHandler = null;
	
	/**
	 * Trigger polled by run(): setting it true starts a connection, and run() sets it true again
	 * itself after a reset so that it reconnects.
	 */
	private boolean ConnectionStart = false;
	private boolean ConnectionStop = false;
	/**
	 * Set true after a reset so that the next connection start waits reconnectTime first.
	 */
	private boolean Status = false;
	
	/**
	 * True right after each connection start, so that the first inner pass loads both chunklists
	 * from segment 0.
	 */
	private boolean firstManifest = true;
	
	private CupertinoIndexHolder AudioHolder = null;
	private CupertinoIndexHolder VideoHolder = null;

	private Random randomGenerator = null;


	/**
	 * The manifest parser gets the same holder set, so parsed playlists and chunklists land in the
	 * holders that run() reads.
	 */
	public CupertinoClientConnection(int clientID, boolean debug, LoadTestLogger log)
	{
		instanceId = clientID;
		this.log = log;
		this.debug = debug;
		CupertinoHolders = new CupertinoIndexHolders(this.log,this.debug);
		handler = new CupertinoManifestParser(CupertinoHolders, this.log,this.debug);
		randomGenerator = new Random();		
	}

	/**
	 * Parses the holder's session ID as a number; any exception, such as a non-numeric ID, yields
	 * 0.
	 */
	public long getRemoteID()
	{
		long remoteID=0;
		try
		{
			remoteID= Long.valueOf(CupertinoHolders.getSessionID());
		}
		catch(Exception e)
		{
			remoteID=0;
		}
		
		return remoteID;
	}
	
	public void setRemoteID(long id)
	{
		
	}
	
	public long getTransferBytesOut()
	{
		return HTTPBytesOut;
	}
	
	public long getTransferBytesIn()
	{
		return HTTPBytesIn;
	}
	
	public ArrayList<Integer> getCurrentAudioBitrates()
	{
		return CupertinoHolders.getAudioBitrates();
	}
	
	public ArrayList<Integer> getCurrentVideoBitrates()
	{
		return CupertinoHolders.getVideoBitrates();
	}
	
	public int getCurrentAudioChoice()
	{
		return currentAudioBitrateChoice;
	}
	
	public int getCurrentVideoChoice()
	{
		return currentVideoBitrateChoice;
	}
	
	/**
	 * Returns the audio bitrate at the given index, or 0 when the list is empty or the index is
	 * past its end; for example, with bitrates [64000, 128000], choice 1 gives 128000 and choice 2
	 * gives 0.
	 */
	public int getCurrentAudioChoiceValue(int Choice)
	{
		if (CupertinoHolders.getAudioBitrates().size() == 0)
		{
			return 0;
		}
		
		if (CupertinoHolders.getAudioBitrates().size() <= Choice)
		{
			return 0;
		}
		
		return CupertinoHolders.getAudioBitrates().get(Choice);
	}
	
	/**
	 * Same lookup as the audio version, applied to the video bitrate list.
	 */
	public int getCurrentVideoChoiceValue(int Choice)
	{
		if (CupertinoHolders.getVideoBitrates().size() == 0)
		{
			return 0;
		}
		
		if (CupertinoHolders.getVideoBitrates().size() <= Choice)
		{
			return 0;
		}
		
		return CupertinoHolders.getVideoBitrates().get(Choice);
	}
	
	/**
	 * Rejects any index at or above the video count and leaves the current choice unchanged;
	 * previous is not touched, so the run loop sees a difference and performs the switch itself.
	 */
	public void setCurrentVideoChoice(int newChoice)
	{
		if (newChoice < CupertinoHolders.getVideoCount())
		{
			currentVideoBitrateChoice = newChoice;
		}
	}
	
	public void setCurrentAudioChoice(int newChoice)
	{
		if (newChoice < CupertinoHolders.getAudioCount())
		{			
			currentAudioBitrateChoice = newChoice;
		}		
	}

	public void setInitialConnectDelay(long initialDelay)
	{
		initialconnectdelay = initialDelay;
	}

	public long getInitialConnectDelay()
	{
		return initialconnectdelay;
	}
	
	public void setStrategyType(String type)
	{
		strategyType = type;
	}
	
	public String getStrategyType()
	{
		return strategyType;
	}
	
	public void setBitrateSwitchTime(long time)
	{
		bitrateswitchTime = time;
	}

	public long getBitrateSwitchTime()
	{
		return bitrateswitchTime;
	}
	
	public void setBitrateSwitchType(String type)
	{
		bitrateswitchType = type;
	}
	
	public String getBitrateSwitchType()
	{
		return bitrateswitchType;
	}	

	/**
	 * Milliseconds since the current connection started, or 0 while HTTPConnectionTime is unset.
	 */
	public long getConnectedTime()
	{
		if (HTTPConnectionTime == 0)
		{
			return 0;
		}
		return (System.currentTimeMillis() - HTTPConnectionTime);
	}
	

	public long getDisconnectMinTime()
	{
		return disconnectMinTime;
	}
	
	public void setDisconnectMinTime(long mintime)
	{
		disconnectMinTime = mintime;
	}
	
	public int getDisconnectRandTime()
	{
		return disconnectRandTime;
	}
	
	public void setDisconnectRandTime(int randTime)
	{
		disconnectRandTime = randTime;
	}
	
	/**
	 * Adds one to the count on every call, whatever value is passed.
	 */
	public void updateConnectionCount(boolean clear)
	{
		HTTPConnectionCount = HTTPConnectionCount + 1;
	}
	
	public long getConnectionCount()
	{
		return HTTPConnectionCount ;
	}	
	
	
	public void ConnectionStart()
	{

	}

	public void updateBytesIn(long transstatus)
	{

	}
	
	/**
	 * Clears counters and the result fields, empties the elements of every video and audio holder,
	 * then raises the reset flag. Exceptions are caught per holder so that a failure on one holder
	 * does not stop the rest from being cleared. run() calls this after a client stop.
	 */
	public void ConnectionClose()
	{
		HTTPResultCode = 0;
		HTTPTimeout = true;
		HTTPResultData = "";
		HTTPResultSize = 0;
		HTTPConnectionTime = 0;
		HTTPBytesIn = 0;
		HTTPBytesOut = 0;
		
		
		for (int i = 0; i < CupertinoHolders.getVideoCount(); i++)
		{
			CupertinoIndexHolder mVideoPlaylist = null;
			
			try
			{
				// Reset clears the holder's parsed elements so that a new connection starts from a
				// fresh chunklist.
				mVideoPlaylist = CupertinoHolders.returnCupertinoVideoIndex(i);				
				mVideoPlaylist.resetIndexElements();
			}
			catch(Exception e)
			{
			
			}
		}
		for (int i = 0; i < CupertinoHolders.getAudioCount(); i++)
		{
			CupertinoIndexHolder mAudioPlaylist = null;			
			try
			{
				mAudioPlaylist = CupertinoHolders.returnCupertinoAudioIndex(i);
				mAudioPlaylist.resetIndexElements();
			}
			catch(Exception e)
			{
			}
	
		}
		
		resetConnection();		
	}

	public void updateBytesOut(long transstatus)
	{

	}
	
	public void updateTransferBytes()
	{

	}
	
	public long getBytesIn()	
	{
		return HTTPBytesIn;
	}
	
	public long getBytesOut()
	{
		return HTTPBytesOut;
	}	
    public void setRepeat(boolean reset)
    {
		repeat = reset;
    }
    
    public void setDebug(boolean trace)
    {
		debug = trace;
    }
    
	public boolean getDebug()
	{
		return debug;
	}

	public void setClientStop(boolean stop)
	{
		stopClient = stop;
	}
	
	public boolean getClientStop()
	{
		return stopClient;
	}
	
	public void resetConnection()
	{
		resetConnection = true;
	}

	public void setDisconnectTime(long time)
	{
		disconnectTime = time;
	}
	
	public long getDisconnectTime()
	{
		return disconnectTime;
	}
		
	public void setConnectionStart(boolean start)
	{
		ConnectionStart = start;
	}
	
	public void setConnectionStop(boolean stop)
	{
		ConnectionStop = stop;
	}	
		
	public boolean getConnectionStart()
	{
		return ConnectionStart;
	}
	
	public boolean getConnectionStop()
	{
		return ConnectionStop;
	}
	public void setStatus(boolean inlimbo)
	{
		Status = inlimbo;
	}
	public boolean getStatus()
	{
		return Status;
	}
	
	public long getReconnectTime()
	{
		return reconnectTime;
	}
	
	public void setReconnectTime(long retryTime)
	{
		reconnectTime = retryTime;
	}
	
	public void setIPAddress(String ip)
	{
		ipAddress = ip;
	}
	
	public String getIPAddress()
	{
		return ipAddress;
	}
	
	public void setAppInstance(IApplicationInstance appi)
	{
		appInstance = appi;
	}
	
	public void setConnetionStr(String app_instance)
	{
		connectionStr = app_instance;
	}
	
	public String getConnectionStr()
	{
		return connectionStr;
	}
	
	public void setContentName(String fileName)
	{
		contentStr = fileName;
	}
	public String  getRedirectionURL()
	{
		return RedirectLocation;
	}
	
	public String  getInitialLocationURL()
	{
		return InitialLocation;
	}	
	
	public boolean  getRedirectionActive()
	{
		return Redirection;
	}		

	/**
	 * contentStr is used as a format pattern with the instance ID. For example,
	 * "mp4:sample_%d.mp4" for client 7 gives "mp4:sample_7.mp4"; a pattern with no specifier comes
	 * back unchanged, and a pattern that fails to format falls back to the raw string.
	 */
	public String getContentName()
	{
			String FinalStream="";
			try
			{
					
				FinalStream=String.format(contentStr,returnInstanceId());
			}
			catch(Exception e)
			{
				FinalStream=contentStr;
			}
			return FinalStream;
	}
	

	public String getInitialPlayList()
	{
		return InitialPlayList;
	}
	
	public String getChosenPlaylist()
	{
		return ChosenPlaylist;		
	}

	public int getMBRInUse()
	{
		return MBRChoice;		
	}
	
	public int getMBRMaxChoice()
	{
		return MBRMaxChoice;		
	}

	public void setPort(int newPort)
	{
		Port = newPort;
	}
	
	public long getCreationTime()
	{
		return HTTPConnectionTime;
	}
	
	public String getCurrentChunkNumber()
	{
		return ChunkNumber;
	}
	
	public int returnInstanceId()
	{
		return instanceId;
	}

	/**
	 * Connected means the last HTTP request returned a body; a failed request makes this false
	 * until the next success.
	 */
	public boolean isConnected()
	{
		if (HTTPTimeout == false)
		{
			return true;
		}
		return false;
	}

	public void setUnConnected()
	{
		HTTPTimeout = true;
	}
	public int getMessagesLossCount()
	{
		return HTTPFailCount;
	}

	/**
	 * Integer bytes per millisecond since the connection started; for example, 50000 bytes over
	 * 2000 ms gives 25, and anything below 1 byte/ms truncates to 0.
	 */
	public long getMessagesOutBytesRate()
	{
		long bytes = 0;
		if (HTTPConnectionTime != 0)
		{
				bytes = HTTPBytesOut / (System.currentTimeMillis() - HTTPConnectionTime);
		}

		return bytes;
	}

	public long getMessagesInBytesRate()
	{
		long bytes = 0;
		if (HTTPConnectionTime != 0)
		{
				bytes = HTTPBytesIn / (System.currentTimeMillis() - HTTPConnectionTime);
		}

		return bytes;
	}
	
	public double getTransferLoss()
	{
		return 0;
	}
	
	/**
	 * Same measure as a double, so small rates are kept; for example, 5000 bytes over 2000 ms
	 * gives 2.5.
	 */
	public double getTransferBytesOutRate()
	{
		if (HTTPConnectionTime == 0)
		{
			return 0;
		}
		return (HTTPBytesOut / (double)(System.currentTimeMillis() - HTTPConnectionTime));
	}
		
	public double getTransferBytesInRate()
	{
		if (HTTPConnectionTime == 0)
		{
			return 0;
		}
		
		return (HTTPBytesIn / (double)(System.currentTimeMillis() - HTTPConnectionTime));
	}	
	
	public long getMessagesInBytes()
	{
			return HTTPBytesIn;
	}

	public long getMessagesOutBytes()
	{
			return HTTPBytesOut;
	}
	
	public void setConnectionStr(String connectionPath)
	{
		connectionStr = connectionPath;
	}	
	
	/**
	 * Unlike ConnectionClose, marks the client connected, also clears the last manifest time, and
	 * leaves the holders and the reset flag alone.
	 */
	public void ConnectionCloseA()
	{
		HTTPResultCode = 0;
		HTTPTimeout = false;
		HTTPResultData = "";
		HTTPResultSize = 0;
		HTTPConnectionTime = 0;
		HTTPLastManifestTime = 0;
		HTTPBytesIn = 0;
		HTTPBytesOut = 0;
	}	
	

	
	public synchronized boolean running()
    {
            return running;
    }

    /**
     * Stops both fetcher threads before setting the flag. notify wakes a thread waiting on this
     * object's monitor, which is the one run() waits on when this object runs as its own thread.
     */
    public synchronized void quit()
    {
			clearThreads();
            quit = true;
            notify();
    }

    public synchronized void setSleepTime(int newSleepTime)
    {
            sleepTime = newSleepTime;
    }

	public String  getApplicationProperty(IApplicationInstance appInstance,String propertyName)
	{
		return appInstance.getProperties().getPropertyStr(propertyName, "");
	}
	
	/**
	 * Applies one index to both audio and video, and each falls back to 0 when it is past that
	 * type's count. For example, with 3 video and 1 audio renditions, choice 2 gives video 2 and
	 * audio 0. The old current values become the previous ones, so the run loop switches on its
	 * next pass.
	 */
	public void setCurrentBitrateChoice(int newChoice)
	{
		int audioChoice=0;
		int videoChoice=0;
		
		if (previousAudioBitrateChoice > CupertinoHolders.getAudioCount() - 1)
		{
			previousAudioBitrateChoice = 0;
		}					
		
		if (previousVideoBitrateChoice > CupertinoHolders.getVideoCount() - 1)
		{
			previousVideoBitrateChoice = 0;
		}
		
		
		if (newChoice > CupertinoHolders.getVideoCount() - 1)
		{
			videoChoice = 0;
		}
		else
		{
			videoChoice = newChoice;
		}
		
		if (newChoice > CupertinoHolders.getAudioCount() - 1)
		{
			audioChoice = 0;
		}
		else
		{
			audioChoice = newChoice;
		}
		
			previousAudioBitrateChoice = currentAudioBitrateChoice;
			previousVideoBitrateChoice = currentVideoBitrateChoice;
			
			currentAudioBitrateChoice = audioChoice;
			currentVideoBitrateChoice = videoChoice;
	}	
	
	/**
	 * An index past the audio count falls back to 0; for example, with 2 audio renditions, choice
	 * 5 selects 0. The old current value becomes previous, so the loop sees the switch.
	 */
	public void setCurrentAudioBitrateChoice(int newChoice)
	{
			if (previousAudioBitrateChoice > CupertinoHolders.getAudioCount() - 1)
			{
				previousAudioBitrateChoice = 0;
			}
			
			if (newChoice > CupertinoHolders.getAudioCount() - 1)
			{
				newChoice = 0;
			}
			previousAudioBitrateChoice = currentAudioBitrateChoice;
			currentAudioBitrateChoice = newChoice;
	}
	
	/**
	 * Video counterpart of the audio setter: out-of-range indexes fall back to 0, and the old
	 * choice becomes previous.
	 */
	public void setCurrentVideoBitrateChoice(int newChoice)
	{
			if (previousVideoBitrateChoice > CupertinoHolders.getVideoCount() - 1)
			{
				previousVideoBitrateChoice = 0;
			}

			if (newChoice > CupertinoHolders.getVideoCount() - 1)
			{
				newChoice = 0;
			}
			
			previousVideoBitrateChoice = currentVideoBitrateChoice;
			currentVideoBitrateChoice = newChoice;

	}	

		
	public void switchContent()
	{
	}	
	
	
	public void ConnectionStart(boolean connectStart)
	{
		setConnectionStart(connectStart);
	}	
	
	/**
	 * Both fetchers are null until run() creates them, so calling this earlier does nothing.
	 */
	public void clearThreads()
	{
		if (AudioThreadHandler != null)
		{
			AudioThreadHandler.quit();
		}
		
		if (VideoThreadHandler != null)
		{
			VideoThreadHandler.quit();
		}		
	}	
	

	
    public void run()
    {    	
    	// Daemon fetchers do not keep the JVM alive if this client thread ends.
    	AudioThreadHandler = new CupertinoHTTPThread(instanceId, log);
    	AudioThreadHandler.setDaemon(true);
    	AudioThreadHandler.start();
    	
    	VideoThreadHandler = new CupertinoHTTPThread(instanceId, log);
    	VideoThreadHandler.setDaemon(true);
    	VideoThreadHandler.start();    	
    	    	
        // An optional start-up delay spreads client start times; the wait can be cut short by
        // quit()'s notify.
        if (initialconnectdelay > 0)
        {
            synchronized(this)
            {
                    try
                    {
                            Thread.currentThread().wait(initialconnectdelay);
                    }
                    catch(Exception e)
                    {
                		log.LogMessage(appInstance.getApplication().getName() + " Application Monitor WorkerClass.run: wait: "+e.toString());
                    }
            }
        }
        
      while(! getClientStop())
      {
      	// wait for the connect trigger
      	if (ConnectionStart == true)
      	{
      		//Reset the connection
    		ConnectionStart = false;
    		ConnectionStop = false;
    		
      		// For example, a minimum of 60000 and a random range of 30 gives 60000 plus 0 to 29
      		// whole seconds, so 60000 to 89000 ms.
      		if (disconnectMinTime > 0)
      		{
      			long RandTime = 0;
      			if (disconnectRandTime > 0)
      			{
      				RandTime = randomGenerator.nextInt(disconnectRandTime) * 1000L;
      			}
      			
  				setDisconnectTime(disconnectMinTime + RandTime);      			
      		}
      		
      		// Only a client that has already been reset waits reconnectTime; a first connection
      		// starts at once.
      		if (getStatus() == true)
      		{
      			if (reconnectTime > 0)
      			{
          			synchronized(this)
          			{
          				try
          				{
          					Thread.currentThread().wait(getReconnectTime());
          				}
          				catch(Exception e)
          				{
          					log.LogMessage(appInstance.getApplication().getName() + " Application Cupertino Client: wait: "+e.toString());
          				}
          			}
      			}
      		}
      		
    		// The connection clock starts before the manifest fetch, so the rate getters include
    		// manifest time, and the live-refresh timer starts from the same instant.
    		HTTPConnectionTime = System.currentTimeMillis();
    		HTTPLastManifestTime = HTTPConnectionTime;
    		updateConnectionCount(false);

    		firstManifest = true;
    		
    		// Clear the holders, fetch and parse the master playlist, then select rendition 0 for
    		// both audio and video.
    		CupertinoHolders.clearCupertinoHolder();
    		updateManifestHolders();
    		setCurrentVideoBitrateChoice(0);
    		setCurrentAudioBitrateChoice(0);

    		// only a client stop closes the connection; quit and reset leave it as is
    		boolean clientStopped = false;
    		
			while (true)
			{
				boolean exitLoop = false;
		        // quit is read under the monitor that quit() writes it under, so this thread sees
		        // the update.
		        synchronized(this)
		        {
		        	if (quit == true)
		        	{
		        		exitLoop = true;
		        	}	        	
		        }

				
				if (exitLoop == true)
				{
		        	break;
				}    		
			
				// This reflects the last manifest or chunklist request made by this thread, not
				// the fetchers' segment results, which are handled below.
				if (HTTPResultCode != 200)
				{
					resetConnection = true;
				}
				
				// A reset found here clears the stored manifest URL, so the next start rebuilds it
				// from playlist.m3u8; Status is not changed on this path.
				if (resetConnection == true)
				{
					resetConnection = false;
					ConnectionStart = true;
					CupertinoHolders.setManifestURL("");
					CupertinoHolders.clearCupertinoHolder();
					break;
				}
				
				//get the holder for audio and video
					AudioHolder = CupertinoHolders.returnCupertinoAudioIndex(currentAudioBitrateChoice);
					// Later steps check both holders for null before use, so a stream with only
					// audio or only video renditions still runs.
					VideoHolder = CupertinoHolders.returnCupertinoVideoIndex(currentVideoBitrateChoice);		
				
				// Runs once per connection: each holder's chunklist is fetched and parsed from
				// segment 0 before any segment is handed to a fetcher.
				if (firstManifest == true)
				{
					firstManifest = false;
					
					if (VideoHolder != null)
					{
						updateHolderElements(VideoHolder,0);
					}
					if (AudioHolder != null)
					{
						updateHolderElements(AudioHolder,0);
					}
				}
				
				//are we switching bitrate
				if (currentAudioBitrateChoice != previousAudioBitrateChoice)
				{
					//Mark the previous index used so first element next time is +1 to that
					AudioHolder.updateUsedIndex(CupertinoHolders.getAudioSegmentID());
					
					//Free up previous selection - delete all elements
					CupertinoHolders.returnCupertinoAudioIndex(previousAudioBitrateChoice).resetIndexElements();					
					
					//Switch to the audio manifest requested
					AudioHolder = CupertinoHolders.returnCupertinoAudioIndex(currentAudioBitrateChoice);
					
					//update the elements
					if (AudioHolder != null)
					{
						// The new rendition's chunklist is parsed from one past the last fetched
						// segment, so playback continues without a gap; for example, if the last
						// audio segment was 41, parsing starts at 42. If that leaves no elements,
						// the connection is reset.
						int id = CupertinoHolders.getAudioSegmentID();
						updateHolderElements(AudioHolder,id + 1);
						if (AudioHolder.getIndexElementCount() == 0)
						{
							log.LogMessage("Failed to switch, no new elements found on next chunklist request");
							resetConnection = true;
						}						
					}
				}
				
				//are we switching bitrate
				if (currentVideoBitrateChoice != previousVideoBitrateChoice)
				{
					//mark the index used
					VideoHolder.updateUsedIndex(CupertinoHolders.getVideoSegmentID());
					
					//free up all previous elements
					CupertinoHolders.returnCupertinoVideoIndex(previousVideoBitrateChoice).resetIndexElements();
					
					//switch to video manifest requested
					VideoHolder = CupertinoHolders.returnCupertinoVideoIndex(currentVideoBitrateChoice);
		
					//update the elements
					if (VideoHolder != null)
					{
						// Same resume rule for video: parse the new chunklist from the segment
						// after the last one fetched, and reset if nothing new is found.
						int id = CupertinoHolders.getVideoSegmentID();
						updateHolderElements(VideoHolder,id + 1);
						if (VideoHolder.getIndexElementCount() == 0)
						{
							log.LogMessage("Failed to switch, no new elements found on next chunklist request");
							resetConnection = true;
						}
					}					
				}
				
				// Aligning previous with current ensures each switch runs only once.
				previousAudioBitrateChoice = currentAudioBitrateChoice;
				previousVideoBitrateChoice = currentVideoBitrateChoice;				
				
				//are there any audio elements?				
				if (AudioHolder != null)
				{
					// An empty holder forces the fetcher back to idle, clears its last result code
					// and the failure count, and flags a reconnect.
					if (AudioHolder.getIndexElementCount() == 0)
					{
						HTTPTimeout = true;
						HTTPResultData = "";
						HTTPResultSize = 0;
						resetConnection = true;
						AudioThreadHandler.setCurrentCaptureState(true);
						AudioThreadHandler.setCurrentCaptureReady(false);
						AudioThreadHandler.clearLastHTTPResultCode();
						HTTPFailCount=0;
					}
					
					//get current capture state
					if (AudioThreadHandler.getCurrentCaptureState() == true && AudioThreadHandler.getCurrentCaptureReady() == false)
					{						
						// Take the bytes the fetcher counted for its last download, then zero its
						// counters so they are not added twice.
						HTTPBytesIn += AudioThreadHandler.getHTTPInTransfer();
						HTTPBytesOut += AudioThreadHandler.getHTTPOutTransfer();
						AudioThreadHandler.resetHTTPTransfer();
						
						// Only a warning: a slow segment is logged but does not count as a
						// failure.
						if (AudioThreadHandler.getTotalTime() > AudioThreadHandler.getRequiredTime())
						{
							log.LogMessage("Warning segment took too long to download");
							log.LogMessage("Required time is '" + AudioThreadHandler.getRequiredTime() + "' total was '" + AudioThreadHandler.getTotalTime() + "'");
						}
						
						//See if HTTP call failed
						if (AudioThreadHandler.getLastHTTPResultCode() != 200)
						{
							// Segment failures share the counter with manifest requests and with
							// the video fetcher; for example, with a limit of 2, the third
							// consecutive non-200 result forces a reset.
							HTTPFailCount=HTTPFailCount+1;
							if (HTTPFailCount > HTTPFailCountLimit)
							{
								HTTPTimeout = true;
								HTTPResultData = "";
								HTTPResultSize = 0;
								resetConnection = true;
								AudioThreadHandler.setCurrentCaptureState(true);
								AudioThreadHandler.setCurrentCaptureReady(false);
								AudioThreadHandler.clearLastHTTPResultCode();
								HTTPFailCount=0;
							}							
						}
						else
						{
							// Any success clears the streak, so only back-to-back failures can
							// trigger a reset.
							HTTPFailCount=0;
						}								

						//If VOD run through list once
						if (CupertinoHolders.getisLive() == false)
						{
							//clear any capture times - ready for next capture
							AudioThreadHandler.resetTotalTime();
							
							// On-demand streams pick the next segment according to the strategy
							// type: random, random fast, or in order.
							if (AudioHolder.getIndexElementCount() > 0)
							{
								String HTTPURI = "";
								if (getStrategyType().equalsIgnoreCase("strategy-mode-continuousrandomseek"))
								{
									HTTPURI = AudioHolder.getNextIndexElementRandom();
								}
								else
								{
									if (getStrategyType().equalsIgnoreCase("strategy-mode-continuousfastrandomseek"))
									{
										HTTPURI = AudioHolder.getNextIndexElementRandomFast(4);
									}
									else
									{
										//get next chunk
										HTTPURI = AudioHolder.getNextIndexElement();
									}
								}
								
								//set the required capture time - so we can report if it has taken too long to capture chunk
								AudioThreadHandler.setRequiredTime(AudioHolder.getCurrentDuration());								
								
								//set the URI path to capture
								AudioThreadHandler.setHTTPURL("http://" + ipAddress + ":" + Port + "/" + connectionStr + "/" + getContentName() + "/" + HTTPURI);
								
								//tell thread its time to start CAPTURE
								AudioThreadHandler.setCurrentCaptureState(false);
								// The required time and URL are set first, then the flags are
								// flipped to the busy pair; the loop collects again only when the
								// flags come back to state true and ready false.
								AudioThreadHandler.setCurrentCaptureReady(true);
							}
							else
							{
								// No segments left to hand out also leads to a reconnect.
								resetConnection = true;
							}
						}
						
						//If live take the next element
						if (CupertinoHolders.getisLive() == true)
						{
							//clear any previous capture times
							AudioThreadHandler.resetTotalTime();
							
							// Live streams always take segments in order.
							if (AudioHolder.getIndexElementCount() > 0)
							{
								String HTTPURI = AudioHolder.getNextIndexElement();
								
								//set the required capture time - so we can report if it has taken too long to capture chunk
								AudioThreadHandler.setRequiredTime(AudioHolder.getCurrentDuration());
								
								// The required time follows the queue depth. For example, with a
								// 6000 ms duration, more than 2 queued elements gives 3000, fewer
								// than 2 gives 9000, and exactly 2 keeps 6000.
								if (AudioHolder.getIndexElementCount() > 2)
								{
									//to much on the download wait on then reduce by half
									AudioThreadHandler.setRequiredTime(AudioHolder.getCurrentDuration() - (AudioHolder.getCurrentDuration()/2));
								}
								else
								{
									if (AudioHolder.getIndexElementCount() < 2)
									{
										//to little on the download wait on then increase by half
										AudioThreadHandler.setRequiredTime(AudioHolder.getCurrentDuration() + (AudioHolder.getCurrentDuration()/2));
									}
								}
								
								//Update the segment ID for next search of manifest
								CupertinoHolders.setAudioSegmentID(AudioHolder.parseElementString(HTTPURI));
								
								//set the URI path to capture
								AudioThreadHandler.setHTTPURL("http://" + ipAddress + ":" + Port + "/" + connectionStr + "/" + getContentName() + "/" + HTTPURI);
								
								//tell thread its time to start CAPTURE
								AudioThreadHandler.setCurrentCaptureState(false);
								// The segment ID stored just above is what a later bitrate switch
								// resumes from, at that ID plus 1.
								AudioThreadHandler.setCurrentCaptureReady(true);
							}
							else
							{
								resetConnection = true;
							}								
						}
					}
				}
				
				
				//are there any video elements?
				if (VideoHolder != null)
				{
					// Same empty-holder handling as audio, using the video fetcher.
					if (VideoHolder.getIndexElementCount() == 0)
					{
						HTTPTimeout = true;
						HTTPResultData = "";
						HTTPResultSize = 0;
						resetConnection = true;
						VideoThreadHandler.setCurrentCaptureState(true);
						VideoThreadHandler.setCurrentCaptureReady(false);
						VideoThreadHandler.clearLastHTTPResultCode();
						HTTPFailCount = 0;
					}
					
					//get current capture state
					if (VideoThreadHandler.getCurrentCaptureState() == true && VideoThreadHandler.getCurrentCaptureReady() == false)
					{
						// Video bytes go into the same totals as audio bytes.
						HTTPBytesIn += VideoThreadHandler.getHTTPInTransfer();
						HTTPBytesOut += VideoThreadHandler.getHTTPOutTransfer();
						VideoThreadHandler.resetHTTPTransfer();
						
						if (VideoThreadHandler.getTotalTime() > VideoThreadHandler.getRequiredTime())
						{
							log.LogMessage("Warning segment took too long to download");
							log.LogMessage("Required time is '" + VideoThreadHandler.getRequiredTime() + "' total was '" + VideoThreadHandler.getTotalTime() + "'");
						}
						
						// Video failures add to the same shared counter, so audio and video
						// failures together can reach the limit.
						if (VideoThreadHandler.getLastHTTPResultCode() != 200)
						{
							HTTPFailCount=HTTPFailCount+1;
							if (HTTPFailCount > HTTPFailCountLimit)
							{
								HTTPTimeout = true;
								HTTPResultData = "";
								HTTPResultSize = 0;
								resetConnection = true;
								VideoThreadHandler.setCurrentCaptureState(true);
								VideoThreadHandler.setCurrentCaptureReady(false);
								VideoThreadHandler.clearLastHTTPResultCode();
								HTTPFailCount =0;
							}							
						}
						else
						{
							HTTPFailCount=0;
						}						
						
						//If VOD run through list once
						if (CupertinoHolders.getisLive() == false)
						{
							//clear any previous capture times
							VideoThreadHandler.resetTotalTime();
							
							if (VideoHolder.getIndexElementCount() > 0)
							{
								String HTTPURI = "";
								// Strategy strings are compared without regard to case; any other
								// value falls through to sequential order.
								if (getStrategyType().equalsIgnoreCase("strategy-mode-continuousrandomseek"))
								{
									HTTPURI = VideoHolder.getNextIndexElementRandom();
								}
								else
								{
									if (getStrategyType().equalsIgnoreCase("strategy-mode-continuousfastrandomseek"))
									{
										HTTPURI = VideoHolder.getNextIndexElementRandomFast(4);
									}
									else
									{
										HTTPURI = VideoHolder.getNextIndexElement();
									}
								}
								
								//set the required capture time - so we can report if it has taken too long to capture chunk
								VideoThreadHandler.setRequiredTime(VideoHolder.getCurrentDuration());

								//set the URI path to capture
								VideoThreadHandler.setHTTPURL("http://" + ipAddress + ":" + Port + "/" + connectionStr + "/" + getContentName() + "/" + HTTPURI);
								
								//tell thread its time to start CAPTURE
								VideoThreadHandler.setCurrentCaptureState(false);
								VideoThreadHandler.setCurrentCaptureReady(true);
							}
							else
							{
								resetConnection = true;
							}
						}
						
						
						if (CupertinoHolders.getisLive() == true)
						{
							//clear any previous capture times
							VideoThreadHandler.resetTotalTime();
							
							if (VideoHolder.getIndexElementCount() > 0)
							{								
								String HTTPURI = VideoHolder.getNextIndexElement();
								
								//set the required capture time - so we can report if it has taken too long to capture chunk								
								VideoThreadHandler.setRequiredTime(VideoHolder.getCurrentDuration());							
								
								// Same depth rule as audio: halve the required time when more than
								// 2 elements are queued, and add half when fewer than 2 are
								// queued.
								if (VideoHolder.getIndexElementCount() > 2)
								{
									//to much on the download wait on then reduce by half
									VideoThreadHandler.setRequiredTime(VideoHolder.getCurrentDuration() - (VideoHolder.getCurrentDuration()/2));
								}
								else
								{
									if (VideoHolder.getIndexElementCount() < 2)
									{
										//to little on the download wait on then increase by half
										VideoThreadHandler.setRequiredTime(VideoHolder.getCurrentDuration() + (VideoHolder.getCurrentDuration()/2));
									}
								}								
								
								//Update the segment ID for next search of manifest
								CupertinoHolders.setVideoSegmentID(VideoHolder.parseElementString(HTTPURI));
								
								//set the URI path to capture								
								VideoThreadHandler.setHTTPURL("http://" + ipAddress + ":" + Port + "/" + connectionStr + "/" + getContentName() + "/" + HTTPURI);

								//tell thread its time to start CAPTURE
								VideoThreadHandler.setCurrentCaptureState(false);
								// The busy flag pair is set last, after the required time, segment
								// ID and URL.
								VideoThreadHandler.setCurrentCaptureReady(true);
								
							}
							else
							{
								resetConnection = true;
							}
						}						
					}
				}				
				

				// A live refresh is due once the time since the last refresh exceeds either
				// fetcher's positive required time. For example, with video at 3000 and audio at
				// 4000, the refresh happens after 3000 ms.
				if (CupertinoHolders.getisLive() == true)
				{
					//is it time for a new manifest?
					boolean gotmanifest = true;
					
					if (System.currentTimeMillis() - HTTPLastManifestTime > VideoThreadHandler.getRequiredTime() && VideoThreadHandler.getRequiredTime() > 0)
					{
						gotmanifest = false;
					}
					
					if (System.currentTimeMillis() - HTTPLastManifestTime > AudioThreadHandler.getRequiredTime() && AudioThreadHandler.getRequiredTime() > 0)
					{
						gotmanifest = false;
					}
					
					if (gotmanifest == false)
					{
						long variance = VideoThreadHandler.getRequiredTime();						
						// Moves the next refresh point forward by a random amount up to a quarter
						// of the video required time, so many clients do not all refresh together.
						// For example, 6000 gives 0 to 1500 extra; with no video time (audio only)
						// it gives 0.
						HTTPLastManifestTime = System.currentTimeMillis() + randomGenerator.nextInt((int)(variance/4) + 1);
						
						if (VideoHolder != null)
						{
							// Both chunklists are re-fetched through updateHolderElements, so
							// failures there feed the same fail counter and reset flag.
							updateHolderElements(VideoHolder,0);
						}
						
						if (AudioHolder != null)
						{
							updateHolderElements(AudioHolder,0);
						}
					}
				}

				//Connection reset
				if (resetConnection == true)
				{
					// A reset found here, unlike the one at the top of the loop, sets Status, so
					// the next start waits reconnectTime. ConnectionStart makes the outer loop
					// reconnect on its next pass.
					resetConnection = false;
					setStatus(true);
					ConnectionStart = true;
					break;
				}
    			

				synchronized(this)
    			{
					try
    				{
							// When this object runs as its own thread, Thread.currentThread() is
							// this object, so the wait uses the monitor held here and quit()'s
							// notify can end it early.
							Thread.currentThread().wait(sleepTime);
					}
					catch(Exception e)
					{
						log.LogMessage(appInstance.getApplication().getName() + " Application Monitor WorkerClass.run: wait: "+e.toString());
					}
				}
	    		
				
				// The stop is checked after the wait, so a stop takes effect within about one
				// sleepTime.
				if (getClientStop() == true)
				{
					clientStopped = true;
					break;
				}
			}
			
			if (clientStopped == true)
			{
				ConnectionStop = false;
				ConnectionStart=false;
				ConnectionClose();
										
				if (getDebug())
				{
					log.LogMessage("Cupertino:Client:ClientID-"+instanceId+":RemoteID-"+getRemoteID()+":StreamName-"+getContentName()+":Status-Closing Connection");
				}
			}
			
		}
		

		// The outer loop polls for a start trigger or a stop once per sleepTime.
		synchronized(this)
		{
			try
			{
				Thread.currentThread().wait(sleepTime);
			}
			catch(Exception e)
			{
            	log.LogMessage(appInstance.getApplication().getName() + " Application Monitor WorkerClass.run: wait: "+e.toString());
            }
		}			  		  
      }
      
    }

    
    public void updateManifestHolders()
    {
    	try
    	{
    		if (CupertinoHolders.getManifestURL().length() > 0)
    		{
    			URLResult(CupertinoHolders.getManifestURL(),0);
    		}
    		else
    		{
    			String manifestURL = "http://"+ipAddress+":"+Port+"/"+connectionStr+"/" + getContentName() + "/playlist.m3u8";
        		CupertinoHolders.setManifestURL(manifestURL);
        		URLResult(manifestURL,0);
    		}

    		
    		// Only a non-empty 200 response is parsed; after any other result, the holders stay as
    		// they were.
    		if (HTTPTimeout == false)
    		{    		
    			if (HTTPResultCode == 200 && HTTPResultSize > 0)
    			{
    				handler.parseCupertinoPlaylist(HTTPResultData);   				
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// The log includes the body, size and code that the parser was given.
    		log.LogMessage("Parse error is '" + e.toString()+ "' content was \n'" + HTTPResultData + "' size was '" +HTTPResultSize+ "' code was '" + HTTPResultCode + "'");
    	}    	
    }
    
    /**
     * A null holder is ignored. Absolute chunklist URLs are used as they are, and relative ones
     * are appended to the stream's base path.
     */
    public void updateHolderElements(CupertinoIndexHolder cupertinoIndex, int id)
    {
    	if (cupertinoIndex == null)
		{
    		return;
		}    
    	
    	String ManifestName = "";
    	
   		String tempManifestName = cupertinoIndex.getIndexURL();
   		
   		// The "http" prefix test matches both http and https URLs.
   		if (tempManifestName.startsWith("http") == true)
   		{
   			ManifestName = tempManifestName;
   		}
   		else
   		{
       		ManifestName = "http://"+ipAddress+":"+Port+"/"+connectionStr+"/"+getContentName()+"/" + tempManifestName;
   		}
   		
    	try
    	{
    		if (ManifestName.length() > 0)
    		{
    			URLResult(ManifestName,0);
    		}

    		if (HTTPTimeout == false)
    		{
    			if (HTTPResultCode == 200 && HTTPResultSize > 0)
    			{
		    		// The id tells the parser where in the chunklist to resume; 0 is passed on the
		    		// first load and on live refreshes.
		    		handler.parseCupertinoChunklist(HTTPResultData,cupertinoIndex,id);					
    			}
	    	}
    	}
    	catch(Exception e)
    	{
    		log.LogMessage("Parse error is '" + e.toString()+ "' content was \n'" + HTTPResultData + "' size was '" +HTTPResultSize+ "' code was '" + HTTPResultCode + "'");
    	}     	

    }
     
    /**
     * Performs a GET and stores the outcome in the shared result fields instead of returning it;
     * every exception is caught here.
     */
    public void URLResult(String URLToResolve, int TimeOut)
	{		
    	// Outgoing bytes are approximated by the URL's length.
    	HTTPBytesOut = HTTPBytesOut + URLToResolve.length();
    	
    	HttpURLConnection httpConn = null;
    	// A TimeOut of 0 means the default of 2000 ms for connecting; the read timeout is always
    	// 2000 ms.
    	if (TimeOut == 0) 
    	{
    		TimeOut = 2000;
    	}    	
    	
    	try
    	{
    		URL url = new URL(URLToResolve);
    		URLConnection urlConn = url.openConnection();
	    	urlConn.setConnectTimeout(TimeOut);
	    	urlConn.setReadTimeout(2000);
    		if (urlConn instanceof HttpURLConnection)
    		{
    			httpConn = (HttpURLConnection) urlConn;
    			HTTPResultCode = httpConn.getResponseCode();
    		}

	    	// A non-200 response clears the result, adds to the shared failure streak and, past
	    	// the limit, raises the reset flag before returning without reading a body.
	    	if (HTTPResultCode != 200)
	    	{
	    		HTTPTimeout = true;
	    		HTTPResultData = "";
	    		HTTPResultSize = 0;
	    		HTTPFailCount = HTTPFailCount + 1;
	    		if (HTTPFailCount > HTTPFailCountLimit)
	    		{
	    			HTTPFailCount = 0;
	    			resetConnection = true;
	    		}
	    		return;
	    	}
	    	
		  	try 
		  	{
		        // The body is decoded with the platform default charset and read one character at
		        // a time.
		        InputStreamReader in = new InputStreamReader(urlConn.getInputStream());

		        StringBuffer buffer = new StringBuffer();
		        int read;
		        BufferedReader reader = new BufferedReader(in);

		        while ((read = reader.read()) > -1) 
		        {
		        	buffer.append((char) read);
		        }

		        reader.close();
		        HTTPTimeout = false;
		        HTTPResultData = buffer.toString();
		        HTTPResultSize = HTTPResultData.length();
		        // Incoming bytes are counted as characters of the decoded body.
		        HTTPBytesIn = HTTPBytesIn + HTTPResultSize;
		    } 
    	catch (SocketTimeoutException e) 
    	{
    		// A read timeout is recorded as code 404 with an empty body, so callers skip parsing
    		// and the run loop reconnects.
    		HTTPResultData = "DEAD";
    		HTTPResultCode = 404;

			HTTPResultData = "";
    		HTTPResultSize = 0;
			HTTPTimeout = true;
		} 
    	catch (Exception e) 
    	{      
    		// Any other read error is recorded the same way as a timeout.
    		HTTPResultData = "DEAD";
    		HTTPResultCode = 404;

			HTTPResultData = "";
    		HTTPResultSize = 0;
			HTTPTimeout = true;
		}
    	} 
    	catch (Exception e) 
    	{    
    		// Connection failures and malformed URLs also end up as code 404 with no data.
    		HTTPResultData = "DEAD";
    		HTTPResultCode = 404;

			HTTPResultData = "";
    		HTTPResultSize = 0;
			HTTPTimeout = true;
		}
    }
}
