/*
 * Fetches one URL each time a caller arms a capture, counts the bytes received and, for live
 * streams, scans the body for a fixed 16-byte marker whose following 8-byte big-endian values are
 * added to a shared time list. A caller sets the URL, holders and element list, then calls
 * setCurrentCaptureState(false) and setCurrentCaptureReady(true). run() performs the fetch through
 * URLResult, times it, waits out the rest of the required cycle, and sets CurrentCapture back to
 * true. The result code, message, timeout flag and byte counts are plain fields that callers read
 * once getLastHTTPDone returns true. quit() ends the loop at the top of its next pass.
 */
package com.lanteza.wse.loadtest.silverlight;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class SilverLightHTTPThread extends Thread
{
	private boolean running = true;
	
	/**
	 * Set by quit() and checked at the start of each pass, so a fetch already under way finishes
	 * before the thread exits.
	 */
	private boolean quit = false;
	/**
	 * Idle wait in ms for each pass that finds no capture armed.
	 */
	private int sleepTime = 500;
	
	private LoadTestLogger log=null;
	private int clientID=0;
	
	private int LastHTTPResultCode = 0;
	private String LastHTTPResultMessage = "OK";
	
	private long LastHTTPInTransportByteCount=0;
	private long LastHTTPOutTransportByteCount=0;
	private boolean LastHTTPTimeout = false;
	/**
	 * A capture runs only while this is false and CurrentCaptureReady is true; run() sets it back
	 * to true once the fetch and its trailing wait are over.
	 */
	private boolean CurrentCapture = true;
	private boolean LastHTTPDone = false;
	private boolean CurrentCaptureReady = false;
	
	private String LastHTTPURL="";
	private long startTime=0;
	private long endTime=0;
	private long totalTime=0;
	/**
	 * Target length of one fetch cycle in ms; after a fetch, run() waits requiredTime - totalTime
	 * - 500. URLResult can set it from the live stream.
	 */
	private long requiredTime=0;
	/**
	 * Cleared after a fetch so the next pass skips the idle wait, and set again by any pass that
	 * finds nothing armed.
	 */
	private boolean outerSleep = true;
	private boolean isLive = true;
	
	private SilverLightIndexHolder Holder=null;
	private SilverLightIndexHolders Holders=null;
	
	/**
	 * List that live-stream times are added to; once it holds more than 5 entries on a live
	 * stream, the wait after a fetch is a fixed 200 ms.
	 */
	private ArrayList<Long> ElementListPointer=null;
	
	private String HolderType="";
	
	private boolean seekNext = true;
	
	/**
	 * Reused read buffer; for live streams it fills until at least 1000 bytes are present, and
	 * only then is it scanned for the marker.
	 */
	private byte[] buffer = new byte[1024];
			
	public SilverLightHTTPThread(int clientID, LoadTestLogger log)
	{
		this.clientID=clientID;
		this.log=log;
	}
	
	public void setisLive(boolean isLive)
	{
		this.isLive=isLive;
		
	}
	
	public boolean getisLive()
	{
		return this.isLive;
	}
	
	
	public void setSeekNext(boolean seekNext)
	{
		this.seekNext=seekNext;
	}
	
	public boolean getSeekNext()
	{
		return(this.seekNext);
	}
	
	public void setHolderType(String type)
	{
		this.HolderType=type;
	}
	
	public String getHolderType()
	{
		return(this.HolderType);
	}
	
	public int getLastHTTPResultCode()
	{
		return(this.LastHTTPResultCode);
	}
	
	public void setElementListPointer(ArrayList<Long> list)
	{
		this.ElementListPointer=list;
	}

	public void clearLastHTTPResultCode()
	{
		this.LastHTTPResultCode=0;
	}
	
	public void setSilverHolders(SilverLightIndexHolders Holders)
	{
		this.Holders=Holders;
	}
	
	public SilverLightIndexHolders getSilverHolders()
	{
		return(this.Holders);
	}
	
	public void setIndexHolder(SilverLightIndexHolder Holder)
	{
		this.Holder=Holder;
	}
	
	public void setHTTPURL(String url)
	{
		this.LastHTTPURL=url;
		
	}
	
	public String getHTTPURL()
	{
		return this.LastHTTPURL;
	}
	
	public void resetHTTPTransfer()
	{
		this.LastHTTPInTransportByteCount=0;
		this.LastHTTPOutTransportByteCount=0;		
	}
	
	public long getHTTPInTransfer()
	{
		return(this.LastHTTPInTransportByteCount);
	}
	
	public long getHTTPOutTransfer()
	{
		return(this.LastHTTPOutTransportByteCount);
	}
	
	public boolean getCurrentCaptureReady()
	{
		return(this.CurrentCaptureReady);
	}
	
	public void setCurrentCaptureReady(boolean value)
	{
		this.CurrentCaptureReady=value;
	}

	public long getRequiredTime()
	{
		return(this.requiredTime);
	}
	
	/**
	 * Non-positive times, such as a parsed value of 0, become 500 ms.
	 */
	public synchronized void setRequiredTime(long time)
	{
    	if (time <= 0)
    		time = 500;
		this.requiredTime=time;
	}
	
	public void resetTotalTime()
	{
		this.totalTime=0;
	}
	
	public long getTotalTime()
	{
		return(this.totalTime);
	}
	
	public String getLastHTTPResultMessage()
	{
		return(this.LastHTTPResultMessage);
	}
	
	public  boolean getLastHTTPTimeout()
	{
		return(this.LastHTTPTimeout);
	}
	
	public void setCurrentCaptureState(boolean state)
	{
		this.CurrentCapture=state;
	}
	
	public boolean getCurrentCaptureState()
	{
		return(this.CurrentCapture);
	}
	
	public boolean getLastHTTPDone()
	{
		return(this.LastHTTPDone);
	}
	
	public void resetHTTPResultMessage()
	{
		this.LastHTTPResultMessage="OK";
	}
	
	public void resetHTTPTimeout()
	{
		this.LastHTTPTimeout=false;
	}
	
	public synchronized boolean running() 
	{ 
		return running; 
	} 

	/**
	 * notify() wakes run() from a pending wait, so the quit flag is seen without sitting out the
	 * full timeout.
	 */
	public synchronized void quit() 
	{ 
		quit = true; 
		notify(); 
	} 

	public synchronized void setSleepTime(int sleepTime) 
	{
		this.sleepTime = sleepTime;
	}
	
		
	public synchronized void run() 
	{
		while (true) 
		{
			synchronized(this) 
			{
				if (quit) 
					break;
			}
			
			synchronized(this)
			{
				try 
				{
					// When started as a thread, currentThread() is this object, so wait() releases
					// this object's monitor, which the synchronized run() holds, letting quit()
					// and setRequiredTime() proceed.
					if(outerSleep)
						Thread.currentThread().wait(sleepTime);
				}
				catch (Exception e) 
				{
					log.LogMessage("SliverLight ClientID '"+clientID+"' WorkerClass.run: wait: "+e.toString());
				}
			}
					
			// Only an armed capture fetches; each fetch sets LastHTTPDone false, runs the request
			// with a 1000 ms timeout and sets LastHTTPDone true before the trailing wait.
			if(!CurrentCapture && CurrentCaptureReady)
			{
				this.LastHTTPDone=false;
				
				startTime = System.currentTimeMillis();
				LastHTTPInTransportByteCount = URLResult(LastHTTPURL, 1000);
				
				// Outgoing traffic is counted as the URL's character count.
				LastHTTPOutTransportByteCount = LastHTTPURL.length();
				
				this.LastHTTPDone=true;
				endTime = System.currentTimeMillis();
	            	
				totalTime = endTime - startTime;
				
				synchronized(this) 
				{
				try 
				{
					// With requiredTime 2000 and a 300 ms fetch, the wait is 2000 - 300 - 500 =
					// 1200 ms; a fetch taking 1800 ms gives -300, which is raised to 1 ms below.
					long nextDownloadParameter=(getRequiredTime()-totalTime) - 500;
					
					if( (this.ElementListPointer!=null)&&(this.ElementListPointer.size() > 5) && (this.getisLive()))
					{
						nextDownloadParameter=200;
					}
					
					// wait() rejects negative timeouts and waits for a notify on 0, so a fetch
					// that ran late or left no time waits 1 ms.
					if(nextDownloadParameter<=0)
						nextDownloadParameter=1;
					
					Thread.currentThread().wait((nextDownloadParameter));
				}
				catch (Exception e) 
				{
					log.LogMessage("SliverLight ClientID1 '"+clientID+"' WorkerClass.run: wait: "+e.toString());
				}
				
				// The next pass skips the idle wait, so a capture armed again right away starts at
				// once.
				this.outerSleep = false;	
				}

			  // Both flags have to be set again by a caller before another fetch runs.
			  this.CurrentCaptureReady=false;	
				
			  this.CurrentCapture=true;
			  
			  // Overruns are only logged; the cycle is not shortened further.
			  if(this.totalTime>this.getRequiredTime())
			  {
				  log.LogMessage("SliverLight ClientID '"+this.clientID+"' should have taken '"+this.getRequiredTime()+"' actually took '"+this.totalTime+"'");
				}
				if(totalTime<0)
				{
				 
					totalTime=0;
				}
			}
			else
			{
				// Nothing armed, so the next pass waits sleepTime again.
				outerSleep = true;
			}
		}
	}
	
	
	/**
	 * Uses reqTimeout as both the connect and the read timeout, requires response code 200, then
	 * reads the body to its end and returns the number of bytes read. Every failure path sets code
	 * 404, message FAIL and the timeout flag.
	 */
	public long URLResult(String url,int reqTimeout)
	{
		// returns 0 on error or timeout
		
		this.LastHTTPInTransportByteCount=0;
		
		// A timeout of 0 becomes 2000 ms.
		int timeout=reqTimeout;
		
		if(timeout==0)
			timeout=2000;
		
		try 
		{
			URL content = new URL(url);
				
			URLConnection ucon = content.openConnection(); 
			ucon.setConnectTimeout(timeout);
			ucon.setReadTimeout(timeout);
			
			// For a connection that is not HTTP, no code is read, so the check below uses whatever
			// code an earlier call left.
			if(ucon instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)ucon;
				
				LastHTTPResultCode=http.getResponseCode();
			}
			
			// Any code other than 200, including redirects, is reported as 404 with FAIL, and the
			// body is not read.
			if(LastHTTPResultCode!=200)
			{
				LastHTTPResultMessage="FAIL";
				
				LastHTTPTimeout=true;
				LastHTTPResultCode=404;
				
				return(0);
			}
			
			InputStream raw = null;
			
			try
			{
				raw = ucon.getInputStream();
			
				int bytes_read=0;
				int total_read=0;
								
				boolean findBoxes=true;
				
				// Each read appends at total_read. For a non-live stream total_read returns to 0
				// after every read, so bytes are only counted. For a live stream it grows until at
				// least 1000 bytes are present, then returns to 0, so the next read overwrites the
				// buffer from the start.
				while((bytes_read = raw.read(buffer,total_read,(buffer.length-total_read))) > -1)
				{

					total_read+=bytes_read;
					LastHTTPInTransportByteCount+=bytes_read;

					if(this.getisLive())
						{
							if(total_read>=1000)
							{
								
								total_read=0;
								
								// findBoxes becomes false only after a match, so every filled
								// buffer is scanned until the first marker and none after it.
								if(findBoxes)
								{
								
					    		// Stops 20 bytes short of the end, so the 16-byte comparison never
					    		// reads past the buffer.
					    		for (int a = 0; a < (this.buffer.length-20); a++) 
					    		{
									if (((this.buffer[a] & 0xFF) == 0xd4) && ((this.buffer[a + 1] & 0xFF) == 0x80) && ((this.buffer[a + 2] & 0xFF) == 0x7e) && ((this.buffer[a + 3] & 0xFF) == 0xf2) && ((this.buffer[a + 4] & 0xFF) == 0xca)
											
									&& ((this.buffer[a + 5] & 0xFF) == 0x39) && ((this.buffer[a + 6] & 0xFF) == 0x46) && ((this.buffer[a + 7] & 0xFF) == 0x95) && ((this.buffer[a + 8] & 0xFF) == 0x8e)
									&& ((this.buffer[a + 9] & 0xFF) == 0x54)
									
									&& ((this.buffer[a + 10] & 0xFF) == 0x26) && ((this.buffer[a + 11] & 0xFF) == 0xcb) && ((this.buffer[a + 12] & 0xFF) == 0x9e) && ((this.buffer[a + 13] & 0xFF) == 0x46)
									
									&& ((this.buffer[a + 14] & 0xFF) == 0xa7) && ((this.buffer[a + 15] & 0xFF) == 0x9f))
									{
										
												// we have a uuid box
													// parse it
		        								if(a<(this.buffer.length-40))
		        								{
		        									// Reads LookAhead 8-byte values: the first 21 bytes
		        									// past the match, then every 16 bytes. With
		        									// LookAhead 2 and a match at 100, it reads offsets
		        									// 121 and 137, none past the buffer's end.
		        									int LA=this.Holders.getLookAhead();
		        				
		        									long LastTime=0;
		            								int pos=a+21;
		            								for(int ul=0;ul<LA && pos+8<=this.buffer.length;ul++)
		            								{
		            									LastTime=this.byteToLong(this.buffer, pos);
		            									// Zero values are skipped, and addIndexElement drops
		            									// values already in the list.
		            									if(LastTime>0)
		            									{
		            										Holders.addIndexElement(this.ElementListPointer, LastTime);
		            									}
		            									
		            									pos+=16;
		            								}	       											
	       										}
												// Reads the 8 bytes starting 16 before the match and
												// converts them from timescale units to ms. With
												// timescale 10000000 and a value of 20000000, the
												// result is 20000000 / 10000 = 2000 ms. A timescale
												// under 1000 makes the divisor 0; the resulting
												// exception is caught below and the fetch reports
												// FAIL.
												if(a>30)
												{
													long reqTime=this.byteToLong(this.buffer, (a-16));
													
													log.LogMessage("Setting required time");
													
													setRequiredTime(reqTime/(this.Holder.getIndexTimeScale()/1000));
												}
												else
												{
													// A match within the first 31 bytes leaves no room
													// before it, so the cycle gets a fixed 2000 ms.
													this.requiredTime=2000;
												}
																
												// We've parsed what we need to turn off everything
												findBoxes=false;
				        					}
								}
				    		}
							
							}
							
						}
					else
					{
						total_read=0;
					}
					
				}
				raw.close();
            
			// Reaching the end of the stream counts as success and clears any failure state left
			// by an earlier call.
			LastHTTPTimeout=false;

			this.LastHTTPResultMessage="OK";
			
			return(LastHTTPInTransportByteCount);
			}
			catch(SocketTimeoutException e)
			{
				// A read timeout is reported exactly like any other failure.
				LastHTTPResultCode=404;
				
				LastHTTPResultMessage="FAIL";
				
				LastHTTPTimeout=true;
				
				return(0);
			}
			catch(Exception e)
			{
				LastHTTPResultCode=404;
					
				LastHTTPResultMessage="FAIL";
					
				this.LastHTTPTimeout=true;
				return(0);
			}
			finally
			{
				// Also on a failed read, so its socket is not left open.
				try{ if(raw!=null) raw.close(); }	catch(Exception e)	{}
			}
			
		}
		catch (Exception e)
			{
				LastHTTPResultMessage="FAIL";
				this.LastHTTPTimeout=true;
				LastHTTPResultCode=404;
				return(0);
			}
	}
	
	/**
	 * Combines 8 bytes from offset into one big-endian long: bytes 00 00 00 00 00 00 07 D0 give
	 * 2000. A top byte of 0x80 or more gives a negative result, and offset + 8 must not exceed the
	 * array length.
	 */
	public long byteToLong(byte[] bytes,int offset) 
	{
	    long result = 0;

	    for (int i = 0; i < 8; i++) 
	    {
	        result =(result << 8) | (bytes[offset + i] & 0xff);
	    }
	    return(result);
	}
}
