/*
 * Holds the description of one stream index as plain fields with accessors: type, id, counts,
 * timescale, URL, bitrate, codec data, audio properties and video dimensions. resetAllValues
 * returns these to 0 or an empty string. SilverLightIndexHolders stores these holders by id, and
 * the HTTP thread reads the timescale to turn a parsed duration into milliseconds.
 */
package com.lanteza.wse.loadtest.silverlight;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;

public class SilverLightIndexHolder 
{
	// single source of data for an individual provided quality

	// this is a holder for ONE absolute index file
	
	private int index_id=0;
	/**
	 * Nothing in this class sets it, so the constructor's log line is not written.
	 */
	private boolean debug=false;
	
	private String index_typename="";
	private int index_chunkcount=0;
	private int index_qualitycount=0;
	/**
	 * Ticks per second for index times. The HTTP thread divides by timescale / 1000, so 10000000
	 * becomes a divisor of 10000.
	 */
	private long index_timescale=0;
	private String index_url="";
	
	private int index_bitrate=0;
	private String index_fourcc="";
	
	/**
	 * Has no setter and is not changed by resetAllValues, so getLookAhead here returns 0. The HTTP
	 * thread takes its look-ahead from SilverLightIndexHolders.
	 */
	private int index_lookahead=0;
	
	// Audio
	
	private int index_samplerate=0;
	private int index_channel=0;
	private int index_bitspersample=0;
	private int index_packetsize=0;
	private int index_audiotag=0;

	
	// Video
	
	private int index_maxwidth=0;
	private int index_maxheight=0;
	private int index_displaywidth=0;
	private int index_displayheight=0;
	private String index_codecprivatedata="";
	
	private ArrayList<Long> index_elements=new ArrayList<Long>();
	
	private LoadTestLogger log=null;
	/**
	 * Not touched by resetAllValues, so it keeps its value across resets.
	 */
	private int index_count = 0;
	
	public SilverLightIndexHolder(LoadTestLogger log)
	{
		this.log=log;
		
		if(debug)
		{
			this.log.LogMessage("SilverLight holder initialising");
		}
		 	
	}
	
	/**
	 * Resets every descriptive field except index_count and index_lookahead, which keep their
	 * values.
	 */
	public void resetAllValues(boolean clearElementList)
	{
		
		this.index_id=0;
		this.index_typename="";
		this.index_chunkcount=0;
		this.index_qualitycount=0;
		this.index_timescale=0;
		this.index_url="";
		
		this.index_bitrate=0;
		this.index_fourcc="";
		
		// Audio
		
		this.index_samplerate=0;
		this.index_channel=0;
		this.index_bitspersample=0;
		this.index_packetsize=0;
		this.index_audiotag=0;

		
		// Video
		
		this.index_maxwidth=0;
		this.index_maxheight=0;
		this.index_displaywidth=0;
		this.index_displayheight=0;
		this.index_codecprivatedata="";
		
		// The element list is cleared under its own lock whatever clearElementList is.
		synchronized(this.index_elements)
		{
			this.index_elements.clear();
		}
	}
	
	public void setIndexCount(int count)
	{
		this.index_count=count;
	}
	
	public int getIndexCount()
	{
		return(this.index_count);
	}
	
	public void setIndexCodecPrivateData(String codecPrivateData)
	{
		this.index_codecprivatedata=codecPrivateData;
	}
	
	public String getIndexCodecPrivateData()
	{
		return(this.index_codecprivatedata);
	}
	
	public void setIndexDisplayWidth(int width)
	{
		this.index_displaywidth=width; 
	}
	
	public int getIndexDisplayWidth()
	{
		return(this.index_displaywidth);
	}
	
	public void setIndexDisplayHeight(int height)
	{
		this.index_displayheight=height; 
	}
	
	public int getIndexDisplayHeight()
	{
		return(this.index_displayheight);
	}
	
	public int getLookAhead()
	{
		return(this.index_lookahead);
	}
	
	public void setIndexMaxHeight(int height)
	{
		this.index_maxheight=height;
	}
	
	public int getIndexMaxHeight()
	{
		return(this.index_maxheight);
	}
	
	
	public void setIndexMaxWidth(int width)
	{
		this.index_maxwidth=width;
	}
	
	public int getIndexMaxWidth()
	{
		return(this.index_maxwidth);
	}
	
	public void setIndexAudioTag(int tag)
	{
		this.index_audiotag=tag;
	}
	
	public int getIndexAudioTag()
	{
		return(this.index_audiotag);
	}
	
	public void setIndexPacketSize(int packetsize)
	{
		this.index_packetsize=packetsize;
	}
	
	
	public int getIndexPacketSize()
	{
		return(this.index_packetsize);
	}
	
	public void setIndexBitsPerSample(int bitsPerSample)
	{
		this.index_bitspersample=bitsPerSample;
	}
	
	public int getIndexBitsPerSample()
	{
		return(this.index_bitspersample);
	}
	
	public void setIndexChannel(int channel)
	{
		this.index_channel=channel;
	}
	
	
	public int getIndexChannel()
	{
		return(this.index_channel);
	}
	
	public void setIndexSampleRate(int sampleRate)
	{
		this.index_samplerate=sampleRate;
	}
	
	public int getIndexSampleRate()
	{
		return(this.index_samplerate);
	}
	
	public void setIndexFourCC(String FourCC)
	{
		this.index_fourcc=FourCC;
	}
	
	public String getIndexFourCC()
	{
		return(this.index_fourcc);
	}
	
	public void setIndexBitrate(int bitrate)
	{
		this.index_bitrate=bitrate;
	}
	
	public int getIndexBitrate()
	{
		return(this.index_bitrate);
	}
	
	public void setIndexURL(String url)
	{
		this.index_url=url;
	}
	
	public String getIndexURL()
	{
		return(this.index_url);
	}
	
	public void setIndexTimeScale(long timeScale)
	{
		this.index_timescale=timeScale;
	}
	
	/**
	 * Returns 0 after a reset or before any set, which the HTTP thread's timescale / 1000 divisor
	 * cannot use.
	 */
	public long getIndexTimeScale()
	{
		return(this.index_timescale);
	}
		
	public void setIndexQualityCount(int qualityCount)
	{
		this.index_qualitycount=qualityCount;
	}
	
	public int getIndexQualityCount()
	{
		return(this.index_qualitycount);
	}
	
	public void setIndexChunkCount(int chunkCount)
	{
		this.index_chunkcount=chunkCount;
	}
	
	public int getIndexChunkCount()
	{
		return(this.index_chunkcount);
	}

	
	public void setIndexId(int id)
	{
		this.index_id=id;		
	}
	
	public int getIndexId()
	{
		return(this.index_id);
	}
	
	
	public void setIndexType(String typename)
	{
	
		this.index_typename=typename;
		
	}
	
	public String getIndexType()
	{
		return(this.index_typename);	
	}
	
	
}
