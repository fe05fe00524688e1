/*
 * Runs a background daemon thread that, every sleepTime milliseconds (2000 by default), lists
 * client ids from SilverLightManager, looks up each SilverLightClientConnection and applies its
 * strategy: disconnects after the disconnect time, and rotating or random bitrate switches on a
 * repeating window. Quit is checked under the lock right after each sleep and after each client,
 * so a stop request can end a pass part way through. Connection attempts are summed per pass and
 * logged every eleventh pass, with lost data always reported as 0. quit, setSleepTime and the
 * sleep share this object's lock, which the wait in mySleep releases.
 */
package com.lanteza.wse.loadtest.monitors;

import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.managers.SilverLightManager;
import com.lanteza.wse.loadtest.silverlight.SilverLightClientConnection;

import java.util.Random;

//This class is used to monitor SilverLight clients within the system and take action based on the actions created for the client strategy

public class SilverLightClientMonitor extends Thread implements ILoadTestMonitor {
    /**
     * Cleared only as the loop exits on quit, so running() turns false once the thread is
     * finishing.
     */
    private boolean running = true;
    private boolean quit=false;
    /**
     * Milliseconds between passes. With the 11-pass status cadence, a line appears about every 22
     * seconds.
     */
    private int sleepTime = 2000;
    private LoadTestLogger log = null;
    private Random chooseRand = null;
    private int displayCount = 0;
    private SilverLightManager silverlightManager = null;
    /**
     * Reused for every client and set back to null before each lookup, so a failed lookup never
     * acts on the previous client.
     */
    private SilverLightClientConnection silverlightConnection = null;
    private String[] currentStreams = null;
    private boolean debug = false;


    //constructor

    public SilverLightClientMonitor(SilverLightManager silverlightManager, boolean debug, LoadTestLogger log) {
        this.silverlightManager = silverlightManager;
        this.debug = debug;
        this.log = log;
        // Created before start(), since the thread may use it as soon as it runs.
        chooseRand = new Random();
        // Must come before start(), as Thread requires. As a daemon, the monitor does not keep the
        // JVM alive.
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

    //used to return the status of the monitor

    public synchronized boolean running() {
        return running;
    }

    //stopping of the monitor

    public synchronized void quit() {
        log.LogMessage("SilverLight:Monitor:Stopping");
        this.quit = true;
        // notify wakes mySleep early, but mySleep waits out its remaining time. The check after
        // the sleep then ends the loop without another pass.
        notify();
    }

    //sets the amount of time the monitor will sleep in between checks

    public synchronized void setSleepTime(int time) {
        // Takes effect at the next sleep. A value of 0 makes the wait in mySleep block until a
        // notify arrives.
        sleepTime = time;
    }

    //starts the monitoring system for SL client connections

    public void run() {
        log.LogMessage("SilverLight:Monitor:Starting");
        boolean connected = false;
        long connectionCount = 0;
        int currentChoice = 0;
        int nextChoice = 0;
        int connectedCount =0;
        while (true) {
            synchronized (this) {
                try {
                    // Called while holding this object's lock. The wait inside releases it, so
                    // quit() and setSleepTime() can run meanwhile.
                    mySleep(sleepTime);
                }
                catch (Exception e) {
                    //do nothing
                }
            }
            synchronized (this) {
                // A quit raised during the sleep ends the thread before any client is touched.
                // After a mid-pass break, the loop still sleeps once more before reaching this
                // check.
                if (quit) {
                    running = false;
                    break;
                }
            }
            // Fetched fresh each pass, so clients the manager adds or removes are picked up on the
            // next pass.
            currentStreams = silverlightManager.ClientList();
            connectedCount =0;
            connectionCount = 0;
            for (int streamCount = 0; streamCount < currentStreams.length; streamCount++) {
                int streamId = 0;
                try {
                    // An id that does not parse leaves streamId at 0, and client 0 is looked up
                    // instead.
                    streamId = Integer.valueOf(currentStreams[streamCount]).intValue();
                }
                catch (Exception e) {
                    //do nothing
                }
                silverlightConnection = null;
                try {
                    // Any exception from the lookup is handled like a missing client, and the
                    // entry is skipped.
                    silverlightConnection = silverlightManager.returnClient(streamId);
                }
                catch (Exception e) {
                    //do nothing

                }
                if (silverlightConnection != null) {
                    connected = false;
                    try {
                        // A failure while reading the state counts as not connected, so no
                        // strategy action runs for that client.
                        connected = silverlightConnection.isConnected();
                    }
                    catch (Exception e) {
                        //do nothing
                    }
                    // Attempts are summed for every client found, whether connected or not.
                    connectionCount = connectionCount + silverlightConnection.getConnectionCount();
                    if (connected) {
                        connectedCount++;
                        if ((silverlightConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connecthold")) {
                            //do nothing
                        }
                        if ((silverlightConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectdisconnect")) {
                            // With a disconnect time of 30000, the first pass past 30000 connected
                            // closes the connection and sets both flags.
                            if (silverlightConnection.getConnectedTime() > silverlightConnection.getDisconnectTime()) {
                                silverlightConnection.ConnectionClose();
                                silverlightConnection.setStatus(true);
                                silverlightConnection.setConnectionStart(true);
                            }
                        }
                        if ((silverlightConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectholdbitrateswitch")) {
                            // Fires once connected over 2000 and only in the first 2000 of each
                            // switch period. With a switch time of 10000, a connected time of
                            // 20500 gives 500 and switches. Several passes can land in one window.
                            // A switch time of 0 never switches.
                            if (silverlightConnection.getBitrateSwitchTime() > 0 && silverlightConnection.getConnectedTime() >2000 && (silverlightConnection.getConnectedTime() % silverlightConnection.getBitrateSwitchTime())<2000) {
                                if(silverlightConnection.getBitrateSwitchType().equals("rotate")) {
                                    // The switch type is matched case-sensitively. Rotate starts
                                    // from the current video choice and passes the next index to
                                    // setCurrentBitrateChoice, so 1 becomes 2.
                                    currentChoice = silverlightConnection.getCurrentVideoChoice();
                                    currentChoice++;
                                    silverlightConnection.setCurrentBitrateChoice(currentChoice);
                                    silverlightConnection.switchContent();
                                }
                                if(silverlightConnection.getBitrateSwitchType().equals("random") && silverlightConnection.getCurrentVideoBitrates().size() > 0) {
                                    // nextInt needs a non-empty video bitrate list, so a client with
                                    // none is not switched. The pick may equal the current choice.
                                    nextChoice = chooseRand.nextInt(silverlightConnection.getCurrentVideoBitrates().size());
                                    silverlightConnection.setCurrentBitrateChoice(nextChoice);
                                    silverlightConnection.switchContent();
                                }
                            }
                        }
                        if ((silverlightConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch")) {
                            // No else follows the close, so the bitrate switch check below still
                            // runs in the same pass on this connection.
                            if (silverlightConnection.getConnectedTime() > silverlightConnection.getDisconnectTime()) {
                                silverlightConnection.ConnectionClose();
                                silverlightConnection.setStatus(true);
                                silverlightConnection.setConnectionStart(true);
                            }
                            // Same window as the hold-and-switch mode: connected for more than
                            // 2000 and within the first 2000 of each switch period.
                            if (silverlightConnection.getBitrateSwitchTime() > 0 && silverlightConnection.getConnectedTime() > 2000 && (silverlightConnection.getConnectedTime() % silverlightConnection.getBitrateSwitchTime())<2000) {
                                if(silverlightConnection.getBitrateSwitchType().equals("rotate")) {
                                    currentChoice = silverlightConnection.getCurrentVideoChoice();
                                    currentChoice++;
                                    silverlightConnection.setCurrentBitrateChoice(currentChoice);
                                    silverlightConnection.switchContent();
                                }
                                if(silverlightConnection.getBitrateSwitchType().equals("random") && silverlightConnection.getCurrentVideoBitrates().size() > 0) {
                                    nextChoice = chooseRand.nextInt(silverlightConnection.getCurrentVideoBitrates().size());
                                    silverlightConnection.setCurrentBitrateChoice(nextChoice);
                                    silverlightConnection.switchContent();
                                }
                            }
                        }
                    }
                }
                //stop checking the remaining clients once the monitor has been asked to quit
                synchronized (this) {
                    if (quit)
                        break;
                }
            }
            // Counted even when the pass ended early on quit, so a status line may be written just
            // before the thread stops.
            displayCount++;
            if(displayCount>10) {
                // Lost data is written as a fixed 0. Only the listed ids, connected clients and
                // summed attempts come from this pass.
                log.LogMessage("SilverLight:Monitor:Running-" + currentStreams.length+":Connected-"+connectedCount+":ConnectionAttempts-"+connectionCount+":LostData-"+0+"");
                displayCount = 0;
            }
        }
    }

    //allows the system to sleep between tracking and checking sessions

    public int mySleep(long millis) {
        // Waits until at least millis have passed by the wall clock. run calls this inside
        // synchronized(this) on its own thread, so the current thread is this monitor. An early
        // wakeup leads to another wait for the rest: woken after 500 of 2000, it waits 1500 more.
        // Returns the milliseconds actually elapsed.
        long start = System.currentTimeMillis();
        long end = start;
        int slept = 0;
        do {
            try {
                // Exceptions from wait, including an interrupt, are swallowed, and the loop
                // retries until the time has passed.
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
