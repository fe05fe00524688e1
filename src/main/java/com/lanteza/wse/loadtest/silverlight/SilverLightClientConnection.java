/*
 * Simulates one adaptive-streaming viewer for a load test. It fetches a Manifest over HTTP, parses
 * it with SAX into a holder object, and then keeps handing fragment URLs for the chosen audio and
 * video bitrates to two worker threads. The holder object is shared with both workers. Each worker
 * also exposes a capture state/ready flag pair that this thread polls to see when it is idle. In
 * run, every cycle begins when ConnectionStart is set: it resets the holders, loads the Manifest,
 * then polls the workers every sleepTime ms, collecting their byte counts and giving each idle one
 * its next URL. A cycle ends on repeated failures, on an empty index list, on setClientStop or on
 * quit, which also stops the workers and wakes any wait.
 */
package com.lanteza.wse.loadtest.silverlight;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wse.loadtest.interfaces.ILoadTestClient;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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
 * run must be started through start(). Its waits call wait on Thread.currentThread() inside
 * synchronized(this), which holds the right monitor only when the current thread is this object.
 */
public class SilverLightClientConnection extends Thread implements ILoadTestClient {

	private IApplicationInstance appInstance = null;
	private boolean debug = false;
	
	private int instanceId = 0;
	private String ipAddress = "";
	private int Port = 1935;
	private String connectionStr = "vod/_definst_";
	private String contentStr = "mp4:sample.mp4";//define name of file on server

	//Thread Variables
	boolean running = true;
	/**
	 * Set by quit() under this object's monitor; run reads it under the same monitor and returns
	 * at its next outer check.
	 */
	boolean quit = false;
	boolean repeat = false;
	/**
	 * Milliseconds the inner loop waits between polls of the workers; it is also the pause taken
	 * before leaving a cycle.
	 */
	private int sleepTime = 500;
	private LoadTestLogger log = null;
	
	//HTTP Var
	private int HTTPResultCode = 0;
	/**
	 * Starts true, and only a successful body read in URLResult sets it false, so isConnected
	 * reports false until a Manifest has been fetched.
	 */
	private boolean HTTPTimeout = true;
	private String HTTPResultData = "";
	private int HTTPResultSize = 0;
	private boolean StreamLive = false;
	private long HTTPConnectionTime = 0;
	private long HTTPBytesIn = 0;
	private long HTTPBytesOut= 0;
	private long HTTPConnectionCount = 0;
	/**
	 * Consecutive non-200 results, shared by the Manifest fetch and both workers. A reset happens
	 * once it exceeds HTTPFailCountLimit, i.e. on the 13th failure in a row with the limit of 12.
	 */
	private int HTTPFailCount = 0;
	private int HTTPFailCountLimit = 12;
	
	private long disconnectMinTime = 0;
	private int disconnectRandTime = 0;
	/**
	 * When true at the end of an inner-loop pass, run sets ConnectionStart so that the next outer
	 * pass fetches the Manifest again.
	 */
	private boolean resetConnection = false;
	/**
	 * Computed at each connection start from disconnectMinTime and disconnectRandTime; this class
	 * only stores it for callers to read.
	 */
	private long disconnectTime = 0;
	/**
	 * Milliseconds waited at the top of each outer pass while getStatus() is true; 0 disables the
	 * wait.
	 */
	private long reconnectTime = 5000;
	/**
	 * Milliseconds waited once in run before the first outer pass.
	 */
	private long initialconnectdelay = 100;
	private boolean stopClient = false;
	private String strategyType = "";
	private String bitrateswitchType = "rotate";
	private long bitrateswitchTime = 0;
	/**
	 * Indexes into the holder's audio and video bitrate lists; run uses them to pick the index
	 * holder for each track.
	 */
	private int currentAudioBitrateChoice = 0;
	private int currentVideoBitrateChoice = 0;
	private int previousAudioBitrateChoice = 0;
	private int previousVideoBitrateChoice = 0;
	/**
	 * Filled by the Manifest handler and read by run and by both worker threads.
	 */
	private SilverLightIndexHolders silverLightHolders = null;
	private SAXParserFactory parserFactory = null;
	private SAXParser parser = null;
	private SilverLightManifestParser handler = null;
	/**
	 * Null until run creates the workers, so quit and ConnectionClose check for null first.
	 */
	private SilverLightHTTPThread AudioThreadHandler = null;
	private SilverLightHTTPThread VideoThreadHandler = null;
	private boolean ConnectionStart = false;
	private boolean ConnectionStop = false;
	private boolean Status = false;
	private Random randomGenerator = null;

	public SilverLightClientConnection(int instanceId, boolean debug,
			LoadTestLogger log) {
		super();
		this.instanceId = instanceId;
		this.log = log;
		this.debug = debug;
		this.parserFactory = SAXParserFactory.newInstance();
		// the manifest comes from a remote server, so do not resolve external entities
		try {
			this.parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// feature not supported by this parser, keep its defaults
		}
		this.silverLightHolders = new SilverLightIndexHolders(this.log);
		// The handler writes parsed Manifest entries into the same holder object that run later
		// queries for index entries.
		this.handler = new SilverLightManifestParser(silverLightHolders, this.log);
		this.randomGenerator = new Random();
	}

	@Override
	public long getRemoteID() {
		return 0;
	}

	@Override
	public void setRemoteID(long remoteid) {
	}
	
	@Override
	public void ConnectionStart(boolean value) {
		this.ConnectionStart = value;
	}

	
	public SilverLightHTTPThread getAudioThreadHandler() {
		return this.AudioThreadHandler;
	}
	
	public SilverLightHTTPThread getVideoThreadHandler() {
		return this.VideoThreadHandler;
	}
	

	@Override
	public long getTransferBytesOut() {
		return this.HTTPBytesOut;
	}

	@Override
	public double getTransferBytesOutRate() {
		long time = this.getConnectedTime();
		// Bytes per millisecond of connected time. It returns 0 before a connection has started,
		// which also keeps the division from seeing zero.
		return time == 0 ? 0 : (double) this.HTTPBytesOut / time;
	}

	@Override
	public double getTransferBytesInRate() {
		long time = this.getConnectedTime();
		return time == 0 ? 0 : (double) this.HTTPBytesIn / time;
	}

	@Override
	public double getTransferLoss() {
		return 0;
	}

	@Override
	public long getTransferBytesIn() {
		return this.HTTPBytesIn;
	}

	public void updateBytesIn(long bytes) {
	}

	public void updateBytesOut(long bytes) {
	}

	public void updateTransferBytes() {
	}
	
	public ArrayList<Integer> getCurrentAudioBitrates() {
		return this.silverLightHolders.getAudioBitrates();
	}

	public ArrayList<Integer> getCurrentVideoBitrates() {
		return this.silverLightHolders.getVideoBitrates();
	}
	
	public int getCurrentAudioChoice() {
		return this.currentAudioBitrateChoice;
	}

	public int getCurrentVideoChoice() {
		return this.currentVideoBitrateChoice;
	}
	
	public void setCurrentVideoChoice(int choice) {
		this.currentVideoBitrateChoice = choice;
	}

	public void setCurrentAudioChoice(int choice) {
		this.currentAudioBitrateChoice = choice;
	}
	
	
	public int getCurrentAudioChoiceValue(int choice) {
		int value = 0;
		
		// An out-of-range choice gives 0 instead of throwing; e.g. with bitrates [64000, 128000],
		// choice 1 gives 128000 and choice 2 gives 0.
		if (this.silverLightHolders.getAudioBitrates().size() > choice
				&& this.silverLightHolders.getAudioBitrates().size() > 0) {
			value = this.silverLightHolders.getAudioBitrates().get(choice);
		}

		return value;
	}

	public int getCurrentVideoChoiceValue(int choice) {
		int value = 0;
		
		if (this.silverLightHolders.getVideoBitrates().size() > choice
				&& this.silverLightHolders.getVideoBitrates().size() > 0) {
			value = this.silverLightHolders.getVideoBitrates().get(choice);
		}

		return value;
	}
	
	
	public long getDisconnectMinTime() {
		return this.disconnectMinTime;
	}

	@Override
	public void setDisconnectMinTime(long time) {
		this.disconnectMinTime = time;
	}
	
	@Override
	public int getDisconnectRandTime() {
		return this.disconnectRandTime;
	}

	@Override
	public void setDisconnectRandTime(int time) {
		this.disconnectRandTime = time;
	}

	@Override
	public void setInitialConnectDelay(long delay) {
		this.initialconnectdelay = delay;
	}
	
	@Override
	public long getInitialConnectDelay() {
		return this.initialconnectdelay;
	}
	
	@Override
	public void updateConnectionCount(boolean increment) {
		// Counts up on every call; run calls it once per connection start.
		this.HTTPConnectionCount++;
	}
	
	@Override
	public long getConnectionCount() {
		return this.HTTPConnectionCount ;
	}
	
	@Override
	public void setStrategyType(String strategy) {
		this.strategyType = strategy;
	}

	@Override
	public String getStrategyType() {
		return this.strategyType;
	}

	@Override
	public void setBitrateSwitchTime(long time) {
		this.bitrateswitchTime = time;
	}

	public long getBitrateSwitchTime() {
		return this.bitrateswitchTime;
	}

	@Override
	public void setBitrateSwitchType(String type) {
		this.bitrateswitchType = type;
	}

	@Override
	public String getBitrateSwitchType() {
		return this.bitrateswitchType;
	}
	

	@Override
	public void setClientStop(boolean value) {
		this.stopClient = value;
	}
	
	@Override
	public boolean getClientStop() {
		return this.stopClient;
	}

	public void resetConnection() {
		this.resetConnection = true;
	}

	@Override
	public void setDisconnectTime(long time) {
		this.disconnectTime = time;
	}
	
	@Override
	public long getDisconnectTime() {
		return this.disconnectTime;
	}
	
	@Override
	public void setConnectionStart(boolean value) {
		this.ConnectionStart = value;
	}
	
	@Override
	public void setConnectionStop(boolean value) {
		this.ConnectionStop = value;
	}
	
	@Override
	public boolean getConnectionStart() {
		return this.ConnectionStart;
	}
	
	@Override
	public boolean getConnectionStop() {
		return this.ConnectionStop;
	}
	
	public void setStatus(boolean value) {
		this.Status = value;
	}
	
	public boolean getStatus() {
		return this.Status;
	}
	
	@Override
	public long getReconnectTime() {
		return this.reconnectTime;
	}

	@Override
	public void setReconnectTime(long time) {
		this.reconnectTime = time;
	}

	@Override
	public void setIPAddress(String ipaddress) {
		this.ipAddress = ipaddress;
	}

	@Override
	public String getIPAddress() {
		return this.ipAddress;
	}

	@Override
	public void setPort(int port) {
		this.Port = port;
	}

	@Override
	public void setContentName(String contentname) {
		this.contentStr = contentname;
	}

	@Override
	public String getContentName() {
		String contentName = "";
		
		try {
			// The content name may hold a format specifier filled with the instance id, e.g.
			// "stream%d" for instance 3 gives "stream3". A string String.format rejects, such as
			// "rate 50%", is returned unchanged.
			contentName = String.format(this.contentStr, this.returnInstanceId());
		}
		catch (Exception ex) {
			contentName = this.contentStr;
		}
		
		return contentName;
	}

	@Override
	public void setUnConnected() {
		this.HTTPTimeout = true;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public boolean getDebug() {
		return this.debug;
	}

	@Override
	public void setAppInstance(IApplicationInstance appinst) {
		this.appInstance = appinst;
	}

	@Override
	public long getCreationTime() {
		return this.HTTPConnectionTime;
	}

	@Override
	public long getConnectedTime() {
		// HTTPConnectionTime is 0 until run starts a connection and again after ConnectionClose,
		// so callers get 0 rather than the time since the epoch.
		if (this.HTTPConnectionTime == 0)
			return 0;
		else {
			return System.currentTimeMillis() - this.HTTPConnectionTime;
		}
	}

	@Override
	public int returnInstanceId() {
		return instanceId;
	}

	@Override
	public boolean isConnected() {
		return !this.HTTPTimeout;
	}

	public int getMessagesLossCount() {
		return this.HTTPFailCount;
	}

	public long getMessagesOutBytesRate() {
		// Integer bytes per millisecond since the connection start time.
		return this.HTTPBytesOut/(System.currentTimeMillis()-this.HTTPConnectionTime);
	}
	
	public long getMessagesInBytesRate() {
		return this.HTTPBytesIn/(System.currentTimeMillis()-this.HTTPConnectionTime);
	}
	
	public long getMessagesInBytes() {
		return this.HTTPBytesIn;
	}
	
	public long getMessagesOutBytes() {
		return this.HTTPBytesOut;
	}
	
	public void setStreamLive(boolean status) {
		this.StreamLive = status; 
	}
	
	public boolean getStreamLive() {
		return this.StreamLive;
	}
	
	@Override
	public void setCurrentBitrateChoice(int choice) {
		int adjustAudioChoice = 0;
		int adjustVideoChoice = 0;
		
		if (this.previousAudioBitrateChoice > (this.silverLightHolders.getAudioCount()-1))
			this.previousAudioBitrateChoice = 0;

		if (this.previousVideoBitrateChoice > (this.silverLightHolders.getVideoCount()-1))
			this.previousVideoBitrateChoice = 0;

		
		// The same index applies to both tracks but is clamped to 0 separately for each. With 3
		// video and 1 audio renditions, choice 2 gives video 2 and audio 0. With a count of 0 the
		// bound is -1, so any non-negative choice becomes 0.
		if (choice > (this.silverLightHolders.getVideoCount()-1))
			adjustVideoChoice = 0;
		else
			adjustVideoChoice = choice;
		
		if (choice > (this.silverLightHolders.getAudioCount()-1))
			adjustAudioChoice = 0;
		else
			adjustAudioChoice = choice;

		// The old current choices become the previous ones before the new ones are stored.
		this.previousAudioBitrateChoice = this.currentAudioBitrateChoice;
		this.previousVideoBitrateChoice = this.currentVideoBitrateChoice;
		
		this.currentAudioBitrateChoice = adjustAudioChoice;
		this.currentVideoBitrateChoice = adjustVideoChoice;

	}
	

	/**
	 * A choice past the last audio rendition resets to 0, and the old current choice becomes the
	 * previous one.
	 */
	@Override
	public void setCurrentAudioBitrateChoice(int choice) {
		
		if (this.previousAudioBitrateChoice > (this.silverLightHolders.getAudioCount()-1))
			this.previousAudioBitrateChoice = 0;

		if (choice > (this.silverLightHolders.getAudioCount()-1))
			choice = 0;

		this.previousAudioBitrateChoice = this.currentAudioBitrateChoice;
		this.currentAudioBitrateChoice = choice;
	}
	
	/**
	 * Clamps the choice to 0 against the video rendition count, the same way the audio setter
	 * does.
	 */
	@Override
	public void setCurrentVideoBitrateChoice(int choice) {
		
		if (this.previousVideoBitrateChoice > (this.silverLightHolders.getVideoCount()-1))
			this.previousVideoBitrateChoice = 0;

		if (choice > (this.silverLightHolders.getVideoCount()-1))
			choice = 0;

		this.previousVideoBitrateChoice = this.currentVideoBitrateChoice;
		this.currentVideoBitrateChoice = choice;
	}
	
	@Override
	public void switchContent() {
		
	}

	@Override
	public void setConnectionStr(String connectionstr) {
		this.connectionStr = connectionstr;
	}

	@Override
	public String getConnectionStr() {
		return this.connectionStr;
	}
	
	@Override
	public void ConnectionClose() {
		//stop the stream sending
		this.HTTPResultCode = 0;
		this.HTTPTimeout = true;
		this.HTTPResultData = "";
		this.HTTPResultSize = 0;
		this.setStreamLive(false);
		// Zeroing the start time makes getConnectedTime and the rate getters report 0 until the
		// next start.
		this.HTTPConnectionTime = 0;
		this.HTTPBytesIn = 0;
		this.HTTPBytesOut = 0;
		
		// Puts each worker into the state=true, ready=false pair. run treats that pair as idle and
		// free to take a new URL.
		if (this.AudioThreadHandler != null) {
			this.AudioThreadHandler.setCurrentCaptureState(true);
			this.AudioThreadHandler.setCurrentCaptureReady(false);
		}
		
		if (this.VideoThreadHandler != null) {
			this.VideoThreadHandler.setCurrentCaptureState(true);
			this.VideoThreadHandler.setCurrentCaptureReady(false);
		}
		
		this.silverLightHolders.resetHolders();
		// ends the inner loop, so the cycle restarts with a fresh Manifest
		this.resetConnection = true;
	}
	

	
	public synchronized boolean running() {
		return this.running;
	}

	/**
	 * Stops both workers, if they exist, before flagging this thread.
	 */
	public synchronized void quit() {
		if (this.VideoThreadHandler != null)
			this.VideoThreadHandler.quit();

		if (this.AudioThreadHandler != null)
			this.AudioThreadHandler.quit();
		
		this.quit = true;
		// Wakes a wait in run early. Those waits are on this same object, so a long reconnect or
		// Manifest-failure wait does not delay the exit.
		notify();
	}

	public synchronized void setSleepTime(int value) {
		this.sleepTime = value;
	}

	/**
	 * Reads a string property of the given application instance, with an empty string as the
	 * default.
	 */
	public String getApplicationProperty(IApplicationInstance appInst,String param) {
		return appInst.getProperties().getPropertyStr(param, "");
	}
	
	@Override
	public void run() {
		// The workers are created each time run starts and share the holder object; as daemon
		// threads they do not keep the JVM alive.
		this.AudioThreadHandler = new SilverLightHTTPThread(this.instanceId, this.log);
		this.AudioThreadHandler.setSilverHolders(this.silverLightHolders);
		this.AudioThreadHandler.setHolderType("audio");
		this.AudioThreadHandler.setDaemon(true);
		this.AudioThreadHandler.start();

		this.VideoThreadHandler = new SilverLightHTTPThread(this.instanceId, this.log);
		this.VideoThreadHandler.setSilverHolders(this.silverLightHolders);
		this.VideoThreadHandler.setHolderType("video");
		this.VideoThreadHandler.setDaemon(true);
		this.VideoThreadHandler.start();
		
		SilverLightIndexHolder audioIndexHolder = null;
		SilverLightIndexHolder videoIndexHolder = null;

        // The wait releases the monitor taken by synchronized(this), so quit's notify can end it
        // early.
        if (this.initialconnectdelay > 0) {
                synchronized(this) { 
                	try {
                		Thread.currentThread().wait(this.initialconnectdelay);
                	} catch (Exception exc) {
                		this.log.LogMessage(this.appInstance.getApplication().getName() + " Application Monitor WorkerClass.run: wait: " + exc.toString());
                	}
                }
        }

		// Each outer pass waits for reconnects if needed, checks quit, runs at most one connection
		// cycle, then waits 2000 ms.
		while (!this.getClientStop()) {
			
			// are we re-connecting
			if (this.getStatus() && this.reconnectTime > 0) {
					synchronized(this) {
						try {
							Thread.currentThread().wait(this.reconnectTime);
						} catch (Exception exc) {
							this.log.LogMessage(this.appInstance.getApplication().getName() + " Application RTMP Client: wait: " + exc.toString());
						}
					}
			}
			

			//check to see if we are exiting the thread
			synchronized(this) {
				if (this.quit)
					return;
			}

			// should we (re)connect
			if (this.ConnectionStart) {
				
				// Clearing the flags first means a start requested during this cycle triggers the
				// next one.
				this.ConnectionStart = false;
				this.ConnectionStop = false;
				// The disconnect time is min plus a whole number of seconds below the random
				// limit. E.g. min 30000 and rand 10 give 30000 to 39000. When min is 0 the
				// previous value is kept.
				if (this.disconnectMinTime > 0) {
					long disconnectDelay = 0;
					
					if (this.disconnectRandTime > 0)
						disconnectDelay =  this.randomGenerator.nextInt(this.disconnectRandTime) * 1000L;
					
					this.setDisconnectTime(this.disconnectMinTime + disconnectDelay);
				}
				
				// Marks the start of this connection for getConnectedTime and the rate getters.
				this.HTTPConnectionTime = System.currentTimeMillis();
				
				//Init the holders for the extracted index times
				this.silverLightHolders.resetHolders();
				this.updateConnectionCount(false);
				
				// load up the silverlight holders
				this.updateManifestHolders();
				this.AudioThreadHandler.setisLive(this.silverLightHolders.getisLive());
				this.VideoThreadHandler.setisLive(this.silverLightHolders.getisLive());
				// Repeats only through the continue below; every other path reaches the break at
				// the end, so one pass either keeps polling or leaves the cycle.
				while(true)   {
					
					//check to see if we are exiting the thread
					synchronized(this) {
						// After quit, waits one sleepTime and leaves the cycle; the outer loop
						// then returns at its quit check.
						if (this.quit) {
							try {
								Thread.currentThread().wait(this.sleepTime);
							} catch (Exception exc) {
								// ignored, leaving the connection cycle anyway
							}
							break;
						}
					}
					
					// get current index for audio and video
					
					audioIndexHolder = this.silverLightHolders.returnSilverLightAudioIndex(this.currentAudioBitrateChoice);
					videoIndexHolder = this.silverLightHolders.returnSilverLightVideoIndex(this.currentVideoBitrateChoice);

					// A null holder skips the audio track for this pass.
					if (audioIndexHolder != null) {
						
						// No audio index elements ends the cycle: the worker is set idle, its last
						// result is cleared and the shared fail count restarts.
						if (this.silverLightHolders.getIndexAudioElementCount() == 0) {
							this.HTTPTimeout = true;
							this.HTTPResultData = "";
							this.HTTPResultSize = 0;
							this.resetConnection = true;
							this.AudioThreadHandler.setCurrentCaptureState(true);
							this.AudioThreadHandler.setCurrentCaptureReady(false);
							this.AudioThreadHandler.clearLastHTTPResultCode();
							this.HTTPFailCount = 0;
						}
						
						// Only an idle worker (state true, ready false) has its byte counts
						// harvested and gets a new URL. A busy worker is left alone until a later
						// pass.
						if (this.AudioThreadHandler.getCurrentCaptureState() == true && this.AudioThreadHandler.getCurrentCaptureReady() == false) {
							this.HTTPBytesIn += this.AudioThreadHandler.getHTTPInTransfer();
							this.HTTPBytesOut += this.AudioThreadHandler.getHTTPOutTransfer();
							// Resetting right after adding means each transfer is counted once.
							this.AudioThreadHandler.resetHTTPTransfer();

							if (this.AudioThreadHandler.getTotalTime() > this.AudioThreadHandler.getRequiredTime()) {
								// wait longer
							}
							
							// The audio and video workers feed the same counter, so a 200 on
							// either track clears failures seen on the other.
							if (this.AudioThreadHandler.getLastHTTPResultCode() != 200) {
								this.HTTPFailCount++;
								if (this.HTTPFailCount > this.HTTPFailCountLimit) {
									this.HTTPTimeout = true;
									this.HTTPResultData = "";
									this.HTTPResultSize = 0;
									this.resetConnection = true;
									this.AudioThreadHandler.setCurrentCaptureState(true);
									this.AudioThreadHandler.setCurrentCaptureReady(false);
									this.AudioThreadHandler.clearLastHTTPResultCode();
									this.HTTPFailCount = 0;
								}
							} else {
								this.HTTPFailCount = 0;
							}
		
							// For non-live content, start times come from the index list plus a
							// running delta, and the worker is given a required time.
							if (this.silverLightHolders.getisLive() == false) {
		
								this.AudioThreadHandler.resetTotalTime();
								if (this.silverLightHolders.getIndexAudioElementCount() > 0) {
									// calc the next time in the list timing
									long nextAudioIndexElement = this.silverLightHolders.getNextAudioIndexElement();
									long audioFragmentDelta = this.silverLightHolders.getAudioFragmentDelta();
									
									// The delta is read before updateAudioFragmentDelta receives
									// this element, so the start time uses the earlier delta plus
									// the new element.
									this.silverLightHolders.updateAudioFragmentDelta(nextAudioIndexElement);
									// Scales index units by timescale/1000 with integer division.
									// E.g. element 20,000,000 with timescale 10,000,000 gives
									// 20,000,000 / 10,000 = 2000.
									this.AudioThreadHandler.setRequiredTime(nextAudioIndexElement/(audioIndexHolder.getIndexTimeScale()/1000));
		
									// The index URL template has its {bitrate} and {start time}
									// placeholders replaced, e.g. bitrate 64000 and start 20000000
									// are inserted as decimal text.
									String indexURL = audioIndexHolder.getIndexURL().replace("{bitrate}", String.valueOf(audioIndexHolder.getIndexBitrate())).replace(
											"{start time}", String.valueOf(nextAudioIndexElement+audioFragmentDelta));
									
									this.AudioThreadHandler.setIndexHolder(audioIndexHolder);
									this.AudioThreadHandler.setHTTPURL("http://" + this.ipAddress + ":" + this.Port + "/" + this.connectionStr + "/" + this.getContentName()+ "/" + indexURL);
		
									// Flipping the pair to state=false, ready=true hands the new
									// URL to the worker. It is idle again once it sets the pair
									// back.
									this.AudioThreadHandler.setCurrentCaptureState(false);
									this.AudioThreadHandler.setCurrentCaptureReady(true);
								}							
							}
							
							if (this.silverLightHolders.getisLive() == true) {
		
								this.AudioThreadHandler.resetTotalTime();
								if (this.silverLightHolders.getIndexAudioElementCount() > 0) {
									// calc the next time in the list timing
									long nextAudioIndexElement = this.silverLightHolders.getNextAudioIndexElement();
									
									String indexURL = audioIndexHolder.getIndexURL().replace("{bitrate}", String.valueOf(audioIndexHolder.getIndexBitrate())).replace(
											"{start time}", String.valueOf(nextAudioIndexElement));
									
									this.AudioThreadHandler.setIndexHolder(audioIndexHolder);
									// For live content the worker also gets the fragment list from
									// the holders, and the start time is taken without any delta.
									this.AudioThreadHandler.setElementListPointer(this.silverLightHolders.getAudioFragmentList());
									this.AudioThreadHandler.setHTTPURL("http://" + this.ipAddress + ":" + this.Port + "/" + this.connectionStr + "/" + this.getContentName()+ "/" + indexURL);
		
									this.AudioThreadHandler.setCurrentCaptureState(false);
									this.AudioThreadHandler.setCurrentCaptureReady(true);
		
								} else {
									// A live stream with no index elements left restarts the
									// cycle, so the Manifest is fetched again.
									this.resetConnection = true;
								}
							}
						}
					}
					// The video track follows the same steps as audio, with its own worker and
					// index counts.
					if (videoIndexHolder != null) {
						
						if (this.silverLightHolders.getIndexVideoElementCount() == 0) {
							this.HTTPTimeout = true;
							this.HTTPResultData = "";
							this.HTTPResultSize = 0;
							this.resetConnection = true;
							this.VideoThreadHandler.setCurrentCaptureState(true);
							this.VideoThreadHandler.setCurrentCaptureReady(false);
							this.VideoThreadHandler.clearLastHTTPResultCode();
							this.HTTPFailCount = 0;
						}
						
						if (this.VideoThreadHandler.getCurrentCaptureState() == true && this.VideoThreadHandler.getCurrentCaptureReady() == false) {
							this.HTTPBytesIn += this.VideoThreadHandler.getHTTPInTransfer();
							this.HTTPBytesOut += this.VideoThreadHandler.getHTTPOutTransfer();
							this.VideoThreadHandler.resetHTTPTransfer();

							if (this.VideoThreadHandler.getTotalTime() > this.VideoThreadHandler.getRequiredTime()) {
								// wait longer
							}
							
							// A video failure adds to the same counter the audio track uses.
							if (this.VideoThreadHandler.getLastHTTPResultCode() != 200) {
								this.HTTPFailCount++;
								if (this.HTTPFailCount > this.HTTPFailCountLimit) {
									this.HTTPTimeout = true;
									this.HTTPResultData = "";
									this.HTTPResultSize = 0;
									this.resetConnection = true;
									this.VideoThreadHandler.setCurrentCaptureState(true);
									this.VideoThreadHandler.setCurrentCaptureReady(false);
									this.VideoThreadHandler.clearLastHTTPResultCode();
									this.HTTPFailCount = 0;
								}
							} else {
								this.HTTPFailCount = 0;
							}
		
							if (this.silverLightHolders.getisLive() == false) {
		
								this.VideoThreadHandler.resetTotalTime();
								if (this.silverLightHolders.getIndexVideoElementCount() > 0) {
									// calc the next time in the list timing
									long nextVideoIndexElement = this.silverLightHolders.getNextVideoIndexElement();
									long videoFragmentDelta = this.silverLightHolders.getVideoFragmentDelta();
									
									this.silverLightHolders.updateVideoFragmentDelta(nextVideoIndexElement);
									this.VideoThreadHandler.setRequiredTime(nextVideoIndexElement/(videoIndexHolder.getIndexTimeScale()/1000));
		
									String indexURL = videoIndexHolder.getIndexURL().replace("{bitrate}", String.valueOf(videoIndexHolder.getIndexBitrate())).replace(
											"{start time}", String.valueOf(nextVideoIndexElement+videoFragmentDelta));
									
									this.VideoThreadHandler.setIndexHolder(videoIndexHolder);
									this.VideoThreadHandler.setHTTPURL("http://" + this.ipAddress + ":" + this.Port + "/" + this.connectionStr + "/" + this.getContentName()+ "/" + indexURL);
		
									this.VideoThreadHandler.setCurrentCaptureState(false);
									this.VideoThreadHandler.setCurrentCaptureReady(true);
								}							
							}
							
							if (this.silverLightHolders.getisLive() == true) {
		
								this.VideoThreadHandler.resetTotalTime();
								if (this.silverLightHolders.getIndexVideoElementCount() > 0) {
									// calc the next time in the list timing
									long nextVideoIndexElement = this.silverLightHolders.getNextVideoIndexElement();
									
									String indexURL = videoIndexHolder.getIndexURL().replace("{bitrate}", String.valueOf(videoIndexHolder.getIndexBitrate())).replace(
											"{start time}", String.valueOf(nextVideoIndexElement));
									
									this.VideoThreadHandler.setIndexHolder(videoIndexHolder);
									this.VideoThreadHandler.setElementListPointer(this.silverLightHolders.getVideoFragmentList());
									this.VideoThreadHandler.setHTTPURL("http://" + this.ipAddress + ":" + this.Port + "/" + this.connectionStr + "/" + this.getContentName()+ "/" + indexURL);
		
									this.VideoThreadHandler.setCurrentCaptureState(false);
									this.VideoThreadHandler.setCurrentCaptureReady(true);
		
								} else {
									this.resetConnection = true;
								}
							}
						}
					}

					// Turning the reset flag into ConnectionStart makes the next outer pass start
					// a new cycle with a fresh Manifest.
					if (this.resetConnection) {
						this.resetConnection = false;
						this.ConnectionStart = true;
						if (this.getDebug()) {
						}
					} else {
						// Waits between polls; quit's notify can end this early.
						synchronized(this) {
							try {
								Thread.currentThread().wait(this.sleepTime);
							} catch (Exception exc) {
								this.log.LogMessage(this.appInstance.getApplication().getName() + " Application Monitor WorkerClass.run: wait: " + exc.toString());
							}
						}
						

						// Keeps polling unless setClientStop was called during the wait.
						if (!this.getClientStop())
							continue;

						this.ConnectionStop = false;
						this.ConnectionStart = false;
						// On client stop, clears the connection state and the workers' flags; the
						// outer loop then ends because getClientStop is true.
						this.ConnectionClose();
					}

					// pause briefly before leaving this connection cycle
					synchronized(this) {
						try {
							Thread.currentThread().wait(this.sleepTime);
						} catch (Exception exc) {
							// ignored, leaving the connection cycle anyway
						}
					}
					break;

				}
			}
			
			// Paces the outer loop at 2000 ms between checks for a new ConnectionStart.
			synchronized(this) {
				try {
					Thread.currentThread().wait(2000);
				} catch (Exception exc) {
					this.log.LogMessage(this.appInstance.getApplication().getName() + " Application RTMP Client: wait: " + exc.toString());
				}
			}
		} //while

	}
	
	

	/**
	 * Builds a new parser for each call and feeds the fetched Manifest text to the handler, which
	 * fills the shared holders.
	 */
	public void updateManifestHolders() {
		String manifestURL = "";
		
		try{			  
	        //get a new instance of parser
	        this.parser = this.parserFactory.newSAXParser();
	        
	        // The Manifest sits under the same base path as the fragment URLs, at the fixed name
	        // Manifest.
	        manifestURL = "http://" + this.ipAddress + ":" + this.Port + "/" + this.connectionStr + "/" + this.getContentName()+ "/Manifest";
	        URLResult(manifestURL, 0);

			// A failed fetch flags a reset even if the status code checks below would pass.
			if (this.HTTPTimeout == true)
				this.resetConnection = true;
			
	        //parse the manifest with the handler
			if (this.HTTPResultCode == 200 && this.HTTPResultSize > 0) {
				// The text is re-encoded as UTF-8 bytes so the parser reads a byte stream.
				this.parser.parse(new InputSource(new ByteArrayInputStream(this.HTTPResultData.getBytes("utf-8"))), this.handler); 
			} else {
				this.resetConnection = true;
                synchronized(this) { 
					try { 
						// After a failed fetch, waits 10000 ms before the inner loop runs; quit's
						// notify can end it early.
						Thread.currentThread().wait(10000); 
					} catch (Exception exc) { 
						this.log.LogMessage(this.appInstance.getApplication().getName() + " Application Monitor WorkerClass.run: wait: " + exc.toString()); 
					} 
				} 
			}
		}catch(Exception e){
			this.log.LogMessage("Parse error is '" + e.toString() + "'");
			this.HTTPTimeout = true;
			this.resetConnection = true;
		}		
	}

	/**
	 * Fetches a URL and leaves the outcome in the HTTPResult fields and the byte counters. A
	 * timeout of 0 means 2000 ms for connecting; reading always uses 2000 ms.
	 */
	public void URLResult(String inputurl, int timeout) {

		URL urlToOpen;
		URLConnection uc;
		
		// The URL length is counted as the bytes sent for the request.
		HTTPBytesOut+=inputurl.length();
		if (timeout == 0) timeout=2000;

		try {
			urlToOpen = new URL(inputurl);
			uc = urlToOpen.openConnection();
			uc.setConnectTimeout(timeout);
			uc.setReadTimeout(2000);
			// For a connection that is not HTTP, the previous result code stays in place.
			if (uc instanceof HttpURLConnection)
				HTTPResultCode = ((HttpURLConnection) uc).getResponseCode();
			if (HTTPResultCode != 200) {
				HTTPTimeout=true;
				HTTPResultData = "";
				HTTPResultSize = 0;
				HTTPFailCount ++;
				// Past the limit, the count restarts and a reset is flagged. The caller also
				// checks HTTPTimeout, which is already true here.
				if (HTTPFailCount > HTTPFailCountLimit) {
					HTTPFailCount = 0;
					resetConnection = true;
				}
			} else {
				try {
					InputStreamReader isr = new InputStreamReader(uc.getInputStream());
						 
					StringBuffer  out = new StringBuffer();
					Reader in = new BufferedReader(isr);
					
					// Reads character by character until -1. HTTPResultSize and the bytes added to
					// HTTPBytesIn are therefore character counts in the platform default charset.
					for (int ch; (ch=in.read())>-1;)
						out.append((char)ch);
					in.close();
					HTTPTimeout = false;
					HTTPResultData = out.toString();
					HTTPResultSize = HTTPResultData.length();
					HTTPBytesIn+=HTTPResultSize;

				} catch (SocketTimeoutException ste) { 
					HTTPResultData = "DEAD";
					HTTPResultCode = 404;
					HTTPResultData = "";
					HTTPResultSize = 0;
					HTTPTimeout = true;
				} catch (Exception inner) { 
					HTTPResultData = "DEAD";
					HTTPResultCode = 404;
					HTTPResultData = "";
					HTTPResultSize = 0;
					HTTPTimeout = true;
				}
			}

		} catch (Exception ex) {
			HTTPResultData = "DEAD";
			HTTPResultCode = 404;
			HTTPResultData = "";
			HTTPResultSize = 0;
			HTTPTimeout = true;
		}

	}

	
}
