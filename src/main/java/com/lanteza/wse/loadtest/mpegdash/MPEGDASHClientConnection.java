/*
 * Drives one simulated MPEG-DASH viewer for load testing. A controller thread fetches and parses
 * the manifest, then repeatedly hands segment URLs to two helper threads, one for audio and one
 * for video, and collects their byte counts and result codes. The run loop waits for
 * ConnectionStart, fetches the manifest through updateManifestHolders and URLResult, and then on
 * each pass picks the next index element per channel by strategy type and by live or on-demand
 * mode. URLResult writes shared HTTP result fields that updateManifestHolders and the loop read
 * afterwards. A failed fetch, an empty index or repeated non-200 results set resetConnection,
 * which clears the holders and sets ConnectionStart so the outer loop builds a new session.
 */
package com.lanteza.wse.loadtest.mpegdash;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wse.loadtest.interfaces.ILoadTestClient;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Runs as its own thread. quit() and setClientStop end the loop in run(), and the other setters
 * change fields that the loop reads while it runs.
 */
public class MPEGDASHClientConnection extends Thread implements ILoadTestClient
{
	private IApplicationInstance appInstance = null;
	private boolean debug = false;
	private int instanceId = 0;
	private String ipAddress = "";
	private int Port = 1935;
	private String connectionStr = "vod/_definst_";
	private String contentStr = "mp4:sample.mp4";
	boolean running = true;
	/**
	 * Set by quit() under the object lock and polled by run() under the same lock.
	 */
	boolean quit = false;
	boolean repeat = false;
	/**
	 * Milliseconds slept between passes of both loops in run(). The default is 500.
	 */
	private int sleepTime = 500;
	/**
	 * Counts inner-loop passes for live streams. When it passes 15, the manifest is refetched and
	 * the count restarts, so a refresh happens every 16th pass: about 8 seconds at the default 500
	 * ms sleep, plus request time.
	 */
	private int manifestLoopCheck = 0;
	private LoadTestLogger log = null;
	
	/**
	 * Result of the last URLResult call. updateManifestHolders parses HTTPResultData only when the
	 * code is 200 and HTTPResultSize is positive.
	 */
	private int HTTPResultCode = 0;
	/**
	 * Starts true, so isConnected reports false until a fetch in URLResult succeeds.
	 */
	private boolean HTTPTimeout = true;
	private String HTTPResultData = "";
	private int HTTPResultSize = 0;
	/**
	 * Start of the current session in ms. A value of 0 means no session, and getConnectedTime and
	 * the rates then return 0.
	 */
	private long HTTPConnectionTime = 0;
	private long HTTPBytesIn = 0;
	private long HTTPBytesOut = 0;
	private long HTTPConnectionCount = 0;
	/**
	 * Consecutive non-200 results, counted across URLResult and both channels. Exceeding the limit
	 * of 3, so the fourth failure in a row, forces a reset.
	 */
	private int HTTPFailCount = 0;
	private int HTTPFailCountLimit = 3;
	
	/**
	 * Set by failures, empty indexes and ConnectionClose. run() acts on it during the next
	 * inner-loop pass.
	 */
	private boolean resetConnection = false;
	private long disconnectTime = 0L;
	private long disconnectMinTime = 0L;
	private int disconnectRandTime = 0;
	/**
	 * Milliseconds to wait before reconnecting, both after a reset and at a session start while
	 * Status is true.
	 */
	private long reconnectTime = 15000L;
	private long initialconnectdelay = 100L;
	private boolean stopClient = false;
	private String strategyType = "";
	private String bitrateswitchType = "rotate";
	private long bitrateswitchTime = 0;

	/**
	 * Indexes into the audio and video representation lists. run() compares current with previous
	 * to detect a switch.
	 */
	private int currentAudioBitrateChoice = 0;
	private int currentVideoBitrateChoice = 0;
	private int previousAudioBitrateChoice = 0;
	private int previousVideoBitrateChoice = 0;

	/**
	 * Filled from the parsed manifest through handler, and read by run() for indexes, segment IDs,
	 * the session ID and the live flag.
	 */
	private MPEGDASHIndexHolders MPEGDASHHolders = null;
	private SAXParserFactory parserFactory = null;

	/**
	 * Created on first use in updateManifestHolders and reused for every later manifest.
	 */
	private SAXParser parser = null;
	private MPEGDASHManifestParser handler = null;
	/**
	 * Created and started in run(). Each receives one segment URL at a time from the loop.
	 */
	private MPEGDASHHTTPThread AudioThreadHandler = null;
	private MPEGDASHHTTPThread VideoThreadHandler = null;
	
	/**
	 * ConnectionStart triggers a new session in run(). ConnectionStop closes the current one after
	 * the next sleep.
	 */
	private boolean ConnectionStart = false;
	private boolean ConnectionStop = false;
	private boolean Status = false;
	private Random randomGenerator = null;
	/**
	 * 0, 1 or 2, fixed per client. It shifts the index-count thresholds that set live-stream
	 * segment wait times.
	 */
	private int randomCount = 0;
	private MPEGDASHIndexHolder AudioHolder = null;
	private MPEGDASHIndexHolder VideoHolder = null;
	
	/**
	 * Builds the holders and the manifest handler that fills them. The parser itself is only made
	 * in updateManifestHolders.
	 */
	public MPEGDASHClientConnection(int instanceId, boolean debug, LoadTestLogger log)
	{
		this.instanceId = instanceId;
		this.debug = debug;
		this.log = log;
		this.parserFactory = SAXParserFactory.newInstance();
		// the manifest comes from the network, so external entities are not resolved
		try
		{
			// If the factory does not support a feature it throws. The empty catch ignores this,
			// and the factory keeps its defaults.
			this.parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{}
		this.MPEGDASHHolders = new MPEGDASHIndexHolders(this.log);
		this.handler = new MPEGDASHManifestParser(MPEGDASHHolders,this.log);
		this.randomGenerator = new Random();
		this.randomCount = this.randomGenerator.nextInt(3);
	}

	/**
	 * Returns the manifest's session ID as a number, or 0 when converting it throws, for example
	 * when it is missing or not numeric.
	 */
	@Override
	public long getRemoteID()
	{
		long retValue = 0;
		try
		{
			retValue = Long.valueOf(MPEGDASHHolders.getSessionID());
		}
		catch(Exception e)
		{}
		return retValue;
	}

	@Override
	public void setRemoteID(long remoteID)
	{
	}
	
	@Override
	public long getTransferBytesOut()
	{
		return HTTPBytesOut;
	}
	@Override
	public long getTransferBytesIn()
	{
		return HTTPBytesIn;
	}
	@Override
	public double getTransferBytesOutRate()
	{
		// Bytes per ms of the current connection, 0 while there is none.
		long connected = getConnectedTime();
		return connected == 0 ? 0 : HTTPBytesOut/connected;
	}
	@Override
	public double getTransferBytesInRate()
	{
		long connected = getConnectedTime();
		// Long division, so the rate is a whole number: 2500 bytes in over 1000 ms gives 2.0.
		return connected == 0 ? 0 : HTTPBytesIn/connected;
	}
	@Override
	public double getTransferLoss()
	{
		return 0.0;
	}
	
	@Override
	public boolean getDebug()
	{
		return debug;
	}
	@Override
	public void setClientStop(boolean streamClientStop)
	{
		stopClient = streamClientStop;
	}
	@Override
	public boolean getClientStop()
	{
		return stopClient;
	}
	/**
	 * Only sets the flag. run() clears the holders, sets ConnectionStart and leaves the inner loop
	 * during its next pass.
	 */
	public void resetConnection()
	{
		resetConnection = true;
	}
	@Override
	public void setDisconnectTime(long disconnectTime)
	{
		this.disconnectTime = disconnectTime;
	}
	@Override
	public long getDisconnectTime()
	{
		return disconnectTime;
	}
	/**
	 * Polled by run() on each outer pass. It is cleared when the session starts.
	 */
	@Override
	public void setConnectionStart(boolean ConnectionStart)
	{
		this.ConnectionStart = ConnectionStart;
	}
	@Override
	public void setConnectionStop(boolean ConnectionStop)
	{
		this.ConnectionStop = ConnectionStop;
	}
	@Override
	public boolean getConnectionStart()
	{
		return ConnectionStart;
	}
	@Override
	public boolean getConnectionStop()
	{
		return ConnectionStop;
	}
	/**
	 * When true, run() waits reconnectTime before every new session.
	 */
	public void setStatus(boolean Status)
	{
		this.Status = Status;
	}
	public boolean getStatus()
	{
		return Status;
	}
	@Override
	public long getReconnectTime()
	{
		return reconnectTime;
	}
	@Override
	public void setReconnectTime(long reconnectDelay)
	{
		this.reconnectTime = reconnectDelay;
	}
	@Override
	public void setIPAddress(String ipaddress)
	{
		this.ipAddress = ipaddress;
	}
	@Override
	public String getIPAddress()
	{
		return ipAddress;
	}
	@Override
	public void setPort(int Port)
	{
		this.Port = Port;
	}
	@Override
	public void setContentName(String clientContentStr)
	{
		 this.contentStr = clientContentStr;
	}
	@Override
	public String getContentName()
	{
		//built in ability to handle formatting numeric substitutions for client instance id
		String tmpStr = "";
		try {
			// contentStr may hold a format pattern, so "mp4:sample%d.mp4" for instance 7 gives
			// "mp4:sample7.mp4". If formatting fails, the raw string is returned. The manifest and
			// segment URLs use this name.
			tmpStr = String.format(contentStr,returnInstanceId());

		} catch (Exception e) {
			tmpStr = contentStr;
		}
		return tmpStr;
	}
	/**
	 * Makes isConnected false until the next complete read in URLResult.
	 */
	@Override
	public void setUnConnected()
	{
		HTTPTimeout = true;
	}

	public void setDebug(boolean debugClient)
	{
		this.debug = debugClient;
	}
	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	@Override
	public long getCreationTime()
	{
		return HTTPConnectionTime;
	}
	@Override
	public long getConnectedTime()
	{
		// 0 when no session has started or after ConnectionClose.
		if (HTTPConnectionTime == 0)
			return 0;
		return System.currentTimeMillis() - HTTPConnectionTime;
	}
	public long getDisconnectMinTime()
	{
		return disconnectMinTime;
	}
	@Override
	public void setDisconnectMinTime(long disconnectMinTime)
	{
		this.disconnectMinTime = disconnectMinTime;
	}
	@Override
	public int getDisconnectRandTime()
	{
		return disconnectRandTime;
	}
	@Override
	public void setDisconnectRandTime(int disconnectRandTime)
	{
		this.disconnectRandTime = disconnectRandTime;
	}
	@Override
	public long getInitialConnectDelay()
	{
		return initialconnectdelay;
	}
	@Override
	public int returnInstanceId()
	{
		return this.instanceId;
	}
	/**
	 * HTTPTimeout is cleared only by a complete manifest read in URLResult. Failures, empty
	 * indexes, setUnConnected and ConnectionClose set it again.
	 */
	@Override
	public boolean isConnected()
	{
		if(!HTTPTimeout)
			return true;
		return false;
	}
	/**
	 * Returns the current run of consecutive failures, which drops to 0 after any successful
	 * segment and on reset.
	 */
	public int getMessagesLossCount()
	{
		return HTTPFailCount;
	}
	public long getMessagesOutBytesRate()
	{
		long connected = getConnectedTime();
		return connected == 0 ? 0 : HTTPBytesOut/connected;
	}
	public long getMessagesInBytesRate()
	{
		long connected = getConnectedTime();
		return connected == 0 ? 0 : HTTPBytesIn/connected;
	}
	/**
	 * Adds one for each session that run() starts.
	 */
	@Override
	public void updateConnectionCount(boolean resetCount)
	{
		HTTPConnectionCount++;
	}
	@Override
	public long getConnectionCount()
	{
		return HTTPConnectionCount;
	}
	public long getMessagesInBytes()
	{
		return HTTPBytesIn;
	}
	public long getMessagesOutBytes()
	{
		return HTTPBytesOut;
	}
	
	public ArrayList<Integer> getCurrentAudioBitrates()
	{
		return this.MPEGDASHHolders.getAudioBitrates();
	}
	public ArrayList<Integer> getCurrentVideoBitrates()
	{
		return this.MPEGDASHHolders.getVideoBitrates();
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
	 * Returns the bitrate at index, or 0 when the list is empty or the index is past its end.
	 */
	public int getCurrentAudioChoiceValue(int index)
	{
		if(this.MPEGDASHHolders.getAudioBitrates().size() == 0)
			return 0;
		else if(this.MPEGDASHHolders.getAudioBitrates().size() > index)
			return this.MPEGDASHHolders.getAudioBitrates().get(index);
		return 0;
	}
	public int getCurrentVideoChoiceValue(int index)
	{
		if(this.MPEGDASHHolders.getVideoBitrates().size() == 0)
			return 0;
		else if(this.MPEGDASHHolders.getVideoBitrates().size() > index)
			return this.MPEGDASHHolders.getVideoBitrates().get(index);
		return 0;
	}
	/**
	 * Ignores indexes that are not below the video count. run() notices a change against
	 * previousVideoBitrateChoice on its next pass.
	 */
	public void setCurrentVideoChoice(int requestedVideoBitrateChoice)
	{
		if(requestedVideoBitrateChoice < this.MPEGDASHHolders.getVideoCount())
			this.currentVideoBitrateChoice = requestedVideoBitrateChoice;
	}
	public void setCurrentAudioChoice(int requestedAudioBitrateChoice)
	{
		if(requestedAudioBitrateChoice < this.MPEGDASHHolders.getAudioCount())
			this.currentAudioBitrateChoice = requestedAudioBitrateChoice;
	}
	
	@Override
	public void setInitialConnectDelay(long initialconnectdelay)
	{
		this.initialconnectdelay = initialconnectdelay;
	}
	
	@Override
	public void setStrategyType(String strategyType)
	{
		this.strategyType = strategyType;
	}
	@Override
	public String getStrategyType()
	{
		return strategyType;
	}
	@Override
	public void setBitrateSwitchTime(long bitrateswitchTime)
	{
		this.bitrateswitchTime = bitrateswitchTime;
	}
	public long getBitrateSwitchTime()
	{
		return this.bitrateswitchTime;
	}
	@Override
	public void setBitrateSwitchType(String bitrateswitchType)
	{
		this.bitrateswitchType = bitrateswitchType;
	}
	@Override
	public String getBitrateSwitchType()
	{
		return this.bitrateswitchType;
	}
	/**
	 * Applies one index to both channels, and each falls back to 0 when the index is past its last
	 * representation. With 4 video and 2 audio entries, a choice of 3 gives video 3 and audio 0.
	 * With a count of 0, the limit is -1, so every choice becomes 0.
	 */
	@Override
	public void setCurrentBitrateChoice(int bitrateChoice)
	{
		int tmpVideoBitrate = 0;
		int tmpAudioBitrate = 0;
		if(this.previousAudioBitrateChoice > (this.MPEGDASHHolders.getAudioCount()-1))
			this.previousAudioBitrateChoice = 0;
		if(this.previousVideoBitrateChoice > (this.MPEGDASHHolders.getVideoCount()-1))
			this.previousVideoBitrateChoice = 0;
		
		if(bitrateChoice > (this.MPEGDASHHolders.getVideoCount()-1))
			tmpVideoBitrate = 0;
		else
			tmpVideoBitrate = bitrateChoice;

		if(bitrateChoice > (this.MPEGDASHHolders.getAudioCount()-1))
			tmpAudioBitrate = 0;
		else
			tmpAudioBitrate = bitrateChoice;
			
		// The old choices become the previous ones. run() then sees the difference and repositions
		// each changed channel with updateUsedIndex.
		this.previousAudioBitrateChoice = this.currentAudioBitrateChoice;
		this.previousVideoBitrateChoice = this.currentVideoBitrateChoice;
		this.currentAudioBitrateChoice = tmpAudioBitrate;
		this.currentVideoBitrateChoice = tmpVideoBitrate;
	}
	
	/**
	 * The same rule as setCurrentBitrateChoice, applied to the audio channel only.
	 */
	@Override
	public void setCurrentAudioBitrateChoice(int bitrateChoice)
	{
		if(this.previousAudioBitrateChoice > (this.MPEGDASHHolders.getAudioCount()-1))
			this.previousAudioBitrateChoice = 0;
		if(bitrateChoice > (this.MPEGDASHHolders.getAudioCount()-1))
			bitrateChoice =0;
        this.previousAudioBitrateChoice = this.currentAudioBitrateChoice;
		this.currentAudioBitrateChoice = bitrateChoice;
	}
	/**
	 * The same rule as setCurrentBitrateChoice, applied to the video channel only.
	 */
	@Override
	public void setCurrentVideoBitrateChoice(int bitrateChoice)
	{
		if(this.previousVideoBitrateChoice > (this.MPEGDASHHolders.getVideoCount()-1))
			this.previousVideoBitrateChoice = 0;
		if(bitrateChoice > (this.MPEGDASHHolders.getVideoCount()-1))
			bitrateChoice =0;
        this.previousVideoBitrateChoice = this.currentVideoBitrateChoice;
		this.currentVideoBitrateChoice = bitrateChoice;
	}
	
	@Override
	public void switchContent()
	{
	}
	@Override
	public void setConnectionStr(String connectionStr)
	{
		this.connectionStr = connectionStr;
	}
	@Override
	public String getConnectionStr()
	{
		return this.connectionStr;
	}
	/**
	 * Zeroes the result fields and the byte totals, so getConnectedTime, the rates and the byte
	 * getters read 0. It also flags a reset for run().
	 */
	@Override
	public void ConnectionClose()
	{
		HTTPResultCode = 0;
		HTTPTimeout = true;
		HTTPResultData = "";
		HTTPResultSize = 0;
		HTTPConnectionTime = 0;
		HTTPBytesIn = 0;
		HTTPBytesOut = 0;
		resetConnection();
	}
	public synchronized boolean running()
	{
		return running;
	}

	/**
	 * Stops both helper threads first, then sets quit. notify() wakes a thread waiting on this
	 * object's monitor, so a pending sleep or reconnect wait ends early.
	 */
	public synchronized void quit()
	{
		if(AudioThreadHandler!=null)
		{
			AudioThreadHandler.quit();
		}
		if(VideoThreadHandler!=null)
		{
			VideoThreadHandler.quit();
		}
		quit = true;
		notify();
	}
	public synchronized void setSleepTime(int milliseconds)
	{
		sleepTime = milliseconds;
	}

	/**
	 * Returns the application property, or an empty string when it is absent.
	 */
	public String getApplicationProperty(IApplicationInstance appInstance, String key)
	{
		return appInstance.getProperties().getPropertyStr(key, "");
	}

	@Override
	public void ConnectionStart(boolean clientConnectionstart)
	{
		this.setConnectionStart(clientConnectionstart);
	}

	@Override
	public void run()
	{
		// The helpers are daemon threads, so they do not keep the JVM alive. They are started
		// before any URL is set on them.
		this.AudioThreadHandler = new MPEGDASHHTTPThread(instanceId,this.log);
		this.AudioThreadHandler.setDaemon(true);
		this.AudioThreadHandler.start();
		this.VideoThreadHandler = new MPEGDASHHTTPThread(instanceId,this.log);
		this.VideoThreadHandler.setDaemon(true);
		this.VideoThreadHandler.start();

		// Waits once for initialconnectdelay ms before the first session. quit() can cut the wait
		// short.
		if (initialconnectdelay > 0)
		{
			synchronized(this)
			{
				try
				{
					Thread.currentThread().wait(initialconnectdelay); // sleep until the wait calls notify() to wake up
				}
				catch (Exception e)
				{
					this.log.LogMessage(appInstance.getApplication().getName()+" Application Monitor WorkerClass.run: wait: "+e.toString());
				}
			}
		}

		// quit() ends the inner loop at its next pass, and this loop with it.
		while (!getClientStop() && !quit)
		{
			// A session starts only when ConnectionStart is set, either by setConnectionStart or
			// by the reset path below. Otherwise the outer loop just sleeps for sleepTime.
			if(ConnectionStart)
			{
				ConnectionStart = false;
				ConnectionStop = false;

				// Picks this session's disconnect time as disconnectMinTime plus 0 to
				// disconnectRandTime-1 whole seconds. For example, a minimum of 30000 and a random
				// time of 10 give 30000 to 39000.
				if (disconnectMinTime > 0)
				{
					long connectTime = 0;
					if(disconnectRandTime > 0)
						connectTime = randomGenerator.nextInt(disconnectRandTime)*1000L;
					setDisconnectTime(connectTime+disconnectMinTime);
				}
				if (getStatus())
				{
					if(reconnectTime > 0)
					{
						synchronized(this)
						{
							try
							{
								Thread.currentThread().wait(reconnectTime); // sleep until the wait calls notify() to wake up
							}
							catch (Exception e)
							{
								this.log.LogMessage(appInstance.getApplication().getName()+" Application RTMP Client: wait: "+e.toString());
							}
						}
					}
				}
				// The clock starts before the manifest fetch, and the holders are cleared for it.
				// The session ID and live flag passed to the helpers therefore come from this
				// fetch.
				HTTPConnectionTime = System.currentTimeMillis();
				updateConnectionCount(false);
				updateManifestHolders(true);
				this.AudioThreadHandler.setRemoteID(this.MPEGDASHHolders.getSessionID());
				this.VideoThreadHandler.setRemoteID(this.MPEGDASHHolders.getSessionID());
				this.VideoThreadHandler.setlogMessages(this.MPEGDASHHolders.getisLive());
				// Every session starts at the first representation of each channel.
				this.currentAudioBitrateChoice = 0;
				this.currentVideoBitrateChoice = 0;

				if(HTTPResultCode == 200)
				{}
				
					// A quit that arrived during the waits or the fetch leaves the outer while
					// loop here, and run() ends.
					synchronized(this)
					{
						if (quit)
							break;
					}
				// Each pass updates both channels once and then sleeps for sleepTime. The loop
				// ends on quit, client stop or reset.
				while (true)
				{
					synchronized(this)
					{
						if (quit)
							break;
					}
					// HTTPResultCode holds the last manifest fetch, so a failed initial or
					// refreshed manifest forces a reset on this pass.
					if (HTTPResultCode != 200)
						this.resetConnection = true;

					// Waits reconnectTime, re-arms ConnectionStart and empties the holders. The
					// reset check near the end of the pass then leaves the loop.
					if(resetConnection)
					{
						synchronized(this)
						{
							try
							{
								// wait(0) would wait until notified, so a reconnect time of 0 does not wait.
								if(reconnectTime > 0)
									Thread.currentThread().wait(reconnectTime); // sleep until the wait calls notify() to wake up
							}
							catch (Exception e)
							{
							}
						}
						ConnectionStart =true;
						manifestLoopCheck = 0;
						this.MPEGDASHHolders.clearMPEGDASHHolder();
					}
					// Calling functions for audio channel
					this.AudioHolder = this.MPEGDASHHolders.returnMPEGDASHAudioIndex(currentAudioBitrateChoice);
					this.VideoHolder = this.MPEGDASHHolders.returnMPEGDASHVideoIndex(currentVideoBitrateChoice);
					// On a bitrate switch, the new representation is updated with the segment ID
					// last recorded for that channel.
					if((this.AudioHolder!=null) && (this.currentAudioBitrateChoice != this.previousAudioBitrateChoice))
					{
						this.AudioHolder.updateUsedIndex(MPEGDASHHolders.getAudioSegmentID());
						this.AudioHolder.getAllIndexElements();
					}
					if((this.VideoHolder!=null) && (this.currentVideoBitrateChoice != this.previousVideoBitrateChoice))
					{
						this.VideoHolder.updateUsedIndex(MPEGDASHHolders.getVideoSegmentID());
						this.VideoHolder.getAllIndexElements();
					}
					// Recording the choices here limits the resync above to one pass per change.
					this.previousAudioBitrateChoice = this.currentAudioBitrateChoice;
					this.previousVideoBitrateChoice = this.currentVideoBitrateChoice;
					
					
					if(AudioHolder != null)
					{
						// An empty index resets the session. The helper's flags are set to the
						// state the check below treats as idle, and its last code and the fail
						// count are cleared.
						if(this.AudioHolder.getIndexElementCount() == 0)
						{
							this.HTTPTimeout = true;
							this.HTTPResultData = "";
							this.HTTPResultSize = 0;
							this.resetConnection = true;

							this.AudioThreadHandler.setCurrentCaptureState(true);
							this.AudioThreadHandler.setCurrentCaptureReady(false);
							this.AudioThreadHandler.clearLastHTTPResultCode();
							this.HTTPFailCount = 0;
						}
						// Handing out a URL sets the capture state false and ready true. This
						// check stays false until the helper flips them back, so a channel with a
						// fetch in progress is skipped for the pass.
						if(this.AudioThreadHandler.getCurrentCaptureState() && !this.AudioThreadHandler.getCurrentCaptureReady())
						{
							// The helper's counts are reset after being added, so each transfer is
							// counted once.
							this.HTTPBytesIn += this.AudioThreadHandler.getHTTPInTransfer();
							this.HTTPBytesOut += this.AudioThreadHandler.getHTTPOutTransfer();
							this.AudioThreadHandler.resetHTTPTransfer();
							if(this.AudioThreadHandler.getTotalTime() > this.AudioThreadHandler.getRequiredTime())
							{
							}

							// A non-200 result adds to the shared fail count. The fourth in a row
							// resets the session, and a 200 clears the count.
							if(this.AudioThreadHandler.getLastHTTPResultCode() != 200)
							{
								this.HTTPFailCount++;
								
								if(this.HTTPFailCount > this.HTTPFailCountLimit)
								{
									this.HTTPTimeout = true;
									this.HTTPResultData = "";
									this.HTTPResultSize = 0;
									this.resetConnection = true;

									this.AudioThreadHandler.setCurrentCaptureState(true);
									this.AudioThreadHandler.setCurrentCaptureReady(false);
									this.AudioThreadHandler.clearLastHTTPResultCode();
									this.HTTPFailCount = 0;
								}
							}
							else
								this.HTTPFailCount = 0;
							// On-demand content, where the strategy type chooses a sequential or
							// random next element.
							if(!this.MPEGDASHHolders.getisLive()) 
							{
								this.AudioThreadHandler.resetTotalTime();
								if(this.AudioHolder.getIndexElementCount() > 0) 
								{
									String tempURLElement = "";
									// Both random strategies pick with
									// getNextIndexElementRandom(0). The fast variant allows a
									// quarter of the timescale, so a timescale of 4000 gives 1000.
									if(getStrategyType().equalsIgnoreCase("strategy-mode-continuousrandomseek"))
									{
										// get Random Choice for audio
										tempURLElement =this.AudioHolder.getNextIndexElementRandom(0);
										this.AudioThreadHandler.setRequiredTime(this.AudioHolder.getIndexTimeScale());
									}
									else if(getStrategyType().equalsIgnoreCase("strategy-mode-continuousfastrandomseek"))
									{
										// get Random Choice for audio
										tempURLElement =this.AudioHolder.getNextIndexElementRandom(0);
										this.AudioThreadHandler.setRequiredTime(this.AudioHolder.getIndexTimeScale()/4);
									}
									else
									{
										// Increment element sequentially by once
										this.AudioThreadHandler.setRequiredTime(this.AudioHolder.getIndexTimeScale());
										tempURLElement =this.AudioHolder.getNextIndexElement();
									}

									this.AudioThreadHandler.setHTTPURL("http://"+ipAddress+":"+Port+"/"+connectionStr+"/"+getContentName()+"/"+tempURLElement);
									this.AudioThreadHandler.setCurrentCaptureState(false);
									this.AudioThreadHandler.setCurrentCaptureReady(true);
									// Recording the segment ID lets a later bitrate switch resync
									// to it, and lets the video side use it.
									this.MPEGDASHHolders.setAudioSegmentID(this.AudioHolder.parseElementString(tempURLElement));
								}
							}
							if(this.MPEGDASHHolders.getisLive())
							{
								this.AudioThreadHandler.resetTotalTime();
								if(this.AudioHolder.getIndexElementCount() > 0)
								{
									this.AudioThreadHandler.setRequiredTime(this.AudioHolder.getIndexTimeScale());
									// The live wait depends on the index count n and randomCount
									// r. If n >= 3+r, the wait is half a timescale. Otherwise, if
									// n < 5-r, it is 1.5 timescales. For a timescale of 2000 and
									// r=2, n=5 gives 1000, n=3 or 4 gives 2000 and n=2 gives 3000.
									// A single element adds 15000 more, giving 18000.
									if(this.AudioHolder.getIndexElementCount() >= (3+this.randomCount))
										this.AudioThreadHandler.setRequiredTime(this.AudioHolder.getIndexTimeScale()-(this.AudioHolder.getIndexTimeScale()/2));
									else if(this.AudioHolder.getIndexElementCount() < (5-this.randomCount))
										this.AudioThreadHandler.setRequiredTime(this.AudioHolder.getIndexTimeScale()+(this.AudioHolder.getIndexTimeScale()/2));
									// allow extra time when only one index element is available
									if(this.AudioHolder.getIndexElementCount() == 1)
										this.AudioThreadHandler.setRequiredTime(this.AudioThreadHandler.getRequiredTime()+15000);

									String tempURLElement = this.AudioHolder.getNextIndexElement();
									this.AudioThreadHandler.setHTTPURL("http://"+ipAddress+":"+Port+"/"+connectionStr+"/"+getContentName()+"/"+tempURLElement);
									this.MPEGDASHHolders.setAudioSegmentID(this.AudioHolder.parseElementString(tempURLElement));
									this.AudioThreadHandler.setCurrentCaptureState(false);
									this.AudioThreadHandler.setCurrentCaptureReady(true);
								}
								else
								{
									this.resetConnection = true;
								}
							}
						}
					}
					// Calling functions for video channel
					if(this.VideoHolder != null)
					{
						// The same empty-index handling as audio, applied to the video helper.
						if(this.VideoHolder.getIndexElementCount() == 0)
						{
							this.HTTPTimeout = true;
							this.HTTPResultData = "";
							this.HTTPResultSize = 0;
							this.resetConnection = true;

							this.VideoThreadHandler.setCurrentCaptureState(true);
							this.VideoThreadHandler.setCurrentCaptureReady(false);
							this.VideoThreadHandler.clearLastHTTPResultCode();
							this.HTTPFailCount = 0;
						}

						if(this.VideoThreadHandler.getCurrentCaptureState() && !this.VideoThreadHandler.getCurrentCaptureReady())
						{
							this.HTTPBytesIn += this.VideoThreadHandler.getHTTPInTransfer();
							this.HTTPBytesOut += this.VideoThreadHandler.getHTTPOutTransfer();
							this.VideoThreadHandler.resetHTTPTransfer();
							if(this.VideoThreadHandler.getTotalTime() > this.VideoThreadHandler.getRequiredTime())
							{
								
							}

							// The fail count is shared with audio, so a 200 on either channel
							// clears it.
							if(this.VideoThreadHandler.getLastHTTPResultCode() != 200)
							{
								this.HTTPFailCount++;
								if(this.HTTPFailCount > this.HTTPFailCountLimit)
								{
									this.HTTPTimeout = true;
									this.HTTPResultData = "";
									this.HTTPResultSize = 0;
									this.resetConnection = true;

									this.VideoThreadHandler.setCurrentCaptureState(true);
									this.VideoThreadHandler.setCurrentCaptureReady(false);
									this.VideoThreadHandler.clearLastHTTPResultCode();
									this.HTTPFailCount = 0;
								}
							}
							else
								this.HTTPFailCount = 0;

							if(!this.MPEGDASHHolders.getisLive()) 
							{
								this.VideoThreadHandler.resetTotalTime();
								if(this.VideoHolder.getIndexElementCount() > 0)
								{
									String tempURLElement = "";
									// The on-demand video wait starts at one video timescale. Once
									// an audio segment ID is recorded, it becomes half of the
									// audio helper's required time, so an audio wait of 4000 gives
									// 2000.
									int tempAudioID = this.MPEGDASHHolders.getAudioSegmentID();
									long requiredTimeVideo = this.VideoHolder.getIndexTimeScale();
									if (tempAudioID != 0)
										requiredTimeVideo = this.AudioThreadHandler.getRequiredTime()/2;
									if(getStrategyType().equalsIgnoreCase("strategy-mode-continuousrandomseek"))
									{
										// get Random Choice for video channel
										tempURLElement = this.VideoHolder.getNextIndexElementRandom(this.MPEGDASHHolders.getAudioSegmentID());
										this.VideoThreadHandler.setRequiredTime(requiredTimeVideo);
									}
									else if(getStrategyType().equalsIgnoreCase("strategy-mode-continuousfastrandomseek"))
									{
										// get Random Choice for video channel
										tempURLElement = this.VideoHolder.getNextIndexElementRandom(this.MPEGDASHHolders.getAudioSegmentID());
										this.VideoThreadHandler.setRequiredTime(requiredTimeVideo);
									}
									else
									{
										// get next choice for video index fragment
										tempURLElement = this.VideoHolder.getNextIndexElement();
										this.VideoThreadHandler.setRequiredTime(requiredTimeVideo);
									}

									this.VideoThreadHandler.setHTTPURL("http://"+ipAddress+":"+Port+"/"+connectionStr+"/"+getContentName()+"/"+tempURLElement);
									this.VideoThreadHandler.setCurrentCaptureState(false);
									this.VideoThreadHandler.setCurrentCaptureReady(true);
									this.MPEGDASHHolders.setVideoSegmentID(this.VideoHolder.parseElementString(tempURLElement));

								}
							}
							if(this.MPEGDASHHolders.getisLive()) 
							{
								this.VideoThreadHandler.resetTotalTime();
								if(this.VideoHolder.getIndexElementCount() > 0)
								{
									// Set total time to 1 segment TimeScale for Live streams
									this.VideoThreadHandler.setRequiredTime(this.VideoHolder.getIndexTimeScale());
									// The same live thresholds as audio, computed from the video
									// index count and timescale.
									if(this.VideoHolder.getIndexElementCount() >= (3+this.randomCount))
										this.VideoThreadHandler.setRequiredTime(this.VideoHolder.getIndexTimeScale()-(this.VideoHolder.getIndexTimeScale()/2));
									else if(this.VideoHolder.getIndexElementCount() < (5-this.randomCount))
										this.VideoThreadHandler.setRequiredTime(this.VideoHolder.getIndexTimeScale()+(this.VideoHolder.getIndexTimeScale()/2));
									// allow extra time when only one index element is available
									if(this.VideoHolder.getIndexElementCount() == 1)
										this.VideoThreadHandler.setRequiredTime(this.VideoThreadHandler.getRequiredTime()+15000);
								
									String tempURLElement = this.VideoHolder.getNextIndexElement();
									this.MPEGDASHHolders.setVideoSegmentID(this.VideoHolder.parseElementString(tempURLElement));
								
									this.VideoThreadHandler.setHTTPURL("http://"+ipAddress+":"+Port+"/"+connectionStr+"/"+getContentName()+"/"+tempURLElement);
									this.VideoThreadHandler.setCurrentCaptureState(false);
									this.VideoThreadHandler.setCurrentCaptureReady(true);
								}
								else
								{
									this.resetConnection = true;
								}
							}
						}
					}
					// refresh the manifest periodically for live streams
					if(this.MPEGDASHHolders.getisLive())
					{
						// The refresh passes false, so the holders are not cleared before the new
						// manifest is parsed.
						manifestLoopCheck++;
						if(manifestLoopCheck > 15)
						{
							updateManifestHolders(false);
							manifestLoopCheck = 0;
						}
					}
					// Leaving with ConnectionStart set makes the outer loop open a new session
					// after its sleep.
					if(resetConnection)
					{
						resetConnection = false;
						ConnectionStart =true;
						manifestLoopCheck = 0;
						this.MPEGDASHHolders.clearMPEGDASHHolder();
						if (debug)
						{
						}
						break;
					}
					// quit() can end this sleep early.
					synchronized(this)
					{
						try
						{
							Thread.currentThread().wait(sleepTime); // sleep until the wait calls notify() to wake up
						}
						catch (Exception e) {
						}
					}
					// ConnectionClose also sets resetConnection. The next pass therefore goes
					// through the reset path, which sets ConnectionStart again, so a new session
					// follows.
					if(ConnectionStop)
					{
						ConnectionStop = false;
						ConnectionStart = false;
						ConnectionClose();
					}
					// Leaves the inner loop. The outer condition then ends run() after one more
					// sleep.
					if(getClientStop())
						break;
				}
				// Set here only when the loop was left by quit or client stop while a reset was
				// pending. run() then returns without the outer sleep.
				if(resetConnection)
				{
					resetConnection = false;
					return;
				}
			}
			// The idle sleep between checks of ConnectionStart. quit() can wake it.
			synchronized(this)
			{
				try
				{
					Thread.currentThread().wait(sleepTime); // sleep until the wait calls notify() to wake up
				}
				catch (Exception e) {
				}
			}
		}
		
	}


	//update all of mpegdashHolders
	public void updateManifestHolders(boolean clearHolders)
	{
		try
		{
			// The handler passed to parse was built around MPEGDASHHolders. Any exception from
			// creating the parser through parsing is dropped by the catch below.
			if(this.parser == null)
			{
				this.parser = parserFactory.newSAXParser();
			}
			//Reset all holders manifest, audio and video
			if(clearHolders)
				this.MPEGDASHHolders.clearMPEGDASHHolder();

			// Once the holders contain a manifest URL, that URL is refetched. Otherwise the
			// default path is built; with the defaults it ends in
			// /vod/_definst_/mp4:sample.mp4/manifest_mvlist.mpd.
			if(this.MPEGDASHHolders.getManifestURL().length() > 0)
				URLResult(this.MPEGDASHHolders.getManifestURL() , 0);
			else
				URLResult("http://"+ipAddress+":"+Port+"/"+connectionStr+"/"+getContentName()+"/manifest_mvlist.mpd" , 0);
			// A failed fetch skips parsing, so with clearHolders true the holders stay empty.
			if(this.HTTPTimeout)
				return;
			
			if(this.HTTPResultCode==200 && this.HTTPResultSize > 0)
			{
				// The body was joined without line breaks in URLResult and is handed to the parser
				// as UTF-8 bytes.
				InputSource  streamIn = new InputSource (new ByteArrayInputStream (HTTPResultData.getBytes("utf-8")));
				this.parser.parse(streamIn,this.handler);
			}
		}
		catch (Exception e) {}
	}
	
	public void URLResult(String URL, int timeoutReliable)
	{
		// The URL length counts as outgoing bytes whether or not the request succeeds.
		this.HTTPBytesOut += URL.length();
		// A timeoutReliable of 0 selects the 2000 ms connect timeout, and any other value is used
		// as is. The read timeout is always 2000 ms.
		int connectTimeout = 2000;
		if (timeoutReliable == 0)
			connectTimeout = 2000;
		else
			connectTimeout = timeoutReliable;

		try
		{

			URL parsedUrl = new URL(URL);
			URLConnection connection = parsedUrl.openConnection();
			// Set before the response code is read, so they bind the connect and the headers too.
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(2000);
			
			// For a non-HTTP connection, HTTPResultCode keeps its previous value.
			if (connection instanceof HttpURLConnection)
				this.HTTPResultCode = ((HttpURLConnection)connection).getResponseCode();
			// A non-200 code counts toward the shared fail limit. The fourth in a row zeroes the
			// count and requests a reset.
			if(HTTPResultCode != 200)
			{
				this.HTTPTimeout = true;
				this.HTTPResultData = "";
				this.HTTPResultSize = 0;
				this.HTTPFailCount++;
				if(this.HTTPFailCount > this.HTTPFailCountLimit)
				{
					this.HTTPFailCount = 0;
					this.resetConnection = true;
				}
			}
			else
			{
				this.HTTPResultData = "";
				try
				{
					String inputLine;

					// InputStreamReader decodes with the platform default charset.
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					while ((inputLine = in.readLine()) != null)
					{
						if (inputLine != null)
							this.HTTPResultData += inputLine;
					}
					in.close();
					// Only a complete read marks the client connected and adds the body length, in
					// chars, to HTTPBytesIn.
					this.HTTPTimeout = false;
					this.HTTPResultSize = this.HTTPResultData.length();
					this.HTTPBytesIn += this.HTTPResultSize;
				}
				catch (SocketTimeoutException e) {
					// A read timeout is reported as code 404 with an empty body, so callers treat
					// it as a failed fetch.
					this.HTTPResultData = "DEAD";
					this.HTTPResultCode = 404;
					this.HTTPResultData = "";
					this.HTTPResultSize = 0;
					this.HTTPTimeout = true;
				}
				catch (java.lang.Exception e) {
					// Any other read error ends the same way as a timeout.
					this.HTTPResultData = "DEAD";
					this.HTTPResultCode = 404;
					this.HTTPResultData = "";
					this.HTTPResultSize = 0;
					this.HTTPTimeout = true;
				}
			}
		}
		catch (java.lang.Exception e)
		{
			// Errors while opening the URL or reading the code, including a malformed URL, also
			// end as 404 with no body. These failures do not touch HTTPFailCount.
			this.HTTPResultData = "DEAD";
			this.HTTPResultCode = 404;
			this.HTTPResultData = "";
			this.HTTPResultSize = 0;
			this.HTTPTimeout = true;
		}
	}
}
