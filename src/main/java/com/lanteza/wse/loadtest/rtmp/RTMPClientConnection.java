/*
 * Runs one simulated RTMP playback client on its own thread for load testing a media server. The
 * run loop wakes at least every 200 ms and acts on flags other threads set (start, stop, seek,
 * stop client). Starting opens a NetConnection whose asynchronous results chain through
 * ConnectStartResult, CallConnectResult and ConnectCreateStreamResult to a play call. Stream
 * callbacks feed state back into the outer object: status codes trigger reconnects, bitrate
 * bookkeeping and logging, play completion restarts playback, and onMetaData fills the map that
 * decides live versus on-demand and the duration used for seeking.
 */
package com.lanteza.wse.loadtest.rtmp;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wse.loadtest.interfaces.ILoadTestClient;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.mina.common.IoSession;

public class RTMPClientConnection extends Thread implements ILoadTestClient
{
    /**
     * Handles onStatus messages for the played stream and turns their codes into changes on the
     * enclosing client.
     */
    public class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {
        private int instanceId = 0;
        private LoadTestLogger Log = null;

        public StreamOnStatus(String myConnection, int instanceId, LoadTestLogger Log)
        {
            this.instanceId = instanceId;
            this.Log = Log;
        }

        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
            // The info object sits at index 3 of the parameter list; shorter lists are ignored
            // entirely.
            if (params.size() > 3)
            {
                AMFDataObj info = params.getObject(3);
                String code;
                String reason;
                String details = "";
                // Each field is read in its own try so that one missing or mistyped field still
                // leaves the others usable; any failure becomes an empty string.
                try {
                    code = info == null ? "" : info.getString("code");
                } catch (Exception ee) {
                    code = "";
                }
                try {
                    reason = info == null ? "" : info.getString("reason");
                } catch (Exception ee) {
                    reason = "";
                }
                try {
                    details = info == null ? "" : info.getString("details");
                } catch (Exception ee) {
                    details = "";
                }
                // The getters may also return null, so every value is normalised to "" before the
                // equals calls below.
                if (code == null)
                    code = "";
                if (reason == null)
                    reason = "";
                if (details == null)
                    details = "";

                // Stream missing: close and schedule a reconnect
                if (code.equals("NetStream.Play.StreamNotFound")) {
                    // Setting Status and ConnectionStart together makes the run loop wait
                    // reconnectTime before opening a fresh connection.
                    RTMPClientConnection.this.ConnectionClose();
                    RTMPClientConnection.this.setStatus(true);
                    RTMPClientConnection.this.setConnectionStart(true);
                }

                // Marks that a reset was seen so that the next NetStream.Play.Start is treated as
                // the stream really starting.
                if (code.equals("NetStream.Play.Reset")) {
                    RTMPClientConnection.this.setPlayReset(true);
                }

                if (code.equals("NetStream.Seek.Notify")) {
                    try {
                        // The position is taken as the second space-separated word of the
                        // description. A missing or short description throws here, and the catch
                        // returns, so the checks below are skipped for this message.
                        String position = (info == null ? "" : info.getString("description")).split(" ")[1];
                        if (RTMPClientConnection.this.getDebug()) {
                            Log.LogMessage("RTMP:Client:ClientId-" + RTMPClientConnection.this.returnInstanceId()
                                    + ":RemoteID-" + RTMPClientConnection.this.getRemoteID() + ":StreamName-"
                                    + RTMPClientConnection.this.getContentName() + ":Status-SeekSuccess:Duration-"
                                    + RTMPClientConnection.this.getDuration() + ":Position-" + position);
                        }
                    } catch (Exception ee) {
                        return;
                    }
                }

                // Only a Play.Start that follows a Play.Reset is acted on; the flag is cleared so
                // a later Start without a new Reset does nothing.
                if (code.equals("NetStream.Play.Start") && RTMPClientConnection.this.getPlayReset()) {
                    RTMPClientConnection.this.setPlayReset(false);
                    if (RTMPClientConnection.this.getDebug()) {
                        Log.LogMessage("RTMP:Client:ClientId-" + instanceId + ":RemoteID-"
                                + RTMPClientConnection.this.getRemoteID() + ":StreamName-"
                                + RTMPClientConnection.this.getContentName() + ":Status-Stream Started");
                    }
                }

                // The transition result is read from the reason field, with details carrying the
                // new stream name. For example, reason NetStream.Transition.Success and details
                // "clip_800" give the last message "NetStream.Transition.Success to clip_800", and
                // currentBitrateChoice moves to the index of clip_800.
                if (reason.equalsIgnoreCase("NetStream.Transition.Success")) {
                    RTMPClientConnection.this.setRTMPLastMessage(reason + " to " + details);
                    if (RTMPClientConnection.this.getDebug()) {
                        Log.LogMessage("RTMP:Client:ClientId-" + instanceId + ":RemoteID-"
                                + RTMPClientConnection.this.getRemoteID() + ":StreamName-" + details
                                + ":Status-Transition Completed");
                    }
                    RTMPClientConnection.this.updateCurrentBitrate(details);
                }
            }
        }
    }

    /**
     * Restarts playback when the server reports the stream completed, so each client keeps playing
     * on-demand content in a loop.
     */
    public class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {

    	public StreamOnPlayStatus(String myConnection, int instanceId, LoadTestLogger Log) {

    	}

        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {

						// The play status info is expected at index 1 of the parameter list.
						String code = params.getObject(1).getString("code");
            if (code.equals("NetStream.Play.Complete"))
            {
            	// Replays only while the client still holds a NetConnection object.
            	if(returnNetConnection() != null) {
								if (stream instanceof IMediaStreamTimecodeControl){
									IMediaStreamTimecodeControl ct = (IMediaStreamTimecodeControl) stream;
									// Timecodes are reset before the replay so that timestamps
									// start again from the beginning of the new play.
									ct.resetTimecodes();
								}
            		stream.getNetConnection().call("play", stream, null,getContentName());
            	}
        	}

        }

    }

    /**
     * Registered for onMetaData; copies each simple metadata value into the client's metadata map
     * as a string.
     */
    public class PlayStreamResult  extends ModuleBase implements IMediaStreamCallback {

        public PlayStreamResult(String myConnection, int instanceId, LoadTestLogger Log)
        {

        }

        public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {

					// The class-name test matches this exact class only, so subclasses of the
					// mixed array type are not handled.
					if(params.get(1).getClass().getName().equals("com.lanteza.wms.amf.AMFDataMixedArray")) {
					AMFDataMixedArray onMetadata = (AMFDataMixedArray) params.get(1);
					for(int count =0; count < onMetadata.size(); count++) {
						if(onMetadata.get(count).getClass().getName().equals("com.lanteza.wms.amf.AMFDataItem")) {
							AMFDataItem memItem = (AMFDataItem)onMetadata.get(count);
							String Key = onMetadata.getKey(count);
							String Value = memItem.toString();
							addMetaData(Key, Value);
							// Any metadata carrying a duration marks the content as on-demand,
							// which enables getDuration and therefore seeking.
							if(Key.equals("duration")) {
								setisLive(false);
							}
						}
					}
					}
				}
    }

    /**
     * Final step of the connect chain: receives the createStream result and starts playing on a
     * new stream.
     */
    public class ConnectCreateStreamResult implements INetConnectionCallResult
    {
        private String myConnection = null;
        private int instanceId = 0;
        private LoadTestLogger Log = null;

        public ConnectCreateStreamResult(String myConnection, int instanceId, LoadTestLogger Log)
        {
            this.myConnection = myConnection;
            this.instanceId = instanceId;
            this.Log = Log;
        }

        public void onResult(INetConnection netConn, RequestFunction function, AMFDataList params)
        {

            MediaStreamMap streamMap = netConn.getStreams();
            // Allocates the next free stream index of this connection, with true asking the map to
            // create the stream.
            IMediaStream stream = streamMap.getStream(netConn, streamMap.getNextStreamIndex(netConn), true);
            if (stream != null)
            {
                stream.setNetConnection(netConn);
                // Status, play-status and metadata handlers are all registered before play is
                // sent, so the first messages after play reach them.
                stream.registerOnStatus(new StreamOnStatus(myConnection, instanceId, Log));
                stream.registerOnPlayStatus(new StreamOnPlayStatus(myConnection, instanceId, Log));
                netConn.sendMediaStreamBufferTime(stream,2000);
                stream.registerCallback("onMetaData", new PlayStreamResult(myConnection, instanceId, Log));

                netConn.call("play", stream, null, getContentName());
                // Keeps the stream so that later seek and play2 calls target it.
                updateMediaStream(stream);
            }
        }
    }

    /**
     * Handles the reply to the RTMP connect command. On acceptance it requests a stream; on
     * rejection with a redirect it stores the new address and stops.
     */
    public class CallConnectResult implements INetConnectionCallResult {
        private String myConnection = "";
        private int instanceId = 0;
        private LoadTestLogger Log = null;
    	public CallConnectResult(String myConnection, int instanceId, LoadTestLogger Log)
        {
            this.myConnection = myConnection;
            this.instanceId = instanceId;
            this.Log = Log;
        }
        public void onResult(INetConnection netConn, RequestFunction function,
                AMFDataList params) {

            int remoteID = 0;
            // Returns null when the reply has fewer than four parameters.
            AMFDataObj info = getParamObj(params, 3);

            // A missing or unreadable client id leaves remoteID at 0.
            try { remoteID = info.getInt("clientid");} catch (Exception err) { }

            setRemoteID(remoteID);

            String code = info.getString("code");
            setRTMPLastMessage(code);

        		String redirectURL = "";
						String redirectApp = "";
						String redirectIP = "";
						String redirectPort = "";
            // The redirect target is searched for in every nested object of the info; each member
            // whose key equals "redirect", ignoring case, overwrites the previous one, so the last
            // match wins.
            if (code.equals("NetConnection.Connect.Rejected") ) {
        		try {
								for(int i = 0; i < info.size(); i++) {
								if(info.get(i).getClass().getName().equals("com.lanteza.wms.amf.AMFDataObj")) {
								AMFDataObj obj = (AMFDataObj) info.get(i);
								for(int j=0; j<obj.size(); j++) {
									if(obj.get(j).getClass().getName().equals("com.lanteza.wms.amf.AMFDataItem")) {
										AMFDataItem memItem = (AMFDataItem)obj.get(j);
										String Key = obj.getKey(j);
										String Value = memItem.toString();
										if(Key.equalsIgnoreCase("redirect")) {
										redirectURL = Value;
										}
									}
								}
								}
                }
                // The rejected connection is closed before the redirect address is applied.
                ConnectionClose();
                resetNetConnection();

                // With no redirect found, control falls through to the same path as an accepted
                // connect.
                if(redirectURL.length() > 0) {

                try {
                redirectIP = redirectURL.split("\\/")[2];
                if(redirectIP.contains(":")) {
                redirectPort =redirectIP.split(":")[1];
                redirectIP = redirectIP.split(":")[0];
                } else {
                redirectPort = "1935";
                }
                redirectApp = redirectURL.split("/")[3];
                // For the example above the application becomes "live/_definst_/".
                if(!redirectApp.contains("_definst_")){
                redirectApp = redirectApp + "/_definst_/";
                }

                setIPAddress(redirectIP);
                setPort(Integer.valueOf(redirectPort));
                setConnectionStr(redirectApp);
                // ConnectionStart reads this flag to decide whether to connect again with the
                // updated address, port and application.
                setRedirectActive(true);

        		} catch (Exception ee) {}
        		// Any non-empty redirect ends the handler here, even when parsing failed, so no
        		// stream is created on the rejected connection.
        		return;
        		}
        			
                } catch (Exception ee) {}
            }

            // Set the redirect value to FALSE
            setRedirectActive(false);

            netConn.setClientId(remoteID);
            // Starts the next step of the chain; the result arrives in ConnectCreateStreamResult.
            netConn.call("createStream", new ConnectCreateStreamResult(myConnection, instanceId, Log));
        }
    }

    /**
     * Idle callbacks are accepted and ignored; the handler exists so the NetConnection has one
     * set.
     */
    public class IdleHandler implements INetConnectionIdle {
        public int instanceId = 0;
        public IdleHandler(int instanceId)
        {
            this.instanceId = instanceId;
        }

        public void onIdle(INetConnection netConn, IoSession session)
        {
        }
        public void onSessionClosed(INetConnection netConn, IoSession session)
        {
        }
        public void onSessionOpened(INetConnection netConn, IoSession session)
        {
        }
    }

    /**
     * Runs once the transport connection is up and sends the RTMP connect command, whose reply
     * goes to CallConnectResult.
     */
    public class ConnectStartResult implements INetConnectionCallResult
    {
        private String myConnection = "";
        private int instanceId = 0;
        private LoadTestLogger Log = null;

        public ConnectStartResult(String myConnection, int instanceId, LoadTestLogger Log)
        {
            this.myConnection = myConnection;
            this.instanceId = instanceId;
            this.Log = Log;
        }

        public void onResult(INetConnection netConn, RequestFunction function, AMFDataList params)
        {
        		AMFDataObj obj = new AMFDataObj();
            // The app value is the connection string captured when this handler was built, while
            // tcUrl below reads the current IP, port and connection string at send time.
            obj.put("app", new AMFDataItem(myConnection));
            obj.put("flashVer", new AMFDataItem("WIN 87,79,87,90,65"));
            obj.put("swfUrl", new AMFDataItem("http://www.media-server.example/"+getConnectionStr()+"/loadtest.swf"));
            obj.put("tcUrl",new AMFDataItem("rtmp://"+getIPAddress()+":"+getPort()+"/"+getConnectionStr()));
            obj.put("fpad", new AMFDataItem(false));
            obj.put("audioCodecs", new AMFDataItem(3191.0));
            obj.put("videoCodecs", new AMFDataItem(252.0));
            // Sent as an item built with no value.
            obj.put("pageUrl", new AMFDataItem());
            netConn.callConnect(new CallConnectResult(myConnection, instanceId, Log), obj);
        }
    }

		private IApplicationInstance appInstance = null;
		private int instanceId = 0;
    private String ipAddress = "";
 	/**
 	 * Default server port, replaced by setPort and by redirect handling.
 	 */
 	private int Port = 1935;
    /**
     * Application path used both as the connect app and in tcUrl; a redirect replaces it.
     */
    private String connectionStr = "vod/_definst_";
    /**
     * Id taken from the virtual host for each new NetConnection.
     */
    private int internalID = 1;
    private long remoteID = 0;
		/**
		 * Overwritten by setContentName with the instance id as text, which getStreamNames
		 * returns.
		 */
		private String contentStr = "mp4:sample.mp4";
    private NetConnection localNetConnection = null;
    /**
     * True after a redirect has been stored; cleared once a connect is accepted or rejected
     * without one.
     */
    private boolean activeRedirect = false;
    private LoadTestLogger Log = null;
    private boolean debug = false;
    /**
     * Counts connection attempts made by ConnectionStart.
     */
    private long RTMPConnectionCount = 0;

    /**
     * Stream names and their bitrate labels, filled in parallel by setContentName so that equal
     * indexes describe the same rendition.
     */
    private ArrayList<String> StreamNames = new ArrayList();
    private ArrayList<String> StreamBitrates = new ArrayList();
    /**
     * Index of the rendition playing now; moved by updateCurrentBitrate when a transition
     * succeeds.
     */
    private int currentBitrateChoice = 0;
    private int previousBitrateChoice = 0;
    /**
     * Index requested by setCurrentBitrateChoice; switchContent plays it when it differs from the
     * current index.
     */
    private int transitionBitrateChoice = 0;

    /**
     * Stream created by ConnectCreateStreamResult; target of seek and play2 calls.
     */
    private IMediaStream myMediaStream = null;

		/**
		 * Computed by ConnectionStart from the minimum and random parts below.
		 */
		private long disconnectTime = 0l;
    private long disconnectMinTime = 0l;
    private int disconnectRandTime = 0;
    /**
     * Milliseconds the run loop waits before a reconnect triggered by a status code.
     */
    private long reconnectTime = 5000l;
    private long initialconnectdelay = 0l;

    private String strategyType = "";

    // Bitrate switching mode and switch interval
    private String bitrateswitchType = "rotate";
    private long bitrateswitchTime = 0l;

    /**
     * While true, isConnected reports true regardless of the session.
     */
    private boolean waiting = false;

    private Random randomGenerator = null;
		/**
		 * Time in milliseconds of the latest ConnectionStart call.
		 */
		private long RTMPConnectionTime = 0;
    private String RTMPLastMessage = "";

    /**
     * Checked at the top of every run loop pass; once true the thread ends.
     */
    private boolean stopClient = false;
    /**
     * Start and stop requests consumed and cleared by the run loop.
     */
    private boolean ConnectionStart = false;
    private boolean ConnectionStop = false;
    /**
     * True when a start is a reconnect, which makes the run loop wait reconnectTime first.
     */
    private boolean Status = false;
		/**
		 * Starts true; onMetaData with a duration sets it false.
		 */
		private boolean index_live = true;
		/**
		 * A value above zero asks the run loop to seek there on its next pass, after which it is
		 * reset to zero.
		 */
		private double seekPosition = 0.0;
    private boolean playReset = false;

    /**
     * Metadata values as strings; writers lock the map itself.
     */
    private HashMap<String, String> metaData = new HashMap<String, String>();


    public RTMPClientConnection(int instanceId, boolean Debug, LoadTestLogger Log) {
    			this.Log = Log;
    			this.debug = Debug;
			    this.instanceId = instanceId;
			    this.randomGenerator = new Random();
    }

    public void setPlayReset(boolean status) {
    	playReset = status;
    }

    public boolean getPlayReset() {
    	return playReset;
    }

		public boolean getisLive() {
			return index_live;
		}

		public void setisLive(boolean status) {
			index_live = status;
		}

    public void clearMetaData() {
    	// Writers lock on the map itself because metadata arrives on callback threads while the
    	// client thread reads it.
    	synchronized(metaData) {
    	metaData.clear();
    	}
    }

    public void addMetaData(String Key, String Value) {
    	synchronized(metaData) {
    	metaData.put(Key, Value);
    	}
    }

    /**
     * Returns "" when the key has never been stored, which getDuration turns into a duration of 0.
     */
    public String getMetaData(String Key) {
    String metaValue = "";
    	if(metaData.containsKey(Key)) {
    	metaValue = metaData.get(Key);
    	}
    	return metaValue;
    }

    public void setClientStop(boolean status) {
    stopClient = status;
    }

    public boolean getClientStop() {
    return stopClient;
    }

    /**
     * Closes the connection and wakes the run loop from its timed wait; the thread only ends once
     * the client stop flag is also set.
     */
    public synchronized void quit() {
    ConnectionClose();
    this.notify();
    }

    public void setConnectionStart(boolean status) {
    ConnectionStart = status;
    }

    public void setConnectionStop(boolean status) {
    ConnectionStop = status;
    }

    public boolean getConnectionStart() {
    return ConnectionStart;
    }

    public boolean getConnectionStop() {
    return ConnectionStop;
    }

    public void setStatus(boolean status) {
    Status = status;
    }

    public boolean getStatus() {
    return Status;
    }

		public void setRemoteID(long remoteID) {
			this.remoteID = remoteID;
		}

		public long getRemoteID() {
			return this.remoteID;
		}

		public void setRTMPLastMessage(String status) {
			RTMPLastMessage = status;
		}

		public String getRTMPLastMessage() {
				return RTMPLastMessage;
		}

		public long getCreationTime() {
			return RTMPConnectionTime;
		}

    public void setWaiting(boolean status) {
    	waiting = status;
    }

    public boolean getWaiting() {
    	return waiting;
    }

    /**
     * Accepts the call and changes nothing.
     */
    public void setUnConnected() {
    }

    public long getReconnectTime() {
    return reconnectTime;
    }

    public void setReconnectTime(long reconnectTime) {
    this.reconnectTime = reconnectTime;
    }

		public long getDisconnectTime() {
			return disconnectTime;
		}

		public void setDisconnectTime(long disconnectTime) {
				this.disconnectTime = disconnectTime;
		}

    public long getDisconnectMinTime() {
    return disconnectMinTime;
    }

    public void setDisconnectMinTime(long disconnectMinTime) {
    this.disconnectMinTime = disconnectMinTime;
    }

    public int getDisconnectRandTime() {
    return disconnectRandTime;
    }

    public void setDisconnectRandTime(int disconnectRandTime) {
    this.disconnectRandTime = disconnectRandTime;
    }

    public long getInitialConnectDelay() {
    return initialconnectdelay;
    }

    public void setInitialConnectDelay(long initialconnectdelay) {
    this.initialconnectdelay = initialconnectdelay;
    }


    public void setStrategyType(String strategyType) {
    this.strategyType = strategyType;
    }

    public String getStrategyType() {
    return strategyType;
    }


    public void setBitrateSwitchTime(long bitrateswitchTime) {
    this.bitrateswitchTime = bitrateswitchTime;
    }

    public long getBitrateSwitchTime() {
    return bitrateswitchTime;
    }

    public void setBitrateSwitchType(String bitrateswitchType) {
    this.bitrateswitchType = bitrateswitchType;
    }

    public String getBitrateSwitchType() {
    return bitrateswitchType;
    }


    public boolean redirectActive() {
    return activeRedirect;
    }

    public void updateMediaStream(IMediaStream myStream) {
    this.myMediaStream = myStream;
    }

    /**
     * Milliseconds since the session was created; 0 when there is no connection or the session
     * cannot be read.
     */
    public long getConnectedTime() {
    long connectedTime = 0;
    if(localNetConnection != null) {
    connectedTime = 0;
    try {
    connectedTime = System.currentTimeMillis() - localNetConnection.getSession().getCreationTime();
    } catch (Exception ee) {
    connectedTime = 0;
    }
    }
    return connectedTime;
    }

    public boolean getDebug() {
    return debug;
    }

    public String getStreamNames() {
    return contentStr;
    }

    /**
     * Only a true argument increments the count.
     */
    public void updateConnectionCount(boolean status) {
    if(status) {
    RTMPConnectionCount = RTMPConnectionCount + 1;
    }
    }

    public long getConnectionCount() {
    return RTMPConnectionCount;
    }

    /**
     * Each transfer getter reads the connection's total I/O counters and returns zero when no
     * connection exists.
     */
    public long getTransferBytesOut() {
    long bytesOut = 0;
    if(localNetConnection != null) {
    bytesOut = localNetConnection.getTotalIOPerformanceCounter().getMessagesOutBytes();
    }
    return bytesOut;
    }

    public long getTransferBytesIn() {
    long bytesIn = 0;
    if(localNetConnection != null) {
    bytesIn = localNetConnection.getTotalIOPerformanceCounter().getMessagesInBytes();
    }
    return bytesIn;
    }

    public double getTransferLoss() {
    double bytesLoss = 0.0;
    if(localNetConnection != null) {
    bytesLoss = localNetConnection.getTotalIOPerformanceCounter().getMessagesLossBytes();
    }
    return bytesLoss;
    }

    public double getTransferBytesOutRate() {
    double bytesRate = 0.0;
    if(localNetConnection != null) {
    bytesRate = localNetConnection.getTotalIOPerformanceCounter().getMessagesOutBytesRate();
    }
    return bytesRate;
    }

    public double getTransferBytesInRate() {
    double bytesRate = 0.0;
    if(localNetConnection != null) {
    bytesRate = localNetConnection.getTotalIOPerformanceCounter().getMessagesInBytesRate();
    }
    return bytesRate;
    }

    /**
     * Called with the stream name from a transition success; the last case-insensitive match wins,
     * and an unknown name leaves the index unchanged.
     */
    public void updateCurrentBitrate(String newContent) {
    // locate the content and current bitrate
    for(int i=0; i < StreamNames.size(); i++) {
    if(StreamNames.get(i).equalsIgnoreCase(newContent)) {
       currentBitrateChoice = i;
    }
    }
    }

    public boolean getRedirectActive() {
    return activeRedirect;
    }
    public void setRedirectActive(boolean status) {
    activeRedirect = status;
    }


    /**
     * Returns false when there is no connection or session, since the resulting exception is
     * caught.
     */
    public boolean isConnected() {

    if(getWaiting())
    return true;

    boolean status = false;

    try {
    status = localNetConnection.getSession().isConnected();
    } catch (Exception ee) {
    status = false;
    }
    return status;
    }

    public void setAppInstance(IApplicationInstance appInstance) {
			this.appInstance = appInstance;
		}

    public void setConnectionStr(String connStr) {
    connectionStr = connStr;
    }

    public String getConnectionStr() {
    return connectionStr;
    }

    /**
     * Picks the current rendition name, falling back to index 0 when the index is past the end; at
     * least one name must have been added by setContentName. The name is used as a format pattern
     * with the instance id, so "mp4:load%d.mp4" for instance 7 gives "mp4:load7.mp4".
     */
    public String getContentName() {
    String streamName = "";
    if(currentBitrateChoice <= StreamNames.size()-1) {
        streamName = StreamNames.get(currentBitrateChoice);
    } else {
        streamName = StreamNames.get(0);
    }
    return String.format(streamName, returnInstanceId());
    }

    /**
     * Parses a comma-separated list of name:bitrate pairs and appends them to the name and bitrate
     * lists. Repeated calls add more entries rather than replacing them.
     */
    public void setContentName(String strContent) {
    String contentStr = "";
    String bitrateStr = "";
    String[] resultArray;
    String[] subArray;
    try {
        subArray = strContent.split(",");
        for(int i=0; i<subArray.length; i++) {
            try {
                // A part without a colon has no element 1, so the catch keeps the whole part as
                // the name and uses its position as the bitrate label; "a.mp4:500,b.mp4" yields
                // names a.mp4 and b.mp4 with labels "500" and "1".
                resultArray = subArray[i].split(":");
                contentStr = resultArray[0];
                bitrateStr = resultArray[1];
            } catch (Exception err) {
                contentStr = subArray[i];
                bitrateStr = String.valueOf(i);
            }

            StreamNames.add(String.format("%s", contentStr));
            StreamBitrates.add(bitrateStr);
        }
    } catch (Exception err) {
        Log.LogMessage("Log exception for content str settting ?");
    }

    this.contentStr = String.format("%s",returnInstanceId());
    }

    public int getCurrentBitrateChoice() {
    return currentBitrateChoice;
    }

    public int getPreviousBitrateChoice() {
    return previousBitrateChoice;
    }

    public ArrayList<String> getCurrentStreamBitratesAvailable() {
    return StreamBitrates;
    }

    public ArrayList<String> getCurrentStreamNamesAvailable() {
    return StreamNames;
    }

    /**
     * Records a requested rendition without playing it; an out-of-range index becomes 0. The
     * current index only moves when the server later reports a completed transition through
     * StreamOnStatus.
     */
    public void setCurrentBitrateChoice(int currentBitrate) {
	    if(previousBitrateChoice > StreamNames.size()-1) {
	        previousBitrateChoice = 0;
	    }

	    if(currentBitrate > StreamNames.size()-1) {
	        currentBitrate = 0;
	    }

	    previousBitrateChoice = currentBitrateChoice;
	    transitionBitrateChoice = currentBitrate;

    }

    public void setCurrentAudioBitrateChoice(int currentAudioBitrate) {
    }

    public void setCurrentVideoBitrateChoice(int currentVideoBitrate) {
    }


    public void setIPAddress(String serverIP) {
    ipAddress = serverIP;
    }

    public String getIPAddress() {
    return ipAddress;
    }


    public NetConnection returnNetConnection() {
    return localNetConnection;
    }

    public int returnInternalID() {
    return internalID;
    }

    /**
     * Closes the connection but keeps the reference, so returnNetConnection and the transfer
     * getters still see the closed object.
     */
    public void resetNetConnection() {
    	if(localNetConnection != null) {
	    localNetConnection.close();
    	}
    }

    public int returnInstanceId() {
    return instanceId;
    }

    public LoadTestLogger getLog() {
    return Log;
    }

    public void setPort(int serverPort) {
    Port = serverPort;
    }

    public int getPort() {
    return Port;
    }


    // Switch to the transition bitrate stream if it differs from the current one
    public void switchContent() {

    if(currentBitrateChoice == transitionBitrateChoice) {
    return;
    }

   	AMFDataObj chainobj = new AMFDataObj();
    chainobj.put("oldStreamName", new AMFDataItem(StreamNames.get(previousBitrateChoice)));
    chainobj.put("start", new AMFDataItem("-2"));
    chainobj.put("transition", new AMFDataItem("switch"));
    chainobj.put("len", new AMFDataItem("-1"));
    // The offset is the connected time in milliseconds, so 12345 ms is sent as "12345.00".
    chainobj.put("offset", new AMFDataItem(String.format("%.02f", (float) getConnectedTime())));
    chainobj.put("streamName", new AMFDataItem(StreamNames.get(transitionBitrateChoice)));

    localNetConnection.call("play2", myMediaStream, null, chainobj);
    }

    public void setSeekPosition(double newPosition) {
    	this.seekPosition = newPosition;
    }

    public double getSeekPosition() {
    return seekPosition;
    }


    /**
     * Seeks only with a connection, a position no greater than the duration in milliseconds and a
     * connected session; for live content the duration is 0, so every positive position is
     * skipped.
     */
    public void seekContent(double newPosition) {
    	if(localNetConnection == null)
    			return;
    	// Newpostion is larger than duration,  no sense seeking to it
			if((newPosition) > getDuration())
				return;
    	
    	if(isConnected()) {
    		this.localNetConnection.call("seek", myMediaStream, null, newPosition);
    	}
    }

    /**
     * Converts the metadata duration from seconds to milliseconds, so "12.5" gives 12500; live
     * content, or a missing or unparsable value, gives 0.
     */
    public long getDuration() {
    long duration = 0;
    String  metaDuration = "";
    if(getisLive()) {
    	return 0l;
    }
    metaDuration = getMetaData("duration");
    try {
      duration = (long) (Float.valueOf(metaDuration) * 1000);  
		} catch (Exception ee) {}

    return duration;
    }

    /**
     * Client thread body: wait, then handle seek, start and stop requests in that order on each
     * pass.
     */
    public void run() {
    while(true) {
 		  synchronized (this) {
 		  if(getClientStop())
 		    break;
   		try {
      	// Run as this thread, the current thread is this object, so the wait releases the lock
      	// taken above and quit's notify can end it early.
      	Thread.currentThread().wait(200);
      } catch (Exception e) {
      Log.LogMessage(appInstance.getApplication().getName()+" RTMP1 ThreadWait Client: wait: "+e.toString());
      }
    	}


    	//Check for Client Commands  (connect start, stop, state change) etc
    	if(getSeekPosition() > 0.0) {
    		seekContent(getSeekPosition());
    		setSeekPosition(0.0);
    	}

      if(ConnectionStart) {
      ConnectionStart = false;
      // Both flags are cleared, so a stop requested together with a start is dropped and the start
      // proceeds.
      ConnectionStop = false;
      // Only reconnects marked by Status wait; a plain start proceeds at once.
      if((getStatus()) && (getReconnectTime() > 0)) {
      		synchronized (this) {
      		try {
	        Thread.currentThread().wait(getReconnectTime());
	   			} catch (Exception e) {
      	Log.LogMessage(appInstance.getApplication().getName()+" Application RTMP Client: wait: "+e.toString());
      		}
      		}
      }
      ConnectionStart(getStatus());
      }

      // A stop closes the connection but leaves the thread running for later starts.
      if(ConnectionStop) {
      ConnectionStop = false;
      ConnectionStart = false;
      ConnectionClose();
      }
      }
    return;
    }


    // Functions for Client Management
    public void ConnectionStart(boolean startStatus) {

    // Stop the connection if it is running
    if(isConnected()) {
    	// Any live connection is closed first so that only one connection per client is open at a
    	// time.
    	ConnectionClose();
    }

    RTMPConnectionTime = System.currentTimeMillis();

    // With a minimum of 30000 and a random part of 10, nextInt gives 0 to 9, so the disconnect
    // time lands between 30000 and 39000; with a minimum of 0 it is left unchanged.
    if(disconnectMinTime > 0) {
    long randDisconnectTime = 0;
    	if(disconnectRandTime > 0) {
    	randDisconnectTime = randomGenerator.nextInt(disconnectRandTime) * 1000L;
    	}
    // Disconnect after the minimum time plus a random number of whole seconds below disconnectRandTime
    setDisconnectTime(randDisconnectTime+disconnectMinTime);
    }

    if(getDebug())
        Log.LogMessage("RTMP:Client:ClientID-"+this.instanceId+":RemoteID-"+0+":StreamName-"+getContentName()+":Status-Starting connection");

    try {
    // Each connection takes a fresh id from the virtual host.
    this.internalID = this.appInstance.getVHost().getNextNetConnectionId();
    // Create a new NetConnection Object for this Client Connection
        this.localNetConnection = new NetConnection(this.appInstance, internalID);
        // Idle callbacks go to the no-op handler at this frequency.
        this.localNetConnection.setIdleFrequency(750);
        IdleHandler idleHandler = new IdleHandler(instanceId);
        this.localNetConnection.setIdleHandler(idleHandler);
        // Connect to  MediaServer with the callback
            localNetConnection.connect(ipAddress, Port, 6000, new ConnectStartResult(connectionStr, instanceId, Log));
 			// Counted per attempt, before the connect chain has reported any result.
 			updateConnectionCount(true);
 			// If a redirect is active, connect again with a new NetConnection
			if(getRedirectActive()) {
			// refresh netconnection, closing the one just opened so it is not left behind
			ConnectionClose();
			// The same internal id is reused, and the address and port fields may already hold
			// values stored by redirect handling.
			this.localNetConnection = new NetConnection(this.appInstance, internalID);
			// reconnect with same callback
			localNetConnection.connect(ipAddress, Port, 6000, new ConnectStartResult(connectionStr, instanceId, Log));

			}

    } catch (Exception e) {
        WMSLoggerFactory.getLogger(RTMPClientConnection.class).info( "client exception was '" + e.toString()+"'");
    }
    }

	// Destroy the connection
		public void ConnectionClose() {

		if(localNetConnection != null) {

		// Force Disconnection of Session
		try {
		localNetConnection.getSession().close();
		} catch (Exception ee) { }

		// Close the NetConnection (if there is one)

			try {
			if(localNetConnection != null) {
			localNetConnection.close();
			}
		} catch (Exception ee) {}

		resetNetConnection();
		}

		}

    // Waits for the given number of milliseconds, resuming the wait if woken early
    public synchronized int mySleep(long sleepTime) {
    if(sleepTime <= 0)
        return 0;
    long startTime = System.currentTimeMillis();
    int elapsed = 0;
    while(true) {
        try {
            // The remaining time is always positive here, because the loop returns once elapsed
            // reaches sleepTime, so wait is never called with 0.
            Thread.currentThread().wait(sleepTime - elapsed);
        } catch (InterruptedException e) {}
        long now = System.currentTimeMillis();
        if(now - startTime >= sleepTime)
            return (int) (now - startTime);
        elapsed = (int) (now - startTime);
    }
    }

    /**
     * Returns the parameter at index as an object, or null when the list is too short; a value of
     * another type makes the cast throw.
     */
    static AMFDataObj getParamObj(AMFDataList params, int index) {
    AMFDataObj obj = null;
    if(params.size() > index) {
        obj = (AMFDataObj) params.get(index);
    }
    return obj;
    }

	}
