/*
 * Groups the video and audio variant holders of one stream with session-wide values: manifest URL,
 * session id, live flag and the current audio and video segment numbers. Each add stores a holder
 * under the map's size at that moment, so keys run 0, 1, 2 in the order holders were added. The
 * keys stay contiguous because nothing here removes a single entry. clearCupertinoHolder empties
 * both maps and restarts the numbering at 0. Holders are fetched back by that number, and the
 * bitrate getters collect one value per holder.
 */
package com.lanteza.wse.loadtest.cupertino;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CupertinoIndexHolders {
   
    private LoadTestLogger log = null;
    private boolean debug = false;
    
    private boolean index_live = true;
    
    private int audiosegmentID =0;
    private int videosegmentID =0;
    private int extVersion =0;
    
    private String manifestURL="";
    private String SessionID = "";
    
    /**
     * Package-private, so other classes in this package can also use these maps directly.
     */
    HashMap<Integer,CupertinoIndexHolder> VideoIndexes = new HashMap<Integer,CupertinoIndexHolder>(); 
    HashMap<Integer,CupertinoIndexHolder> AudioIndexes = new HashMap<Integer,CupertinoIndexHolder>(); 

    public CupertinoIndexHolders(LoadTestLogger loginstance,boolean debugInstance) {
        log = loginstance;
        debug = debugInstance;
    }
    
    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }
    
    public String getSessionID() {
        return SessionID;
    }
    
    public boolean getisLive() {
        return index_live;
    }
    
    public void setisLive(boolean streamisLive) {
        index_live = streamisLive;
    }
    
    public void setExtVersion(int extValue) {
        extVersion = extValue;
    }
    
    public void setAudioSegmentID(int audiosegmentID) {
        this.audiosegmentID = audiosegmentID;
    }
    
    public int getAudioSegmentID() {
        return this.audiosegmentID;
    }
    
    public void setVideoSegmentID(int videosegmentID) {
        this.videosegmentID = videosegmentID;
    }
    
    public int getVideoSegmentID() {
        return this.videosegmentID;
    }
    
    public String getManifestURL() {
        return this.manifestURL;
    }
    
    public void setManifestURL(String value) {
        this.manifestURL = value;
    }
    
    public void clearCupertinoHolder() {
        
        synchronized(AudioIndexes) {
            AudioIndexes.clear();    
        }
        
        synchronized(VideoIndexes) {
            VideoIndexes.clear();    
        }
        
    }
    
    public void addAudioIndex(CupertinoIndexHolder indexinstance) {
        
        synchronized(AudioIndexes) {
            // The lock keeps two concurrent adds from reading the same size and writing to the
            // same key.
            AudioIndexes.put(AudioIndexes.size(), indexinstance);    
        }
        
    }
    
    public void addVideoIndex(CupertinoIndexHolder indexinstance) {
        
        synchronized(VideoIndexes) {
            VideoIndexes.put(VideoIndexes.size(), indexinstance);    
        }
        
    }
    
    public int getVideoCount() {
        return VideoIndexes.keySet().size();
    }
    
    public int getAudioCount() {
        return AudioIndexes.keySet().size();
    }
    
    /**
     * Returns null for a number not yet added, for example 2 when only two holders exist.
     */
    public CupertinoIndexHolder returnCupertinoAudioIndex(int indexNumber) {
        if(AudioIndexes.containsKey(indexNumber)) {
            return AudioIndexes.get(indexNumber);    
        }
        return null;
    }
    
    public CupertinoIndexHolder returnCupertinoVideoIndex(int indexNumber) {
        if(VideoIndexes.containsKey(indexNumber)) {
            return VideoIndexes.get(indexNumber);    
        }
        return null;
    }
    
    /**
     * Values come in the map's key iteration order; a variant whose bitrate string failed to parse
     * contributes 0.
     */
    public ArrayList<Integer> getVideoBitrates() {
        ArrayList<Integer> returnBitrates = new ArrayList<Integer>();
        synchronized(VideoIndexes) {
            Set set = VideoIndexes.keySet();
            Iterator it = set.iterator();
            while(it.hasNext()) {
                int key = (Integer) it.next();
                returnBitrates.add(VideoIndexes.get(key).getIndexBitrate());
            }
        }
        return returnBitrates;
    }
    
    public ArrayList<Integer> getAudioBitrates() {
        ArrayList<Integer> returnBitrates = new ArrayList<Integer>();
        synchronized(AudioIndexes) {
            Set set = AudioIndexes.keySet();
            Iterator it = set.iterator();
            while(it.hasNext()) {
                int key = (Integer) it.next();
                returnBitrates.add(AudioIndexes.get(key).getIndexBitrate());
            }
        }
        return returnBitrates;
    }
    
    
}
