/*
 * Runs a background daemon thread that, every sleepTime milliseconds, lists client ids from
 * RTMPManager, looks up each RTMPClientConnection and applies its strategy: random seeks on
 * non-live content, forced disconnects, and rotating or random bitrate switches. Timed actions
 * fire only while the client's connected time falls in the first 2000 of each period, so they
 * repeat per period rather than per pass. Each pass also sums connection attempts and transfer
 * loss over all clients and logs them every eleventh pass. The thread starts in the constructor
 * and ends after the pass in which quit() was seen; quit, setSleepTime and the sleep share this
 * object's lock.
 */
package com.lanteza.wse.loadtest.monitors;

import com.lanteza.wse.loadtest.interfaces.ILoadTestMonitor;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.managers.RTMPManager;
import com.lanteza.wse.loadtest.rtmp.RTMPClientConnection;

import java.util.Random;

//This class is used to monitor RTMP clients within the system and take action based on the actions created for the client strategy

public class RTMPClientMonitor extends Thread implements ILoadTestMonitor {
    private boolean running = true;
    /**
     * Set by quit() and read under the lock only at the end of a pass, so the loop always finishes
     * the current pass before it exits.
     */
    private boolean quit=false;
    /**
     * Milliseconds between passes. It is read when the next sleep starts, so a change from
     * setSleepTime applies from then on.
     */
    private int sleepTime = 500;
    /**
     * Passes since the last status line. The line is written once this exceeds 10, so on every
     * 11th pass, which is about 5.5 seconds at the default 500.
     */
    private int displayCount = 0;
    private RTMPManager rManager = null;
    /**
     * Reused for every client and set back to null before each lookup, so a failed lookup never
     * acts on the previous client.
     */
    private RTMPClientConnection rtmpConnection = null;
    private LoadTestLogger log = null;
    private String[] currentStreams = null;
    private boolean debug = false;
    /**
     * Slow seek period in milliseconds. With the 2000 window, a seek is requested during the first
     * 2 seconds of every 10 seconds connected.
     */
    private long slowseekTime = 10000;
    private long fastseekTime = 2000;
    /**
     * Shared by both seek modes and the random bitrate choice, and used only from the monitor
     * thread.
     */
    private Random chooseRand= new Random();

    //Constructor

    public RTMPClientMonitor(RTMPManager rManager, boolean debug, LoadTestLogger log) {
        this.rManager = rManager;
        this.debug = debug;
        this.log = log;
        // Must come before start(), as Thread requires. As a daemon, the monitor does not keep the
        // JVM alive.
        setDaemon(true);
        // The thread runs as soon as the object is built, so every field it reads is assigned
        // above first.
        start();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return this.debug;
    }

    //used to check if monitor system is running

    public synchronized boolean running() {
        return running;

    }

    //Stops the monitor system

    public synchronized void quit() {
        log.LogMessage("RTMP:Monitor:Stopping");
        this.quit = true;
        // notify wakes the wait in mySleep, but mySleep then waits out its remaining time. The
        // loop ends only after that rest of the sleep and one more full pass.
        notify();
    }

    //sets sleep time between checks for RTMP clients

    public synchronized void setSleepTime(int time) {
        // Takes effect at the next sleep. A value of 0 makes the wait in mySleep block until a
        // notify arrives.
        sleepTime = time;
    }

    //starts the monitor system for RTMP clients

    public void run() {
        log.LogMessage("RTMP:Monitor:Starting");
        boolean connected = false;
        long duration = 0;
        double seekPosition = 0;
        long connectionCount = 0;
        int currentChoice = 0;
        int nextChoice = 0;
        int connectedCount =0;
        long seekSlots = 0;
        long lostData = 0;
        while (true) {
            synchronized (this) {
                //wait time
                try {
                    // Called while holding this object's lock. The wait inside releases it, so
                    // quit() and setSleepTime() can run during the sleep.
                    mySleep(sleepTime);
                }
                catch (Exception e) {
                    //do nothing
                }
            }
            //gets all the stream id's available
            currentStreams = rManager.ClientList();
            // Totals restart from zero each pass, so the status line shows the sums for one pass,
            // not a running total.
            connectedCount =0;
            connectionCount = 0;
            lostData = 0;
            //loops through each client stream checking for the actions that need to be performed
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
                rtmpConnection = null;
                try {
                    // Any exception from the lookup is handled like a missing client, and the
                    // entry is skipped.
                    rtmpConnection = rManager.returnClient(streamId);
                }
                catch (Exception e) {
                    //do nothing

                }
                if (rtmpConnection != null) {
                    connected = false;
                    // Attempts and transfer loss are added for every client found, whether
                    // connected or not.
                    connectionCount = connectionCount + rtmpConnection.getConnectionCount();
                    // The sum is cast back to long after each client, so any fractional part is
                    // dropped at each step.
                    lostData = (long) (lostData + rtmpConnection.getTransferLoss());
                    try {
                        // A failure while reading the state counts as not connected, so no
                        // strategy action runs for that client.
                        connected = rtmpConnection.isConnected();
                    }
                    catch (Exception e) {
                        //do nothing
                    }
                    if (connected) {
                        connectedCount++;
                        // Only for non-live content connected for more than 2000. A connected time
                        // of 30700 gives 30700 % 10000 = 700, which is below 2000, so a seek is
                        // requested; 35000 gives 5000 and is skipped. At 500 per pass, about four
                        // passes fall in one window, and each picks a new position.
                        if ((rtmpConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-continuousrandomseek") && rtmpConnection.getisLive() == false && rtmpConnection.getConnectedTime() > 2000 && (rtmpConnection.getConnectedTime()%slowseekTime)<2000) {
                            duration = rtmpConnection.getDuration();
                            // Keeps the target at least twice slowseekTime before the end, in
                            // steps of 1000. Duration 60000 gives 40 slots, so positions run from
                            // 0 to 39000. Content under 21000, or of unknown duration, has no slot
                            // and is not seeked.
                            seekSlots = (duration - (slowseekTime * 2)) / 1000;
                            if (seekSlots > 0) {
                                // Picks a whole slot from 0 to seekSlots-1 and scales it by 1000,
                                // so positions are always multiples of 1000.
                                seekPosition = (chooseRand.nextInt((int)seekSlots))* 1000;
                                if (debug == true)
                                    log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-SeekRequest:Duration-"+duration+":Position-"+seekPosition);
                                rtmpConnection.setSeekPosition(seekPosition);
                            }
                        }
                        // Same rule with a 2000 period. Any connected time modulo 2000 is below
                        // 2000, so once past 2000 every pass requests a new seek, which is every
                        // 500 at the default sleep.
                        if ((rtmpConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-continuousfastrandomseek") && rtmpConnection.getisLive() == false && rtmpConnection.getConnectedTime() > 2000 && (rtmpConnection.getConnectedTime()%fastseekTime)<2000) {
                            duration = rtmpConnection.getDuration();
                            // Duration 60000 gives (60000 - 4000) / 1000 = 56 slots. Content under
                            // 5000, or of unknown duration, has no slot and is not seeked.
                            seekSlots = (duration - (fastseekTime * 2)) / 1000;
                            if (seekSlots > 0) {
                                long fastSeekPosition = (chooseRand.nextInt((int)seekSlots))* 1000;
                                if (debug == true)
                                    log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-SeekRequest:Duration-"+duration+":Position-"+fastSeekPosition);
                                rtmpConnection.setSeekPosition(fastSeekPosition);
                            }
                        }
                        // Held clients are counted above and otherwise left as they are.
                        if ((rtmpConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connecthold")) {
                            //do nothing
                        }
                        if ((rtmpConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectdisconnect")) {
                            // With a disconnect time of 30000, the first pass past 30000 connected
                            // closes the connection and sets both flags. This is reached only
                            // while isConnected is true.
                            if (rtmpConnection.getConnectedTime() > rtmpConnection.getDisconnectTime()) {
                                rtmpConnection.ConnectionClose();
                                rtmpConnection.setStatus(true);
                                rtmpConnection.setConnectionStart(true);
                                if (debug == true)
                                    log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-Disconnecting");
                            }
                        }
                        if ((rtmpConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectholdbitrateswitch")) {
                            // Uses the same 2000 window as the seeks, repeating every
                            // getBitrateSwitchTime(). A switch time of 0 never switches.
                            if (rtmpConnection.getBitrateSwitchTime() > 0 && rtmpConnection.getConnectedTime() > 2000 && (rtmpConnection.getConnectedTime() % rtmpConnection.getBitrateSwitchTime())<2000) {
                                // The switch type is matched case-sensitively, unlike the strategy
                                // type. Rotate reads the current choice, sets the next one (2
                                // becomes 3), and then calls switchContent.
                                if(rtmpConnection.getBitrateSwitchType().equals("rotate")) {
                                    currentChoice = rtmpConnection.getCurrentBitrateChoice();
                                    currentChoice++;
                                    rtmpConnection.setCurrentBitrateChoice(currentChoice);
                                    rtmpConnection.switchContent();
                                    if (debug == true)
                                        log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-BitrateSwitch:Choice-"+currentChoice);
                                }
                                if(rtmpConnection.getBitrateSwitchType().equals("random")) {
                                    // Picks any index below the number of available bitrates, so
                                    // the pick may equal the current choice.
                                    nextChoice = chooseRand.nextInt(rtmpConnection.getCurrentStreamBitratesAvailable().size());
                                    rtmpConnection.setCurrentBitrateChoice(nextChoice);
                                    rtmpConnection.switchContent();
                                    if (debug == true)
                                        log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-BitrateSwitch:Choice-"+nextChoice);
                                }
                            }
                        }
                        if ((rtmpConnection.getStrategyType()).equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch")) {
                            // No else follows the close, so the bitrate switch check below still
                            // runs in the same pass on this connection.
                            if (rtmpConnection.getConnectedTime() > rtmpConnection.getDisconnectTime()) {
                                rtmpConnection.ConnectionClose();
                                rtmpConnection.setStatus(true);
                                rtmpConnection.setConnectionStart(true);
                            }
                            // Same window rule as the hold-and-switch mode: connected for more
                            // than 2000 and within the first 2000 of each switch period.
                            if (rtmpConnection.getBitrateSwitchTime() > 0 && rtmpConnection.getConnectedTime() > 2000 && (rtmpConnection.getConnectedTime() % rtmpConnection.getBitrateSwitchTime())<2000) {
                                if(rtmpConnection.getBitrateSwitchType().equals("rotate")) {
                                    currentChoice = rtmpConnection.getCurrentBitrateChoice();
                                    currentChoice++;
                                    rtmpConnection.setCurrentBitrateChoice(currentChoice);
                                    rtmpConnection.switchContent();
                                    if (debug == true)
                                        log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-BitrateSwitch:Choice-"+currentChoice);
                                }
                                if(rtmpConnection.getBitrateSwitchType().equals("random")) {
                                    nextChoice = chooseRand.nextInt(rtmpConnection.getCurrentStreamBitratesAvailable().size());
                                    rtmpConnection.setCurrentBitrateChoice(nextChoice);
                                    rtmpConnection.switchContent();
                                    if (debug == true)
                                        log.LogMessage("RTMP:Client:ClientId-" + rtmpConnection.returnInstanceId() + ":RemoteID-" + rtmpConnection.getRemoteID()+":StreamName-"+rtmpConnection.getContentName()+":Status-BitrateSwitch:Choice-"+nextChoice);
                                }
                            }
                        }

                    }
                }
            }
            displayCount++;
            if(displayCount>10) {
                // The counts reflect the pass just finished: ids listed, clients connected, summed
                // attempts and summed loss.
                log.LogMessage("RTMP:Monitor:Running-" + currentStreams.length+":Connected-"+connectedCount+":ConnectionAttempts-"+connectionCount+":LostData-"+lostData+"");
                displayCount = 0;
            }
            synchronized (this) {
                // Checked only after a full pass and its logging, so a quit takes effect at the
                // end of a pass.
                if (quit) {
                    break;
                }
            }
        }
    }

    //method used to allow a sleep of the system to occur to check and update statistics.

    public int mySleep(long millis) {
        // Waits until at least millis have passed by the wall clock. run calls this on its own
        // thread inside synchronized(this), so the current thread is this monitor and the caller
        // holds its lock. A notify or spurious wakeup ends the wait early, and the loop then waits
        // for the rest: woken after 300 of 500, it waits 200 more. Returns the milliseconds
        // actually elapsed.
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
