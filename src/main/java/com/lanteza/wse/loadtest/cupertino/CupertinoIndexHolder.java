/*
 * Keeps one stream variant's playlist state: its media attributes, a queue of segment names with a
 * parallel list of their durations, and a list of names already handed out or passed. Names and
 * durations are added by separate calls and matched only by position, so each addIndexElement
 * needs a matching addIndexDuration in the same order. Segments leave the queue in order through
 * getNextIndexElement, or in bulk through updateUsedIndex up to a segment number. The random
 * getters pick a segment without removing it. On a live stream both lists are capped near 200
 * entries by dropping the oldest.
 */
package com.lanteza.wse.loadtest.cupertino;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CupertinoIndexHolder {
    
    private int index_id =0;
    private int index_chunkcount =0;
    private int index_bitrate = 0;
    private int index_timeDiff = 0;
    /**
     * Duration of the segment last picked by one of the getNextIndexElement methods; the fast
     * random one stores it divided by its weight.
     */
    private long current_duration =0;

    private String index_audiocodec ="";
    private String index_videocodec ="";
    private String index_type="VIDEO";
    private String index_groupid="";
    private String index_language="";
    private String index_name="";    
    private String index_programid = "";
    private boolean index_default = false;
    private String index_fourcc ="";
    private int index_samplerate = 0;
    private int index_channel = 0;
    private int index_bitspersample = 0;
    private int index_packetsize = 0;
    private int index_audiotag = 0;
    private int index_maxwidth = 0;
    private int index_maxheight = 0;
    private int index_displaywidth = 0;
    private int index_displayheight = 0;
    
    private String index_codecprivatedata ="";
    private String index_url ="";
    private String index_resolution ="";
    private String index_media_line ="";
    private String index_audioLocation ="";
    
    /**
     * Running total grown by updateCurrentPosition; resetIndexElements does not reset it.
     */
    private long index_currentPosition = 0;
    
    /**
     * Names already taken or passed, kept so that checkIndexAvailable still finds them after they
     * leave the queue.
     */
    private ArrayList<String> index_elements_used = new ArrayList<String>();
    private boolean index_live = true;
    
    private LoadTestLogger log = null;
    private boolean debug = false;
    
    private ArrayList<String> index_elements = new ArrayList<String>();
    /**
     * Entry i of this list belongs to entry i of index_elements; every removal in this class drops
     * both at the same position.
     */
    private ArrayList<Long> index_durations = new ArrayList<Long>();
    /**
     * Cap for the live case; because the check runs before adding, the queue can reach 201 names
     * while the used list stays at 200.
     */
    private int index_max_chunk_limit = 200;
    private Random randomGenerator = null;
    
    
    public CupertinoIndexHolder(LoadTestLogger loginstance,boolean debuginstance) {
        log = loginstance;
        debug = debuginstance;
        randomGenerator = new Random();
    }
    
    public long getCurrentDuration() {
        return current_duration;
    }
    
    public boolean getisLive() {
        return index_live;
    }
    
    public void setisLive(boolean streamisLive) {
        index_live = streamisLive;
    }
    
    public void addIndexDuration(long duration) {
        // Appends at the end, so it pairs with the name at the same position only if names and
        // durations are added in matching order.
        synchronized(index_durations) {
            index_durations.add(duration);
        }
    }
    
    /**
     * Leaves the attributes, current_duration and index_currentPosition untouched.
     */
    public void resetIndexElements() {
        synchronized(index_elements) {
            index_elements.clear();    
        }
        synchronized(index_elements_used) {
            index_elements_used.clear();    
        }
        
        synchronized(index_durations) {
            index_durations.clear();
        }
               
    }
    
    public void setTimeDiff(int timeDiff) {
        index_timeDiff = timeDiff;
    }
    
    public int getTimeDiff() {
        return index_timeDiff;
    }
    
    public void updateCurrentPosition(long pos) {
        // Adds to the position rather than setting it.
        index_currentPosition +=pos;
    }
    
    public long getCurrentPosition() {
        return index_currentPosition;
    }
    
    
    /**
     * Example: with a queue of media_5.ts, media_6.ts and media_7.ts, segmentID 6 moves the first
     * two to the used list and leaves media_7.ts. A name whose number cannot be parsed gives 0, so
     * it goes whenever segmentID is 0 or more.
     */
    public void updateUsedIndex(int segmentID) {
        
        List<Integer> tmp_used_chunks = new ArrayList<Integer>();
        synchronized(index_elements) {
            for(int x=0;x<index_elements.size();x++) {
                String element_chunk = index_elements.get(x);
                int element_chunk_number = parseElementString(element_chunk);
                if(element_chunk_number<=segmentID) 
                {
                    // Only positions are collected here, because removing during this forward scan
                    // would shift the later entries.
                    tmp_used_chunks.add(x);
                    
                    synchronized(index_elements_used) {
                        index_elements_used.add(element_chunk);
                        
                        if(index_elements_used.size() > index_max_chunk_limit && getisLive() == true) {
                            index_elements_used.remove(0);    
                        }
                    }
                    
                }
                
            }
            
            // remove from the end so the collected positions stay valid, durations with their names
            for(int x=tmp_used_chunks.size()-1;x>=0;x--) {
                index_elements.remove(tmp_used_chunks.get(x).intValue());    
                synchronized(index_durations) {
                    index_durations.remove(tmp_used_chunks.get(x).intValue());
                }
            }
            
            
        }
    }
    
    /**
     * Returns true when the name is in the queue or in the used list, so a name seen before is
     * recognised even after it left the queue.
     */
    public boolean checkIndexAvailable(String chunkName) {
        
        boolean status = false;
        for(int x=0;x<index_elements_used.size();x++) {
            if(index_elements_used.get(x).equals(chunkName)) {
                status = true;
            }
        }
        
        for(int x=0;x<index_elements.size();x++) {
            if(index_elements.get(x).equals(chunkName)) {
                status = true;
            }
        }
        
        return status;
    }
    
    public void getAllIndexElements() {
    }
    
    /**
     * Picks a random queued name without removing it and stores its duration divided by weightTo
     * using long division: 6000 and weight 4 give 1500, while 10 and 4 give 2. weightTo must not
     * be 0. An empty queue returns an empty string and leaves current_duration unchanged.
     */
    public String getNextIndexElementRandomFast(int weightTo) {
        String element = "";
        synchronized(index_elements) {
            if(index_elements.size()>0) {
                int index = randomGenerator.nextInt(index_elements.size());
                element = index_elements.get(index);
                current_duration = index_durations.get(index);
                current_duration=current_duration/weightTo;
            }
        }
        return element;
    }
    
    /**
     * Same random pick as above, but keeps the full duration.
     */
    public String getNextIndexElementRandom() {
        
        String element = "";
        synchronized(index_elements) {
            
            if(index_elements.size()>0) {
                int index = randomGenerator.nextInt(index_elements.size());
                element = index_elements.get(index);
                current_duration = index_durations.get(index);
            }
                
        }
        
        return element;
    }
    
    /**
     * Takes the oldest queued name and its duration and records the name as used; an empty queue
     * returns an empty string.
     */
    public String getNextIndexElement() {
        
        
        String element = "";        
        synchronized(index_elements) {
            
            if(index_elements.size()>0) {
                element = index_elements.remove(0);
                synchronized(index_durations) {
                    current_duration = index_durations.remove(0);
                }

                synchronized(index_elements_used) {
                    index_elements_used.add(element);
                    
                    // On a live stream the used list keeps only the latest 200 names.
                    if(index_elements_used.size() > index_max_chunk_limit && getisLive() == true) {
                        index_elements_used.remove(0);    
                    }
                }
                
            }
                
        }                
        return element;
        
    }
    
    /**
     * On a live stream the oldest name is dropped, with its duration, only when more than 200 are
     * held.
     */
    public void addIndexElement(String filename) {
        synchronized(index_elements) {
            if(index_elements.size() > index_max_chunk_limit && getisLive() == true) {
                index_elements.remove(0);
                synchronized(index_durations) {
                    index_durations.remove(0);
                }
            }
            index_elements.add(filename);    
        }
    }
    
    public void setIndexCodecPrivateData(String codecprivate) {
        index_codecprivatedata=codecprivate;
    }
    
    public String getIndexCodecPrivateData() {
        return index_codecprivatedata;
    }
    
    public void setIndexDisplayWidth(int displaywidth) {
        index_displaywidth=displaywidth;
    }
    public int getIndexDisplayWidth() {
        return index_displaywidth;
    }
    
    
    public void setIndexDisplayHeight(int displayheight) {
        index_displayheight=displayheight;
        
    }
    
    public int getIndexDisplayHeight() {
        return index_displayheight;
    }
    
    public void setIndexMaxHeight(int maxheight) {
        index_maxheight=maxheight;
    }
    
    public int getIndexMaxHeight() {
        return index_maxheight;
    }
    
    public void setIndexMaxWidth(int maxwidth) {
        index_maxwidth=maxwidth;        
    }
    
    public int getIndexMaxWidth() {
        return index_maxwidth;
    }
    
    public void setIndexAudioTag(int audiotag) {
        index_audiotag = audiotag;
    }
    
    public int getIndexAudioTag() {
        return index_audiotag;
    }
    
    public void setIndexPacketSize(int packetsize) {
        index_packetsize = packetsize;
    }
    
    public int getIndexPacketSize() {
        return index_packetsize;
    }
    
    public void setIndexBitsPerSample(int bitspersample) {
        index_bitspersample=bitspersample;
    }
    
    public int getIndexBitsPerSample() {
        return index_bitspersample;
    }
    
    
    public void setIndexChannel(int channel) {
        index_channel = channel;
    }
    
    public int getIndexChannel() {
        return index_channel;
    }
    
    public void setIndexSampleRate(int samplerate) {
        index_samplerate=samplerate;   
    }
    
    public int getIndexSampleRate() {
        return index_samplerate;
    }
    
    public void setIndexFourCC(String fourcc) {
        index_fourcc=fourcc;
        
    }
    
    public String getIndexFourCC() {
        return index_fourcc;
    }
    
    public void setIndexBitrate(int bitRate) {
        index_bitrate =  bitRate;
    }
    
    public void setIndexChunkCount(int value) {
        index_chunkcount = value;
    }
    
    public int getIndexChunkCount() {
        return index_chunkcount;
    }
    
    /**
     * Example: "avc1.4d401f,mp4a.40.2" sets the video codec to the first part and the audio codec
     * to the second. A value with no comma sets only the video codec, and entries past the second
     * are ignored. A null value is caught here and sets nothing.
     */
    public void setIndexCODECS(String codecs) {
        
        try {
            String[] codecsList = codecs.split(",");
            if(codecsList.length>1) {
                setIndexVideoCodec(codecsList[0]);
                setIndexAudioCodec(codecsList[1]);
            } else {
                setIndexVideoCodec(codecs);
            }
        }
        catch (Exception e) { 
        } 
        
    }
    
    public void setIndexAudioCodec(String audioCodec) {
        index_audiocodec =  audioCodec;
      
    }
    
    public void setIndexVideoCodec(String videoCodec) {
        index_videocodec = videoCodec;
    }
    
    public void setIndexId(int value) {
        index_id = value;
    }
    
    public int getIndexId() {
        return index_id;
        
    }
    
    public void setAudioCodec(String audioCodec) {
        index_audiocodec = audioCodec; 
    }
    
    public void setVideoCodec(String videoCodec) {
        index_videocodec = videoCodec;
    }
    
    public void setIndexMediaLine(String mediaLine) {
        index_media_line = mediaLine; 
    }
    
    
    public void setIndexType(String typeValue) {
        index_type = typeValue;
    }
    
    public String getIndexType() {
        return index_type;
    }
    
    
    public void setIndexGroupID(String groupid) {
        index_groupid = groupid;
        
    }
    
    public void setIndexLanguge(String language) {
        index_language = language;
        
    }
    
    public void setIndexName(String name) {
        index_name = name;
        
    }
    
    public int getIndexElementCount() {
        return index_elements.size();
    }
    
    
    /**
     * Any value other than "false", in any letter case, counts as true, so "no" or "0" also set
     * it; value must not be null.
     */
    public void setIndexDefault(String value) {
        if(value.equalsIgnoreCase("false")==false) {
            index_default = true;
        } else {
            index_default = false;
        }
        
    }
    
    public void setIndexURL(String URL) {
        index_url = URL;
    }
    
    public String getIndexURL() {
        return index_url;
    }
    
    public void setIndexProgramID(String programid) {
        index_programid=programid;
    }
    
    public void setIndexResolution(String resolution) {
        index_resolution = resolution;
    }
    
    /**
     * A value that is not a plain integer, such as "800k" or null, sets the bitrate to 0.
     */
    public void setIndexBitrate(String bitrate) {      
        try {
            index_bitrate =  Integer.valueOf(bitrate);
            
        } 
        catch (Exception e) { 
            index_bitrate = 0;
        } 
       
    }
    
    public int getIndexBitrate() {      
        return index_bitrate;
    }
    
    
    public void setIndexAudioLocation(String audioLocation) {
        index_audioLocation = audioLocation;
    }
    
    // chunk number is the part after the last '_' and before the first '.'
    public int parseElementString(String chunkName) {
        // Example: "media_w12_45.ts" gives the last part "45.ts", then "45", then 45; "chunk.ts"
        // has no underscore, gives "chunk" and so returns 0.
        int element_chunk_number = 0;
        try {
            String[] element_Name = chunkName.split("_");
            String tmp_filename = element_Name[element_Name.length-1];
            String[] item = tmp_filename.split("\\.");
            try {
                tmp_filename = item[0];
                element_chunk_number = Integer.valueOf(tmp_filename);
            }
            catch (Exception e) { 
                element_chunk_number = 0;
            } 
        }
        catch (Exception e) { }
        return element_chunk_number;
    }
    
}
