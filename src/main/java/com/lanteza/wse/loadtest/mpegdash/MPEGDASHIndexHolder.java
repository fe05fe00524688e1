package com.lanteza.wse.loadtest.mpegdash;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds one stream index's metadata plus two lists of segment element strings. index_elements
 * holds the pending ones and index_elements_used holds the history. Both locks are always taken in
 * the order index_elements then index_elements_used; keep that order to avoid deadlock.
 */
public class MPEGDASHIndexHolder {
	// ID of the Stream Index
	private int index_id = 0;
	// enable debug messages
	private boolean debug = false;
	// type name of Index, Audio or Video
	private String index_typename = "";
	// total number of Chunks for this Index
	private int index_chunkcount = 0;
	// count of qualities available, for this Index, NB mostly 1 for VOD
	private int index_qualitycount = 0;
	// This is a time Divisor to allow the calculation of the number of seconds in
	// a chunk duration. Each chunk has a duration in time units, which is converted using this number to determine the value in seconds.
	// ie. duration 44000 / timescale 44000 - 1 second chunk, duration 102588 / timescale 22050 - 4.653 second chunk
	private long index_timescale = 0;
	// This is the URL format for this Index, it is a template string which is updated with values
	// allowing the creation of the URL needed for every chunk to be retrieved
	private String index_url = "";
	// This is the encoded bitrate for the Index
	private int index_bitrate = 0;
	// This is the encodes FOURCC type for this IndexHolder. Typically 'mp4a.40.2' for audio, 'avc1' for video
	private String index_fourcc = "";
	// This is the encoded sample rate for this IndexHolder
	private int index_samplerate = 0;
	// This is the chunk channel configuration for this IndexHolder
	private int index_channel = 0;
	// number of Bits Per Sample for this Audio chunk
	private int index_bitspersample = 0;
	// this is the value of the packet size, for Audio high and low.
	private int index_packetsize = 0;
	// This is the base Audio Codec tag.
	private int index_audiotag = 0;
	// This is the Maximum image width for any MPEGDASHVideo element;
	private int index_maxwidth = 0;
	// THis is the Maximum image height of any MPEGDASHVideo element;
	private int index_maxheight = 0;
	// This is the Display width for MPEGDASHVideo elements
	private int index_displaywidth = 0;
	// This is the Display height for MPEGDASHVideo Elements
	private int index_displayheight = 0;
	// This is the base64 encoded Private Data block for this Index
	private String index_codecprivatedata = "";
	// This is a drop out index, contaoning live data, live is added in the rear, and removed at the front.
	private ArrayList<String> index_elements = new ArrayList<String>();
	// This is a backwards wrapping index of index_url values, last number of get requests, keeping old data, for seeking backwards
	private ArrayList<String> index_elements_used = new ArrayList<String>();
	// This is the current position in the Index, running total of chunk durations in chunk duration units
	private long index_currentPosition = 0;
	// timeDiff along with segment length used to estimate if drift correction is required
	private int index_timeDiff = 0;
	// access the logMessages methods
	private LoadTestLogger log = null;
	// for random number generation
	private Random randomGenerator = null;
	// is this stream a VOD(false), or Live(true)
	private boolean index_live = true;
	// processing limits for the FIFO elements used Array.
	private int index_max_chunk_limit = 200;

	// MPEGDASHIndexHolder constructor
	public MPEGDASHIndexHolder(LoadTestLogger log,boolean debug) {
		this.log = log;
		this.debug = debug;
		// log initialisation when debugging
		if(this.debug){
			this.log.LogMessage("MPEGDASH holder initialising");
		}
		randomGenerator = new Random();
	}

	// Is this Holder Live or VOD holder
	public boolean getisLive(){
		return this.index_live;
	}
	
	// Is this Holder Live or VOD holder
	public void setisLive(boolean inputLive){
		this.index_live = inputLive;
	}
	
	// Reset all values and pending elements, optionally also the current position
	public void resetAllValues(boolean resetCurrentPosition) {
		index_id = 0;

		index_typename = "";
		index_chunkcount = 0;
		index_qualitycount = 0;
		index_timescale = 0;
		index_url = "";
		index_bitrate = 0;
		index_fourcc = "";
		index_samplerate = 0;
		index_channel = 0;
		index_bitspersample = 0;
		index_packetsize = 0;
		index_audiotag = 0;
		index_maxwidth = 0;
		index_maxheight = 0;
		index_displaywidth = 0;
		index_displayheight = 0;
		index_codecprivatedata = "";
		synchronized (index_elements) {
			index_elements.clear();
		}
		if(resetCurrentPosition){
			index_currentPosition = 0;
		}
	}
	
	// Clear both the pending and the used index elements
	public void resetIndexElements(){
		synchronized (index_elements) {
			index_elements.clear();
		}
		synchronized (index_elements_used) {
			index_elements_used.clear();
		}
	}

	// Used to track client time drift, deduct index duration, and current time before adding intex duration
	public void setTimeDiff(int inputTimeDiff){
		this.index_timeDiff = inputTimeDiff;
	}

	// used to obtain the timeDiff value. 
	public int getTimeDiff(){
		return this.index_timeDiff;
	}

	// Used to update the Current Time on the MPEGDASHLoad method, as new segments ares Used.;
	public void updateCurrentPosition(long inputTimeMS){
		// Accumulates in whatever unit the caller passes. Only resetAllValues(true) zeroes it.
		this.index_currentPosition += inputTimeMS;
	}
	// Used to get the Current Time of this Index
	public long getCurrentPosition(){
		return this.index_currentPosition;
	}

	// Used to get the current Index Elements size. 
	public int getIndexElementCount(){
		// Size is read without the list lock, so it may be stale while another thread adds or
		// removes.
		return this.index_elements.size();
	}

	// Move all elements up to the given segment ID into the used list
	public void updateUsedIndex(int departedIndex) {
		List<Integer> removeAtLocation = new ArrayList<Integer>();
		synchronized (index_elements) {
			for (int i = 0; i < index_elements.size(); i++) {
				String currentElement = index_elements.get(i);
				int myElementReturned = parseElementString(currentElement);
				if(myElementReturned <= departedIndex){
					removeAtLocation.add(i);
					// drop past data, used,, moving forward only
					synchronized (index_elements_used){
						// add to the used array
						index_elements_used.add(currentElement);
						// Live history is capped at index_max_chunk_limit, dropping the oldest
						// entry; VOD history grows without bound.
						if((index_elements_used.size() > index_max_chunk_limit) && (getisLive())){
							index_elements_used.remove(0);
						}
					}
				}
			}
			// moving backwards, remove possible
			for(int i = removeAtLocation.size() - 1; i >=0; i--) {
				// intValue() selects remove(int) by position; passing the Integer would call
				// remove(Object) and look for it among the strings.
				index_elements.remove(removeAtLocation.get(i).intValue());
			}
		}
	}
	
	/**
	 * Exact string match against either list. Each list is scanned under its own lock, one after
	 * the other.
	 */
	public boolean checkIndexAvailable(String inputIndex) {
		boolean avaiable = false;
		synchronized (index_elements_used) {
			for (int i=0; i < this.index_elements_used.size(); i++){
				if(this.index_elements_used.get(i).equals(inputIndex)){
					avaiable = true;					
				}
			}
		}
		synchronized (index_elements) {
			for (int i=0; i < this.index_elements.size(); i++){
				if(this.index_elements.get(i).equals(inputIndex)){
					avaiable = true;					
				}
			}
		}
		return avaiable;
	}

	// does nothing
	public void getAllIndexElements(){
		return;
	}
	
	// get the element for the given segment ID, or a random one if the ID is not positive
	public String getNextIndexElementRandom(int inputSegmentID){
		String value = "";
		
		// A positive ID is searched linearly under the lock, and "" is returned if no element
		// matches. The parse here is unguarded, so a non-numeric segment field throws rather than
		// yielding 0. A zero or negative ID picks a random pending element without removing it.
		if(inputSegmentID > 0){
			// look through the elements list and see if something suitable.
			synchronized (index_elements) {
				for(int i = 0; i < this.index_elements.size(); i++){
					String elements[] = this.index_elements.get(i).split("_");
					String segmentField = elements[4];
					int segmentID = Integer.valueOf(segmentField.substring(2,segmentField.length()));
					if(inputSegmentID == segmentID){
						return this.index_elements.get(i);
					}
				}
			}
		}else{
			synchronized (index_elements) {
					if (index_elements.size() > 0) {
						int next = randomGenerator.nextInt(index_elements.size());
						value = index_elements.get(next);
					}
				}
			}
		return value;
	}

	
	// used to get the next Index Element.
	public String getNextIndexElement(){
		String value = "";
		synchronized (index_elements) {
			if (index_elements.size() > 0) {
				value = index_elements.remove(0);
				// add to the used array
				synchronized (index_elements_used) {
					// add to the used array
					index_elements_used.add(value);
					if(index_elements_used.size() > index_max_chunk_limit && (getisLive())){
						index_elements_used.remove(0);
					}
				}
			}
		}
		return value;
	}

	// Used to keep track of the old index elements Used, in a FIFIO
	public void addUsedIndexElementA(String inputIndexElement){
		synchronized (index_elements_used){
			// add to the used array
			index_elements_used.add(inputIndexElement);
			// Fixed cap of 20, independent of the live flag and index_max_chunk_limit.
			if(index_elements_used.size() > 20){
				index_elements_used.remove(0);
			}
		}
		return;
	}

	// used to add an index element to the holder
	public void addIndexElement(String inputIndexElement){
		synchronized (index_elements){
			// flush history
			if((index_elements.size() > index_max_chunk_limit) && (getisLive()) ){
				index_elements.remove(0);
			}
			// add new element at the end
			index_elements.add(inputIndexElement);
		}
		return;
	}

	// This is the base64 encoded Private Data block for this Index
	public void setIndexCodecPrivateData(String inputCodecPrivateData){
		this.index_codecprivatedata = inputCodecPrivateData;
	}
	
	// This is the base64 encoded Private Data block for this Index
	public String getIndexCodecPrivateData(){
		return this.index_codecprivatedata;
	}

	// This is the Display width for MPEGDASHVideo elements
	public void setIndexDisplayWidth(int inputDisplayWidth){
		this.index_displaywidth = inputDisplayWidth;
	}
	
	// This is the Display width for MPEGDASHVideo elements
	public int getIndexDisplayWidth(){
		return this.index_displaywidth;
	}
	
	// This is the Display height for MPEGDASHVideo Elements
	public void setIndexDisplayHeight(int inputDisplayHeight){
		this.index_displayheight = inputDisplayHeight;
	}

	// This is the Display height for MPEGDASHVideo Elements
	public int getIndexDisplayHeight(){
		return this.index_displayheight;
	}

	// This is the Maximum image height of any MPEGDASHVideo element;
	public void setIndexMaxHeight(int inputMaxHeight){
		this.index_maxheight = inputMaxHeight;
	}

	// This is the Maximum image height of any MPEGDASHVideo element;
	public int getIndexMaxHeight(){
		return this.index_maxheight;
	}

	// This is the Maximum image width for any MPEGDASHVideo element;
	public void setIndexMaxWidth(int inputMaxWidth){
		this.index_maxwidth = inputMaxWidth;
	}

	// This is the Maximum image width for any MPEGDASHVideo element;
	public int getIndexMaxWidth(){
		return this.index_maxwidth;
	}

	// This is the base Audio Codec tag.
	public void setIndexAudioTag(int inputAudioTag){
		this.index_audiotag = inputAudioTag;
	}

	// This is the base Audio Codec tag.
	public int getIndexAudioTag(){
		return this.index_audiotag;
	}

	// This is the packet size, for Audio high and low
	public void setIndexPacketSize(int inputPacketSize){
		this.index_packetsize = inputPacketSize;
	}

	// this is the value of the packet size, for Audio high and low.
	public int getIndexPacketSize(){
		return this.index_packetsize;
	}

	// number of Bits Per Sample for this Audio chunk
	public void setIndexBitsPerSample(int inputBitsPerSample){
		this.index_bitspersample = inputBitsPerSample;
	}

	// number of Bits Per Sample for this Audio chunk
	public int getIndexBitsPerSample(){
		return this.index_bitspersample;
	}

	// This is the chunk channel configuration for this IndexHolder
	public void setIndexChannel(int inputChannel){
		this.index_channel = inputChannel;
	}

	// This is the chunk channel configuration for this IndexHolder
	public int getIndexChannel(){
		return this.index_channel;
	}

	// This is the encoded sample rate for this IndexHolder
	public void setIndexSampleRate(int inputSampleType){
		this.index_samplerate = inputSampleType;
	}

	// This is the encoded sample rate for this IndexHolder
	public int getIndexSampleRate(){
		return this.index_samplerate;
	}

	// This is the encodes FOURCC type for this IndexHolder. Typically 'mp4a.40.2' for audio, 'avc1' for video
	public void setIndexFourCC(String inputFourCC){
		this.index_fourcc = inputFourCC;
	}

	// This is the encodes FOURCC type for this IndexHolder. Typically 'mp4a.40.2' for audio, 'avc1' for video
	public String getIndexFourCC(){
		return this.index_fourcc;
	}

	// This is the encoded bitrate for the Index
	public void setIndexBitrate(int inputBitrate){
		this.index_bitrate = inputBitrate;
	}

	// This is the encoded bitrate for the Index
	public int getIndexBitrate(){
		return this.index_bitrate;
	}

	// This is the URL format for this Index, it is a template string which is updated with values
	// allowing the creation of the URL needed for every chunk to be retrieved
	public void setIndexURL(String inputIndexURL){
		this.index_url = inputIndexURL;
	}
	
	// This is the URL format for this Index
	public String getIndexURL(){
		return this.index_url;
	}

	// This is a time Divisor to allow the calculation of the number of seconds in
	// a chunk duration. Each chunk has a duration in time units, which is converted using this number to determine the value in seconds.
	// ie. duration 44000 / timescale 44000 - 1 second chunk, duration 102588 / timescale 22050 - 4.653 second chunk
	public void setIndexTimeScale(long inputTimeScale){
		this.index_timescale = inputTimeScale;
	}
	
	// This is a time Divisor to allow the calculation of the number of seconds in
	// a chunk duration. Each chunk has a duration in time units, which is converted using this number to determine the value in seconds.
	// ie. duration 44000 / timescale 44000 - 1 second chunk, duration 102588 / timescale 22050 - 4.653 second chunk
	public long getIndexTimeScale(){
		return this.index_timescale;
	}

	// This is total number of different qualities for this Index, most typically 1, for VOD
	public void setIndexQualityCount(int inputQuality){
		this.index_qualitycount = inputQuality;
	}

	// This is total number of different qualities for this Index, most typically 1, for VOD
	public int getIndexQualityCount(){
		return this.index_qualitycount;
	}
	
	// total number of Chunks for this Index
	public void setIndexChunkCount(int inputChunkCount){
		this.index_chunkcount = inputChunkCount;
	}
	
	// total number of Chunks for this Index
	public int getIndexChunkCount(){
		return this.index_chunkcount;
	}
	
	// set the Index's ID for this Holder
	public void setIndexId(int inputId){
		this.index_id = inputId;
	}
	
	// get the Index's ID for this Holder
	public int getIndexId(){
		return this.index_id;
	}	

	// set the name of the index video or audio.
	public void setIndexType(String inputTypeName){
		this.index_typename = inputTypeName;
	}

	// get the name type, audio or video for this Index Holder
	public String getIndexType(){
		return this.index_typename;
	}

	// this function takes an index element string and returns the segment number
	// held in its fifth underscore separated field, or 0 if it cannot be parsed
	public int parseElementString(String inputS) {
		// default
		int returnValue = 0;
		// split the value into its components
		String str_array[] = inputS.split("_");
		// these are to be converted to ints and compared
		String segmentField = str_array[4];
		// skip the first two characters (0 and 1 are control Letters)
		String segmentDigits = segmentField.substring(2);
		try{
			// store the segment id
			returnValue = Integer.valueOf(segmentDigits);
		}catch(Exception e){
			returnValue = 0;
		}
		return returnValue;
	}
}
