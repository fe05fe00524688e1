/*
 * Runs a worker thread that fetches one URL each time its owner arms it, then paces itself so each
 * fetch cycle lasts roughly a required time. The owner sets the URL, clears the capture flag and
 * sets the ready flag. On its next pass run sees that pair and calls URLResult, then records byte
 * counts and elapsed time and waits out the remainder. It then sets ready false and capture true
 * to signal the cycle is done. Results are read back through plain getters and cleared with the
 * reset methods. Because run holds the thread's own monitor throughout, quit and the other
 * synchronized methods can only get in while run is inside a wait.
 */
package com.lanteza.wse.loadtest.cupertino;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class CupertinoHTTPThread extends Thread {
    
    private boolean running = true;
    private boolean quit = false;
    /**
     * Idle poll interval in milliseconds, passed to wait between checks for a new request and
     * changed through setSleepTime.
     */
    private int sleepTime = 200;
    private LoadTestLogger log =null;
    
    private int clientID = 0;
    /**
     * Holds the HTTP status of the last fetch, forced to 404 on any failure in URLResult and set
     * to 0 by clearLastHTTPResultCode.
     */
    private int LastHTTPResultCode = 0;
    
    private String LastHTTPResultMessage = "OK";
    private long LastHTTPInTransportByteCount = 0;
    private long LastHTTPOutTransportByteCount = 0;
    
    private boolean LastHTTPTimeout = false;
    /**
     * CurrentCapture false together with CurrentCaptureReady true arms a fetch; run puts them back
     * to true and false when the cycle ends.
     */
    private boolean CurrentCapture = true;
    private boolean LastHTTPDone = false;
    private boolean CurrentCaptureReady = false;
    private String LastHTTPURL = "";
    
    private long startTime = 0L;
    private long endTime = 0L;
    private long totalTime = 0L;
    private long requiredTime = 0L;
    private int segmentID = 0;
    
    /**
     * Cleared after a fetch so the next pass skips the idle wait and checks for new work at once;
     * any idle pass sets it again.
     */
    private boolean outerSleep = true;
    
    /**
     * Scratch space for reading response bodies; only the byte count is kept, so its contents are
     * overwritten freely.
     */
    private byte[] buffer = new byte[1024];

    
    public CupertinoHTTPThread(int clientID,LoadTestLogger log) {
        super();
        this.clientID = clientID;
        this.log = log;
    }

    
    public void setSegmentID(int segmentID) {
        this.segmentID = segmentID;
    }
    
    public int getSegmentID() {
        return this.segmentID;
    }
    
    public int getLastHTTPResultCode() {
        return LastHTTPResultCode;
    }

    public void clearLastHTTPResultCode() {
        LastHTTPResultCode = 0;
    }
    
    public void setHTTPURL(String URL) {
        LastHTTPURL = URL;
    }
    
    public void resetHTTPTransfer() {
        LastHTTPInTransportByteCount = 0; 
        LastHTTPOutTransportByteCount = 0;
    }
        
    public long getHTTPInTransfer() {
        return LastHTTPInTransportByteCount;
    }
    
    public long getHTTPOutTransfer() {
        return LastHTTPOutTransportByteCount;
    }
    
    public boolean getCurrentCaptureReady() {
        return CurrentCaptureReady;
    }
        
    public void setCurrentCaptureReady(boolean currentCaptureReady) {
        this.CurrentCaptureReady = currentCaptureReady;
    }
    
    
    public long getRequiredTime() {
        return requiredTime;
    }
    
    public void setRequiredTime(long requiredTime) {
        // A negative required time falls back to 1000 ms; 0 is kept, which makes the post-fetch
        // wait the 1 ms minimum.
        if(requiredTime<0)
            requiredTime = 1000L;
        this.requiredTime = requiredTime;
    }
    
    public void resetTotalTime() {
        totalTime = 0L;
    }
    
    public long getTotalTime() {
        return totalTime;
    }
    
    public String getLastHTTPResultMessage() {
        return LastHTTPResultMessage;
    }
    
    public boolean getLastHTTPTimeout() {
        return LastHTTPTimeout;
    }
    
    public void setCurrentCaptureState(boolean currentCaptureState) {
        CurrentCapture = currentCaptureState;
    }
    
    public boolean getCurrentCaptureState() {
        return CurrentCapture;
    }
        
    public boolean getLastHTTPDone() {
        return LastHTTPDone;
    }
    
    public void resetHTTPResultMessage() {
        LastHTTPResultMessage = "OK";
    }
    
    public void resetHTTPTimeout() {
        LastHTTPTimeout = false;
    }
    
    synchronized public boolean running() { return running; }
	
    synchronized public void quit() { 
		quit = true;
		// notify wakes run from its current wait so the loop reaches its quit check sooner than
		// sleepTime or the pacing wait would allow.
		notify();
    }
	
    synchronized public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
    }
	
    synchronized public void run() {
	    
		while (true) {
			// Checked at the top of each pass, so a quit issued during a fetch takes effect only
			// after that whole cycle ends.
			synchronized (this) { if (quit) break; }
						
            synchronized (this) { 
                
                try {
                    if(outerSleep==true) {
                        // When run is started through start, Thread.currentThread() is this
                        // thread, so this waits on the same monitor that quit notifies.
                        Thread.currentThread().wait(sleepTime);
                    }
                    
                }
                catch (Exception e) {
                    log.LogMessage("Cupertino ClientID '"+clientID+"' WorkerClass.run: wait: "+e.toString());
                }
            }
            
            if(CurrentCapture == false && CurrentCaptureReady == true) {
                LastHTTPDone=false;
                startTime = System.currentTimeMillis();
                // Fetches with a 1000 ms connect and read timeout; the in-count is the body size,
                // or 0 on failure.
                LastHTTPInTransportByteCount = URLResult(LastHTTPURL,1000);
                // The out-count is the URL's character count rather than a measured request size.
                LastHTTPOutTransportByteCount = LastHTTPURL.length();
                // The URL is consumed here, so a later fetch needs a new setHTTPURL call before it
                // is armed.
                LastHTTPURL = "";
                LastHTTPDone=true;
                endTime = System.currentTimeMillis();
                totalTime = endTime - startTime;
                
                synchronized (this) { 
                    
                    long tempwaitTime=0L;
                    try {
                        // wait out the rest of the required time, less a 500 ms margin
                        tempwaitTime = requiredTime - totalTime;
                        tempwaitTime = tempwaitTime - 500;
                        // Values below 1 are raised to 1 ms because wait rejects a negative
                        // timeout and waits for a notify on 0. Example: requiredTime 4000 and a
                        // 1200 ms fetch give a 2300 ms wait; a 3500 or 3800 ms fetch gives 1 ms.
                        if(tempwaitTime<=0)
                            tempwaitTime = 1;
                        Thread.currentThread().wait(tempwaitTime);
                        
                    }
                    catch (Exception e) {
                        log.LogMessage("Cupertino ClientID '"+clientID+"' WorkerClass.run: wait: "+e.toString());
                    }
                    outerSleep = false;
                    
                }
                
                
                // Clearing ready and setting capture tells the owner the cycle, pacing wait
                // included, is finished.
                CurrentCaptureReady=false;
                CurrentCapture=true;
                // Only the fetch time is compared here; the pacing wait is not part of totalTime.
                if(totalTime>requiredTime) {
                    log.LogMessage("Cupertino ClientID '"+clientID+"' should have taken '"+requiredTime+"' actually took '"+totalTime+"'");    
                }
                // Guards against a backward clock step producing a negative duration.
                if(totalTime<0)
                    totalTime = 0;
                
                
            } else {
                outerSleep = true;
            }
            
		}
    }
    
    /**
     * Fetches url and returns the body byte count, or 0 on any failure. Every failure is reported
     * the same way: a non-200 status, a timeout or any other error all set code 404, message FAIL
     * and the timeout flag. A reqTimeout of 0 becomes 2000 ms; run passes 1000.
     */
    public long URLResult(String url,int reqTimeout) {
        
        // Zeroed first so a failure leaves the stored in-count at 0 as well as returning 0.
        LastHTTPInTransportByteCount = 0;
        
        int timeout = reqTimeout;
        if (timeout == 0) timeout = 2000;
        
        URLConnection conn;
        try {
            URL aURL = new URL(url);
        
            conn = aURL.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // For a non-HTTP connection the result code keeps its previous value, so the 200 check
            // below depends on the last result.
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection)conn;
                LastHTTPResultCode = httpConn.getResponseCode();
            }
            
            // Any status other than 200, such as 206 or 304, takes the failure path.
            if (LastHTTPResultCode!=200) {
                LastHTTPResultMessage = "FAIL";
                LastHTTPTimeout = true;
                LastHTTPResultCode = 404;
                return 0;
            }
            else {
                
                try (InputStream is = conn.getInputStream()) {
                
                    int nread = 0;
                    int totalBytesRead=0;
                    
                    // the body is only counted, so the buffer is reused once it nears full
                    while (true) {
                        // Example: a first read of 600 bytes leaves room for at most 424, which
                        // brings the offset to 1024 and resets it to 0 while the in-count holds
                        // 1024; the 1024 minus offset length keeps every read inside the buffer.
                        nread = is.read(buffer, totalBytesRead, 1024-totalBytesRead);
                        if (nread <= -1)
                            break;
                        totalBytesRead = totalBytesRead + nread;
                        LastHTTPInTransportByteCount += nread;
                        
                        if(totalBytesRead>=1000) {
                            totalBytesRead=0;
                        }
                        
                    }
                    // Success clears the timeout flag and message left by an earlier failure.
                    LastHTTPTimeout = false;
                    LastHTTPResultMessage = "OK";
                } 
                catch (SocketTimeoutException e) {
                    LastHTTPResultMessage = "FAIL";
                    LastHTTPTimeout = true;
                    LastHTTPResultCode = 404;
                    return 0;
                    
                }
                
                catch (Exception e) {
                    LastHTTPResultCode = 404;
                    LastHTTPResultMessage = "FAIL";
                    LastHTTPTimeout = true;
                    return 0;
                }   
            } 
        }
        catch (Exception e) {
            LastHTTPResultMessage = "FAIL";
            LastHTTPTimeout = true;
            LastHTTPResultCode = 404;
            return 0;
        }
        
        return LastHTTPInTransportByteCount;
        
    }
    
    
}
