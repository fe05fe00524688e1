package com.lanteza.wse.loadtest.rtsp;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wse.loadtest.interfaces.ILoadTestClient;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

public class RTSPClientConnection extends Thread implements ILoadTestClient
{
	/**
	 * Must be set with setAppInstance before starting or closing, because ConnectionStart and
	 * ConnectionClose use it directly.
	 */
	private IApplicationInstance appInstance = null;
	private int instanceId = 0; // Back links to the client
	private long remoteID = 0; // Back links to the server
	// Connection Parameters
	private String ipAddress = "127.0.0.1";
	private int Port = 1935;
	private String connectionStr = "live/_definst_/";
	private String contentStr = "myStream";
	// End Connection PArameters
	private boolean connected = false;
	boolean quit = false; // Flag to quit thread
	boolean repeat = false; // Flag to reconnect
	private LoadTestLogger log = null;
	private boolean debug = false;
	/**
	 * Epoch milliseconds of the latest connect or start. getConnectedTime measures from it, and
	 * getCreationTime returns it.
	 */
	private long RTSPConnectionTime = 0;
	/**
	 * Counts every updateConnectionCount call, whether a connect or a disconnect.
	 */
	private long RTSPConnectionCount = 0;
	/**
	 * Set by ConnectionStart to disconnectMinTime plus a random whole number of seconds.
	 */
	private long disconnectTime = 0;
	private long disconnectMinTime = 0;
	/**
	 * Exclusive upper bound, in seconds, of the random part added to disconnectMinTime.
	 */
	private int disconnectRandTime = 0;
	private long reconnectTime = 5000;
	private long initialconnectdelay = 0;
	private String strategyType = "";
	private String bitrateswitchType = "rotate";
	private long bitrateswitchTime = 0;

	private boolean stopClient = false;

	/**
	 * Written by other threads and acted on by run at its next wake-up, so a request can wait up
	 * to 5 seconds.
	 */
	private boolean ConnectionStart = false;
	private boolean ConnectionStop = false;
	/**
	 * Read by run to decide on the reconnect wait, and cleared after each start.
	 */
	private boolean Status = false;

	private Random randomGenerator = null;

	public RTSPClientConnection(int id, boolean debug, LoadTestLogger log)
	{
		this.instanceId = id;
		this.debug = debug;
		this.log = log;
		randomGenerator = new Random();

	}

	/**
	 * Looks up the caster by the name ConnectionStart used, then its stream's counter. A failure
	 * or null at any of the three steps gives null.
	 */
	public IOPerformanceCounter getCasterPerformanceCounter()
	{
		MediaCasterStreamItem item = null;
		IOPerformanceCounter ioPerformance = null;
		try
		{
			item = appInstance.getMediaCasterStreams().getMediaCaster(getContentName() + "-" + instanceId + ".stream");
		}
		catch (Exception ex)
		{
			item = null;
		}
		if (item == null)
			return null;
		IMediaCaster mediaCaster = null;
		try
		{
			mediaCaster = item.getMediaCaster();
		}
		catch (Exception e)
		{
			mediaCaster = null;
		}
		if (mediaCaster == null)
			return null;
		try
		{
			ioPerformance = mediaCaster.getStream().getMediaIOPerformance();
		}
		catch (Exception e)
		{
			ioPerformance = null;
		}

		return ioPerformance;
	}

	/**
	 * Each traffic getter resolves the counter again on every call and returns 0 when none is
	 * found, such as before the first start or after closing.
	 */
	public long getTransferBytesOut()
	{
		IOPerformanceCounter pc = getCasterPerformanceCounter();
		if (pc == null)
			return 0;
		return pc.getMessagesOutBytes();
	}

	public double getTransferBytesOutRate()
	{
		IOPerformanceCounter pc = getCasterPerformanceCounter();
		if (pc == null)
			return 0;
		return pc.getMessagesOutBytesRate();
	}

	/**
	 * Returns the lost-bytes total, not a rate.
	 */
	public double getTransferLoss()
	{
		IOPerformanceCounter pc = getCasterPerformanceCounter();
		if (pc == null)
			return 0;
		return pc.getMessagesLossBytes();
	}

	public double getTransferBytesInRate()
	{
		IOPerformanceCounter pc = getCasterPerformanceCounter();
		if (pc == null)
			return 0;
		return pc.getMessagesInBytesRate();
	}

	public long getTransferBytesIn()
	{
		IOPerformanceCounter pc = getCasterPerformanceCounter();
		if (pc == null)
			return 0;
		return pc.getMessagesInBytes();
	}

	/**
	 * Records a connect (status true) or a disconnect; only a connect resets the timestamp that
	 * getConnectedTime measures from.
	 */
	public void updateConnectionCount(boolean status)
	{
		connected = status;
		RTSPConnectionCount++;
		if (status)
		{
			RTSPConnectionTime = System.currentTimeMillis();
		}
	}

	public long getConnectedTime()
	{
		return System.currentTimeMillis() - RTSPConnectionTime;
	}

	public long getConnectionCount()
	{
		return RTSPConnectionCount;
	}

	public void setReconnectTime(long reconnecttime)
	{
		reconnectTime = reconnecttime;
	}

	public long getReconnectTime()
	{
		return reconnectTime;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setConnectionStart(boolean status)
	{
		ConnectionStart = status;
	}

	public void setConnectionStop(boolean status)
	{
		ConnectionStop = status;
	}

	public boolean getConnectionStart()
	{
		return ConnectionStart;
	}

	public boolean getConnectionStop()
	{
		return ConnectionStop;
	}

	public void setClientStop(boolean stopClient)
	{
		this.stopClient = stopClient;
	}

	public boolean getClientStop()
	{
		return stopClient;
	}

	public void setStatus(boolean status)
	{
		Status = status;
	}

	public boolean getStatus()
	{
		return Status;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setRemoteID(long ID)
	{
		remoteID = ID;
	}

	public long getRemoteID()
	{
		return remoteID;
	}

	public long getDisconnectMinTime()
	{
		return disconnectMinTime;
	}

	public void setDisconnectMinTime(long disconnecttime)
	{
		disconnectMinTime = disconnecttime;
	}

	public int getDisconnectRandTime()
	{
		return disconnectRandTime;
	}

	public void setDisconnectRandTime(int disconnecttime)
	{
		disconnectRandTime = disconnecttime;
	}

	public long getInitialConnectDelay()
	{
		return initialconnectdelay;
	}

	public void setInitialConnectDelay(long connectdelay)
	{
		initialconnectdelay = connectdelay;
	}

	public void setStrategyType(String strategy)
	{
		strategyType = strategy;
	}

	public String getStrategyType()
	{
		return strategyType;
	}

	public void setBitrateSwitchTime(long bitrateswitchtime)
	{
		bitrateswitchTime = bitrateswitchtime;
	}

	public long getBitrateSwitchTime()
	{
		return bitrateswitchTime;
	}

	public void setBitrateSwitchType(String bitrateswitchtype)
	{
		bitrateswitchType = bitrateswitchtype;
	}

	public String getBitrateSwitchType()
	{
		return bitrateswitchType;
	}

	public long getCreationTime()
	{
		return RTSPConnectionTime;
	}

	public void setDisconnectTime(long time)
	{
		disconnectTime = time;
	}

	public long getDisconnectTime()
	{
		return disconnectTime;
	}

	public void setIPAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Bitrate choice and content switching have no effect for this client, which pulls the single
	 * URL written to the stream file.
	 */
	public void setCurrentBitrateChoice(int choice)
	{

	}

	public void setCurrentAudioBitrateChoice(int choice)
	{

	}

	public void setCurrentVideoBitrateChoice(int choice)
	{

	}

	public void switchContent()
	{

	}

	public void setConnectionStr(String connectionStr)
	{
		this.connectionStr = connectionStr;
	}

	public String getConnectionStr()
	{
		return connectionStr;
	}

	public void setContentName(String contentName)
	{
		// The content name may contain a %d that getContentName fills with the Client ID
		contentStr = contentName;
	}

	/**
	 * Fills a format specifier in contentStr with the instance ID: "stream%d" for client 7 gives
	 * "stream7". A name with no specifier comes back unchanged, and a malformed pattern falls back
	 * to the raw name.
	 */
	public String getContentName()
	{
		String contentString = "";
		try
		{
			contentString = String.format(contentStr, returnInstanceId());
		}
		catch (Exception e)
		{
			contentString = contentStr;
		}
		return contentString;
	}

	public void setPort(int port)
	{
		Port = port;
	}

	public int returnInstanceId()
	{
		return instanceId;
	}

	/**
	 * The caster is stopped only if it exists, but the stream file is deleted whether or not a
	 * caster was found.
	 */
	public void ConnectionClose()
	{
		MediaCasterStreamItem mcsi = appInstance.getMediaCasterStreams().getMediaCaster(
				getContentName() + "-" + instanceId + ".stream");
		if (mcsi != null)
		{
			appInstance.stopMediaCasterStream(getContentName() + "-" + instanceId + ".stream");
			if (getDebug())
			{
				log.LogMessage("RTSP:Client:ClientID-" + instanceId + ":RemoteID-" + getRemoteID()
						+ ":StreamName-" + getContentName() + ":Status-Closing connection");
			}
			setUnConnected();
		}

		File tempFile;

		tempFile = new File(appInstance.getStreamStorageDir() + "/" + getContentName() + "-" + instanceId
				+ ".stream");
		tempFile.delete();
	}

	/**
	 * The same name is used for the file, the caster lookup, start and stop; all must agree for
	 * the caster to be found.
	 */
	public String getDestinMediaCasterName()
	{
		return getContentName() + "-" + instanceId + ".stream";
	}

	/**
	 * Each pass waits on this object's monitor. When run executes on this thread, currentThread()
	 * is this object, so quit's notify can end the wait early.
	 */
	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				// The stop request and quit() are checked under the lock before waiting, so they win
				// over any pending start or stop.
				if (getClientStop() || quit)
				{
					ConnectionStop = false;
					ConnectionStart = false;
					ConnectionClose();
					break;
				}
				try
				{
					this.currentThread().wait(5000);
				}
				catch (Exception e)
				{

				}
			}

			// Starting clears a pending stop, so when both flags are set in one pass only the
			// start runs.
			if (ConnectionStart)
			{
				ConnectionStart = false;
				ConnectionStop = false;
				// With the status flag set and a positive reconnect time, waits that long before
				// starting; 5000 gives a 5 second pause.
				if ((getStatus()) && (getReconnectTime() > 0))
				{
					synchronized (this)
					{
						try
						{
							this.currentThread().wait(getReconnectTime());
						}
						catch (Exception e)
						{

						}
					}
				}

				// setStatus(false) afterwards means the reconnect wait applies only to the first
				// start after the flag is set.
				ConnectionStart(Status);
				setStatus(false);
			}

			// A stop closes the caster but keeps the thread running, ready for a later start.
			if (ConnectionStop)
			{
				ConnectionStop = false;
				ConnectionStart = false;
				ConnectionClose();
			}
		}

	}

	public void ConnectionStart(boolean status)
	{
		RTSPConnectionTime = System.currentTimeMillis();
		long disconnectTimeRand = 0;
		// With disconnectMinTime 60000 and disconnectRandTime 30, nextInt picks 0 to 29 (say 12),
		// so disconnectTime is 72000. With disconnectMinTime 0 the previous disconnectTime is
		// kept.
		if (disconnectMinTime > 0)
		{
			if (disconnectRandTime > 0)
			{
				disconnectTimeRand = (randomGenerator.nextInt(disconnectRandTime)) * 1000L;
			}
			setDisconnectTime(disconnectMinTime + disconnectTimeRand);
		}
		try
		{
			File tempFile;

			tempFile = new File(appInstance.getStreamStorageDir() + "/" + getContentName() + "-" + instanceId
					+ ".stream");
			// The old file is removed so that the append below writes exactly one URL.
			if (tempFile.exists())
			{
				tempFile.delete();
			}
			try
			{
				FileWriter fileOut = new FileWriter(tempFile, true);
				PrintWriter pw = new PrintWriter(fileOut);
				pw.append("rtsp://" + ipAddress + ":" + Port + "/" + connectionStr + (connectionStr.endsWith("/") ? "" : "/") + getContentName());
				pw.close();
			}
			catch (Exception e)
			{
				// Without its file the caster would pull a missing or stale URL, so none is started.
				log.LogMessage("RTSP:Client:ClientID-" + instanceId + ":RemoteID-0:StreamName-" + getContentName()
						+ ":Status-Stream file not written: " + e);
				return;
			}
			if (getDebug())
			{
				log.LogMessage("RTSP:Client:ClientID-" + instanceId + ":RemoteID-" + 0 + ":StreamName-"
						+ getContentName() + ":Status-Starting connection");
			}
			// The caster's onConnectStart marks the client connected, and onConnectFailure marks
			// it unconnected again, so the flag is not set here (that would undo a failure
			// reported before this call returns).
			appInstance.startMediaCasterStream(getContentName() + "-" + instanceId + ".stream", "rtp");
		}
		catch (Exception e)
		{
			// A failure while starting leaves the client marked unconnected.
			connected = false;
		}

	}

	/**
	 * Synchronized so that notify holds the monitor. The woken run loop sees quit, closes the
	 * connection and ends the thread.
	 */
	public synchronized void quit()
	{
		if (getDebug())
		{
			log.LogMessage("RTSP:Client:ClientID-" + instanceId + ":RemoteID-" + getRemoteID() + ":StreamName-"
					+ getContentName() + ":Status-Client Quit");
		}
		quit = true;
		notify();
	}

	// Mark this connection as no longer active
	public void setUnConnected()
	{
		connected = false;
	}

	/**
	 * Waits until at least sleepTime milliseconds have passed since the call, waiting again after
	 * an early wake, and returns the elapsed milliseconds.
	 */
	public int mySleep(long sleepTime)
	{
		long startTime = System.currentTimeMillis();
		long endTime;
		int timeSlept = 0;
		do
		{
			try
			{
				this.currentThread().wait(sleepTime - timeSlept);
			}
			catch (Exception e)
			{

			}
			endTime = System.currentTimeMillis();
			if (endTime - startTime >= sleepTime)
			{
				return (int) (endTime - startTime);
			}
			else
			{
				timeSlept = (int) (sleepTime - (endTime - startTime));
			}
		}
		while (true);
	}

}
