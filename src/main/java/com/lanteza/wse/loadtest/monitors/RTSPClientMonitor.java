package com.lanteza.wse.loadtest.monitors;

import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.managers.RTSPManager;
import com.lanteza.wse.loadtest.rtsp.RTSPClientConnection;

//This class is used to monitor RTSP clients within the system and take action based on the actions created for the client strategy

public class RTSPClientMonitor extends Thread implements ILoadTestMonitor {
    private boolean running = true;
    private boolean quit=false;
    private int sleepTime = 2000;
    private LoadTestLogger log = null;
    private int displayCount = 0;
    private RTSPManager rtspManager = null;
    private String[] currentStreams = null;
    private RTSPClientConnection rtspConnection = null;
    private boolean debug = true;

    //constructor

    public RTSPClientMonitor(RTSPManager rtspManager, boolean debug, LoadTestLogger log) {
        this.rtspManager = rtspManager;
        this.debug = debug;
        this.log = log;
        // Daemon, so this thread never holds the JVM open. It starts here, so polling begins on
        // construction.
        setDaemon(true);
        start();
    }

    //used to set the debug status of the monitor

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    //used to return the debug status of the monitor

    public boolean getDebug() {
        return this.debug;
    }

    //get the current status to see if the system is running

    public synchronized boolean running() {
        return running;

    }

    //stop the system

    public synchronized void quit() {
        this.quit = true;
        log.LogMessage("RTSP:Monitor:Stopping");
        // The wake from notify() does not cut the sleep short, because mySleep waits out the rest.
        // A full pass then runs before the quit check.
        notify();
    }

    //used to set the sleep time the system takes before checking the system health

    public synchronized void setSleepTime(int time) {
        sleepTime = time;
    }

    //starts the RTSP monitor

    public void run() {
        boolean connected = false;
        log.LogMessage("RTSP:Monitor:Starting");
        long connectionCount = 0;
        int connectedCount =0;
        long lostData = 0;
        while (true) {
            // mySleep waits on this thread object, so its lock must be held. The wait releases the
            // lock for quit() and setSleepTime().
            synchronized (this) {
                try {
                    mySleep(sleepTime);
                }
                catch (Exception e) {
                    //do nothing
                }
            }
            currentStreams = rtspManager.ClientList();
            connectedCount =0;
            connectionCount = 0;
            lostData = 0;
            for (int streamCount = 0; streamCount < currentStreams.length; streamCount++) {
                int streamId = 0;
                try {
                    // An entry that does not parse leaves streamId at 0 for the lookup below.
                    streamId = Integer.valueOf(currentStreams[streamCount]).intValue();
                }
                catch (Exception e) {
                    //do nothing
                }
                rtspConnection = null;
                try {
                    rtspConnection = rtspManager.returnClient(streamId);
                }
                catch (Exception e) {
                    //do nothing

                }
                if (rtspConnection != null) {
                    connected = false;
                    // Counted for every listed client, connected or not.
                    connectionCount = connectionCount + rtspConnection.getConnectionCount();
                    lostData = (long) (lostData + rtspConnection.getTransferLoss());
                    try {
                        connected = rtspConnection.isConnected();
                    }
                    catch (Exception e) {
                        //do nothing
                    }
                    if (connected) {
                        connectedCount++;
                        if ((rtspConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connecthold")) {
                            //do nothing
                        }
                        if ((rtspConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectdisconnect")) {
                            if (rtspConnection.getConnectedTime() > rtspConnection.getDisconnectTime()) {
                                rtspConnection.ConnectionClose();
                                rtspConnection.setStatus(true);
                                rtspConnection.setConnectionStart(true);
                            }
                        }
                    }
                }
            }
            displayCount++;
            // Logged on every 11th pass, about every 22 s at the default 2000 sleep.
            if(displayCount>10) {
                log.LogMessage("RTSP:Monitor:Running-" + currentStreams.length+":Connected-"+connectedCount+":ConnectionAttempts-"+connectionCount+":LostData-"+lostData+"");
                displayCount = 0;
            }
            synchronized (this) {
                if (quit) {
                    running = false;
                    break;
                }
            }
        }
    }

    //used to make the system wait in between statistics and analysis of system

    public int mySleep(long millis) {
        // Returns only after at least millis have passed since entry, re-reading the clock after
        // every wakeup.
        long start = System.currentTimeMillis();
        long end = start;
        int slept = 0;
        do {
            try {
                Thread.currentThread().wait(millis - slept);
            }
            catch (Exception e) {
                //do nothing
            }
            end = System.currentTimeMillis();
            if (end - start >= millis)
                return (int)(end-start);
            else
                slept = (int) (end - start);
        } while (true);
    }
}
