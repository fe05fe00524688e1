package com.lanteza.wse.loadtest.mpegdash;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * Worker that fetches one URL per armed request. A fetch runs only when CurrentCapture is false,
 * CurrentCaptureReady is true and LastHTTPURL is non-empty. A fetch resets both flags, and so does
 * a pass that finds the URL cleared as a repeat, so each arming yields at most one fetch.
 */
public class MPEGDASHHTTPThread extends Thread {
	// do not quit automatically
	private boolean running = true;
	private boolean quit = false;
	// for random number generation
	private Random chooseRand = new Random();
	// 200 - 949 pause
	private int sleepTime = 200 + chooseRand.nextInt(750);
	private LoadTestLogger log = null;
	private int clientID = 0;
	// HTTP Result code for the last request
	private int LastHTTPResultCode = 0;
	// HTTP Result message for the last request
	private String LastHTTPResultMessage = "OK";
	private long LastHTTPInTransportByteCount = 0;
	private long LastHTTPOutTransportByteCount = 0;
	// was there a HTTP Timeout on the last request
	private boolean LastHTTPTimeout = false;
	// do not capture yet
	private boolean CurrentCapture = true;
	private boolean LastHTTPDone = false; // is the last http request completed
	private boolean CurrentCaptureReady = false;
	// This is the URL of the last HTTP Get Request
	private String LastHTTPURL = "";
	private String PreviousHTTPURL = "";
	private boolean logMessages = true;
	private long startTime = 0;
	private long endTime = 0;
	private long totalTime = 0;
	private long requiredTime = 0;
	private int segmentID = 0;
	private String remoteID = "";
	private boolean outerSleep = true;
	private byte buffer[] = new byte[1024];

	public MPEGDASHHTTPThread(int clientID, LoadTestLogger log) {
		super();
		this.clientID = clientID;
		this.log = log;
	}

	public void setlogMessages(boolean logMessages) {
		this.logMessages = logMessages;
	}

	public void setRemoteID(String ID) {
		this.remoteID = ID;
	}

	public String getRemoteID() {
		return this.remoteID;
	}

	public void setSegmentID(int ID) {
		this.segmentID = ID;
	}

	public int getSegmentID() {
		return this.segmentID;
	}

	public int getLastHTTPResultCode() {
		return LastHTTPResultCode;
	}

	public void clearLastHTTPResultCode() {
		this.LastHTTPResultCode = 0;
	}

	public void setHTTPURL(String inputURL) {
		// A URL equal to the previous one clears LastHTTPURL, so run() skips it. Only back-to-back
		// repeats are suppressed.
		if(inputURL.equals(PreviousHTTPURL)){
			this.LastHTTPURL = "";
		}else{
			PreviousHTTPURL = inputURL;
			this.LastHTTPURL = inputURL;
		}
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

	public void setCurrentCaptureReady(boolean inputReady) {
		this.CurrentCaptureReady = inputReady;
	}

	public long getRequiredTime() {
		return requiredTime;
	}

	public void setRequiredTime(long plannedTime) {
		// Negative planned times become 1000 ms; zero is kept as is.
		if (plannedTime < 0) {
			// fix at 1000ms
			try {
				plannedTime = 1000;
			} catch (Exception e) {
			}
		}
		this.requiredTime = plannedTime;
	}

	public void resetTotalTime() {
		totalTime = 0;
	}

	public long getTotalTime() {
		return this.totalTime;
	}

	public String getLastHTTPResultMessage() {
		return LastHTTPResultMessage;
	}

	public boolean getLastHTTPTimeout() {
		return LastHTTPTimeout;
	}

	public void setCurrentCaptureState(boolean capture) {
		this.CurrentCapture = capture;
	}

	public boolean getCurrentCaptureState() {
		return CurrentCapture;
	}

	public boolean getLastHTTPDone() {
		return LastHTTPDone;
	}

	public void resetHTTPResultMessage() {
		this.LastHTTPResultMessage = "OK";
	}

	public void resetHTTPTimeout() {
		this.LastHTTPTimeout = false;
	}

	// used to quit the thread excution
	public synchronized boolean running() {
		return running;
	}

	// used to quit the thread
	public synchronized void quit() {
		quit = true;
		notify();
	}

	// set Sleep time between HTTP requests
	public synchronized void setSleepTime(int inTime) {
		sleepTime = inTime;
	}

	@Override
	// main exectution thread for HTTP Worker
	public synchronized void run() {
		long timeInaccuracy = 0;
		while (true) {
			// quit the thread
			synchronized (this) {
				if (quit)
					break;
			}
			// do nothing ome requests are made
			synchronized (this) {
				try {
					// After a fetch outerSleep is false, so the next pass skips the random 200-949
					// ms pause. Any pass without a request turns it back on.
					if (outerSleep) {
						mySleep(sleepTime);	
					}
				} catch (Exception e) {
					// there was a problem
					log.LogMessage("MPEGDASH ClientID '" + this.clientID + "' WorkerClass.run: wait: " + e.toString());
				}
			}

			// there is a request for HTTP
			if ((!CurrentCapture) && (CurrentCaptureReady) && (LastHTTPURL.length() > 0)) {
				LastHTTPDone = false;
				startTime = System.currentTimeMillis();
				// go and get the URL		
				LastHTTPInTransportByteCount = URLResult(LastHTTPURL, 1000);
				// The outgoing count is the character length of the URL string.
				this.LastHTTPOutTransportByteCount = LastHTTPURL.length();
				LastHTTPDone = true;
				endTime = System.currentTimeMillis();

				totalTime = (endTime - startTime);
				// adjust for the 500ms extra sleep code
				synchronized (this) {
					try {
						// Example: requiredTime 2000, totalTime 600, no carried overrun gives a
						// sleep of 2000-600-0-500 = 900 ms. Any result of zero or below becomes 1 ms,
						// as mySleep(0) would wait until notified.
						long sleep = ((requiredTime - totalTime) - timeInaccuracy) - 500;
						if (sleep <= 0) {
							sleep = 1;
							}
						mySleep(sleep);

					} catch (Exception e) {
						// do nothing
					}
					outerSleep = false;
				}
				CurrentCaptureReady = false;
				CurrentCapture = true;
				
				// An overrun is carried into the next cycle only while logMessages is on. Example:
				// 2300 ms against 2000 shortens the next sleep by 300 ms. Otherwise it resets to
				// 0.
				if ((totalTime > requiredTime) && (logMessages) ) {
					log.LogMessage("MPEGDASH:Client:" + "ClientID-" + this.clientID + ":RemoteID-" + getRemoteID() + ":Time-" + this.totalTime + ":Status-Took Too Long");
					timeInaccuracy = totalTime - requiredTime;
				} else {
					timeInaccuracy = 0;
				}
				// The clamp runs after the overrun check, so a negative duration has already been
				// compared unclamped.
				if (totalTime < 0) {
					totalTime = 0;
				} 
			}else{
				outerSleep = true;
				// A request still being armed keeps its flags; only a cleared repeat goes back to idle.
				if (LastHTTPURL.length() == 0) {
					CurrentCaptureReady = false;
					CurrentCapture = true;
				}
			}
		}
	}

	// initiate the URL request and return the result
	public long URLResult(String address, int timeout) {
		URL url;
		URLConnection conn;
		LastHTTPInTransportByteCount = 0;
	
		// empty string, remls server disconnect, dont report error
		if (address.length() == 0) return 0;
		// so some default timeout
		if (timeout == 0) {
			timeout = 2000;
		}
		
		try {
			url = new URL(address);
			conn = url.openConnection();
			// the timeouts bind the connect and the wait for the headers too
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// get the return code;
			if (conn instanceof HttpURLConnection) {
				this.LastHTTPResultCode = ((HttpURLConnection) conn).getResponseCode();
			}
			// 200 expected from Wowza, but not others, if not treat as an error otherwise
			// short segments
			if (this.LastHTTPResultCode != 200) {
				this.LastHTTPResultMessage = "FAIL";
				this.LastHTTPTimeout = true;
				this.LastHTTPResultCode = 404;
				return 0;
			} else {
				// 200 SEEN, assume OK.
				// let the data load, with the timeout set above; the stream is closed on a failed read too
				try (InputStream inputStream = conn.getInputStream()) {
					int offset = 0;
					int read = 0;
					// get all the data
					while ((read = inputStream.read(buffer, offset, buffer.length)) > -1) {
						this.LastHTTPInTransportByteCount += read;
					}
					// last HTTP request succeeded
					this.LastHTTPTimeout = false;
					this.LastHTTPResultMessage = "OK";
					// return bytes received
					return this.LastHTTPInTransportByteCount;
				} catch (SocketTimeoutException e) {
					// server did not respond in time
					this.LastHTTPResultMessage = "FAIL";
					this.LastHTTPTimeout = true;
					this.LastHTTPResultCode = 404;
					return 0;
				} catch (Exception e) {
					// over HTTP error
					this.LastHTTPResultCode = 404;
					this.LastHTTPResultMessage = "FAIL";
					this.LastHTTPTimeout = true;
					return 0;
				}
			}
		} catch (Exception e) {
			// over HTTP error
			this.LastHTTPResultMessage = "FAIL";
			this.LastHTTPTimeout = true;
			this.LastHTTPResultCode = 404;
			return 0;
		}
	}

	// custom mySleep method
	public synchronized int mySleep(long millisecs) {
		if (millisecs < 0) {
			return 0;
		}
		long start_time_ms = System.currentTimeMillis();
		int sleptFor = 0;
		while (true) {
			try {
				Thread.currentThread().wait(millisecs - sleptFor);
			} catch (InterruptedException e) {
			}
			long now_ms = System.currentTimeMillis();
			if (now_ms - start_time_ms >= millisecs)
				return (int) (now_ms - start_time_ms);
			// The next wait is for the rest, e.g. 900 ms requested and woken after 300 ms waits 600 ms.
			sleptFor = (int) (now_ms - start_time_ms);
		}
	}
}
