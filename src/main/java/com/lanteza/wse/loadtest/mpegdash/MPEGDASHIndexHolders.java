/*
 * Holds the audio and video stream holders of one session in two maps keyed by integer, together
 * with session values such as the manifest URL, program name, segment IDs and segment time.
 * Holders enter only through the add methods, and a repeated key replaces the earlier holder.
 * Lookups work in three ways: by the key itself, by position in ascending key order, or by the
 * methods ending in A, which use the position as a key and fall back to key 0. Adds, clears and
 * bitrate scans lock the map they touch, while the counts, key checks and the other lookups read
 * without a lock.
 */
package com.lanteza.wse.loadtest.mpegdash;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MPEGDASHIndexHolders {
	/**
	 * Keys are whatever callers pass to addAudioIndex and addVideoIndex, so they need not be
	 * contiguous or start at 0.
	 */
	HashMap<Integer, MPEGDASHIndexHolder> AudioIndexes = new HashMap<Integer, MPEGDASHIndexHolder>();
	HashMap<Integer, MPEGDASHIndexHolder> VideoIndexes = new HashMap<Integer, MPEGDASHIndexHolder>();
	private boolean index_live = false;
	private int segmentTime = 0;
	private int audiosegmentID = 0;
	private int videosegmentID = 0;
	private String manifestURL = "";
	private String programName = "";
	private String SessionID = "";
	LoadTestLogger log = null;

	public MPEGDASHIndexHolders(LoadTestLogger log){
		this.log = log;
	}
	
	public void setSessionID(String inputSession){
		this.SessionID = inputSession;
	}
	
	public String getSessionID(){
		return this.SessionID;
	}
	
	public void setProgramName(String inputProgramName){
		this.programName = inputProgramName;
	}
	
	public String getProgramName(){
		return this.programName;
	}
	
	public void setAudioSegmentID(int inputSegmentID){
		this.audiosegmentID = inputSegmentID;
	}
	
	public int getAudioSegmentID(){
		return this.audiosegmentID;
	}
	
	public void setVideoSegmentID(int inputSegmentID){
		this.videosegmentID = inputSegmentID;
	}
	
	public int getVideoSegmentID(){
		return this.videosegmentID;
	}

	public void setManifestURL(String inputURL){
		this.manifestURL = inputURL;
	}
	
	public String getManifestURL(){
		return this.manifestURL;
	}

	public void setSegmentTime(int inputTime){
		this.segmentTime = inputTime;
	}
	
	public int getSegmentTime(){
		return this.segmentTime;
	}
	
	public boolean getisLive(){
		return this.index_live;
	}
	
	public void setisLive(boolean inputLive){
		this.index_live = inputLive;
	}

	public int getVideoCount(){
		return this.VideoIndexes.keySet().size();
	}

	public int getAudioCount(){
		return this.AudioIndexes.keySet().size();
	}

	public boolean checkAudioIndex(int inputindex){
		if(AudioIndexes.containsKey(inputindex)){
			return true;
		}else{
			return false;
		}
	}


	public boolean checkVideoIndex(int inputindex){
		if(VideoIndexes.containsKey(inputindex)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The list follows the HashMap's key iteration order, which is not sorted by key or by
	 * bitrate, and equal bitrates appear once per holder.
	 */
	public ArrayList<Integer> getVideoBitrates(){
		ArrayList<Integer> bitrates = new ArrayList<Integer>();
		synchronized (this.VideoIndexes){
			for(Integer key : VideoIndexes.keySet()){
				MPEGDASHIndexHolder myIndexHolder = VideoIndexes.get(key);
				int currentBitrate = myIndexHolder.getIndexBitrate();
				bitrates.add(currentBitrate);
			}
		}
		return bitrates;
	}
	
	public ArrayList<Integer> getAudioBitrates(){
		ArrayList<Integer> bitrates = new ArrayList<Integer>();
		synchronized (this.AudioIndexes){
			for(Integer key : AudioIndexes.keySet()){
				MPEGDASHIndexHolder myIndexHolder = AudioIndexes.get(key);
				int currentBitrate = myIndexHolder.getIndexBitrate();
				bitrates.add(currentBitrate);
			}
		}
		return bitrates;
	}

	/**
	 * put replaces any holder already stored under SeekIndex, so a repeated key does not raise
	 * getAudioCount.
	 */
	public void addAudioIndex(int SeekIndex,MPEGDASHIndexHolder myHolder){
		synchronized (this.AudioIndexes){
			this.AudioIndexes.put(SeekIndex,myHolder);	
		}
		return;
	}

	public void addVideoIndex(int SeekIndex,MPEGDASHIndexHolder myHolder){
		synchronized (this.VideoIndexes){
			this.VideoIndexes.put(SeekIndex,myHolder);	
		}
		return;
	}
	
	/**
	 * SessionID and the live flag are not touched here and survive a clear.
	 */
	public void clearMPEGDASHHolder(){
		synchronized (this.AudioIndexes){
			this.AudioIndexes.clear();
		}
		synchronized (this.VideoIndexes){
			this.VideoIndexes.clear();
		}
		setManifestURL("");
		setProgramName("");
		setAudioSegmentID(0);
		setVideoSegmentID(0);
		setSegmentTime(0);
	}
	
	
	/**
	 * Looks up by key, not position, and returns null when the key is absent.
	 */
	public MPEGDASHIndexHolder returnMPEGDASHAudioIndexRAW(int inputIndex){
		MPEGDASHIndexHolder myIndex = null;
			if(AudioIndexes.containsKey(inputIndex)){
				myIndex = AudioIndexes.get(inputIndex);
			}else{
				myIndex = null;
			}
		return myIndex;
	}
	
	public MPEGDASHIndexHolder returnMPEGDASHVideoIndexRAW(int inputIndex){
		MPEGDASHIndexHolder myIndex = null;
			if(VideoIndexes.containsKey(inputIndex)){
				myIndex = VideoIndexes.get(inputIndex);
			}else{
				myIndex = null;
			}
		return myIndex;
	}
	
	/**
	 * inputIndex is a position. The keys are copied, sorted ascending, and the holder at that
	 * position is returned. For example, keys 5, 2 and 9 sort to 2, 5, 9, so inputIndex 1 returns
	 * the holder under key 5. An index past the end fails the range test and returns null. A
	 * negative index passes the test but matches no position, so it also returns null.
	 */
	public MPEGDASHIndexHolder returnMPEGDASHAudioIndex(int inputIndex){
		MPEGDASHIndexHolder myIndex = null;
		// outside range return null
		if(inputIndex <= (AudioIndexes.size() - 1)){
				List<Integer> mySortedKey = new ArrayList<Integer>();
				for(Integer key : AudioIndexes.keySet()){
					mySortedKey.add(key);
				}				
				Collections.sort(mySortedKey);
				for(int i =0; i < mySortedKey.size(); i++){
					if(i == inputIndex){
						myIndex = AudioIndexes.get(mySortedKey.get(i));
					}
				}
		}
		return myIndex;
	}

	/**
	 * Works the same way as the audio version, over the video map.
	 */
	public MPEGDASHIndexHolder returnMPEGDASHVideoIndex(int inputIndex){
		MPEGDASHIndexHolder myIndex = null;
		// outside range return null
		if(inputIndex <= (VideoIndexes.size() - 1)){
				List<Integer> mySortedKey = new ArrayList<Integer>();
				for(Integer key : VideoIndexes.keySet()){
					mySortedKey.add(key);
				}				
				Collections.sort(mySortedKey);
				for(int i =0; i < mySortedKey.size(); i++){
					if(i == inputIndex){
						myIndex = VideoIndexes.get(mySortedKey.get(i));
					}
				}
		}
		return myIndex;
	}

	
	/**
	 * inputIndex is used as a key. Any value not below the map size is replaced by key 0. For
	 * example, with keys 0, 1 and 2, inputIndex 7 returns the holder under key 0. A key that is
	 * below the size but absent, such as 1 when the keys are 0 and 4, yields null.
	 */
	public MPEGDASHIndexHolder getMPEGDASHAudioIndexA(int inputIndex){
		MPEGDASHIndexHolder myIndex = null;
		try {
			synchronized (AudioIndexes){
				if((inputIndex) < AudioIndexes.size()){
					myIndex = AudioIndexes.get(inputIndex);
				}else{
					myIndex = AudioIndexes.get(0);
				}
			}
		} catch (Exception e) {
			myIndex = null;
		}
		return myIndex;
	}

	/**
	 * Uses the same key-or-zero rule as getMPEGDASHAudioIndexA, over the video map.
	 */
	public MPEGDASHIndexHolder getMPEGDASHVideoIndexA(int inputIndex){
		MPEGDASHIndexHolder myIndex = null;
		try {
			synchronized (VideoIndexes){
				if((inputIndex) < VideoIndexes.size()){
					myIndex = VideoIndexes.get(inputIndex);
				}else{
					myIndex = VideoIndexes.get(0);
				}
			}
		} catch (Exception e) {
			myIndex = null;
		}
		return myIndex;
	}

}
