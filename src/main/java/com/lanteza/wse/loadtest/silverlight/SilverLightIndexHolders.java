/*
 * Groups the audio and video index holders of one stream in two maps keyed by integer id, together
 * with two queues of fragment start times, running delta sums, a live flag, a look-ahead count and
 * a duration. Producers append times through the add methods, optionally skipping duplicates.
 * Consumers take times from the front through the getNext methods, which return 0 when the queue
 * is empty. Most map and list changes lock the collection itself, but size queries, the plain
 * getters and the return… lookups read without a lock. The HTTP thread feeds parsed live times
 * into whichever list it was handed, through addIndexElement.
 */
package com.lanteza.wse.loadtest.silverlight;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class SilverLightIndexHolders 
{
	/**
	 * Keyed by caller-chosen ids; the bitrate lists and the …IndexA lookups treat the keys as 0
	 * through size - 1.
	 */
	HashMap<Integer,SilverLightIndexHolder> AudioIndexes=new HashMap<Integer,SilverLightIndexHolder>();
	HashMap<Integer,SilverLightIndexHolder> VideoIndexes=new HashMap<Integer,SilverLightIndexHolder>();
	
	private boolean index_live=false;
	
	/**
	 * Number of 8-byte times the HTTP thread reads after each marker it finds.
	 */
	private int LookAheadFragments=0;
	
	private ArrayList<Long> AudioFragmentList=null;
	
	private ArrayList<Long> VideoFragmentList=null;
	private LoadTestLogger log=null;
	
	/**
	 * Running sums, raised by the update methods and zeroed by resetFragmentDeltas or
	 * resetHolders.
	 */
	private long VideoFragmentDelta=0;
	private long AudioFragmentDelta=0;
	private long duration=0;
	
	public SilverLightIndexHolders(LoadTestLogger log)
	{
		this.log=log;
		
		AudioFragmentList=new ArrayList<Long>();
		VideoFragmentList=new ArrayList<Long>();
	}
	
	public void setDuration(long duration)
	{
		this.duration=duration;
	}
	
	public long getDuration()
	{
		return(this.duration);
	}
	
	public void resetFragmentDeltas()
	{
		this.VideoFragmentDelta=0;
		this.AudioFragmentDelta=0;
		
	}
	
	public void updateVideoFragmentDelta(long value)
	{
		this.VideoFragmentDelta+=value;
	}
	
	public void updateAudioFragmentDelta(long value)
	{
		this.AudioFragmentDelta+=value;
	}
	
	public long getVideoFragmentDelta()
	{
		return(this.VideoFragmentDelta);
	}
	
	public long getAudioFragmentDelta()
	{
		return(this.AudioFragmentDelta);
	}
	
	public void flushAudioFragmentList()
	{
		AudioFragmentList.clear();
	}
	
	public void flushVideoFragmentList()
	{
		VideoFragmentList.clear();
	}
	
	/**
	 * Returns the live list rather than a copy, so callers that change it share state with the
	 * queue methods.
	 */
	public ArrayList<Long> getAudioFragmentList()
	{
		return(AudioFragmentList);
	}
	
	public ArrayList<Long> getVideoFragmentList()
	{
		return(VideoFragmentList);
	}

	public int getIndexAudioElementCount()
	{
		return(AudioFragmentList.size());
	}
	
	/**
	 * Removes and returns the oldest time under the list's lock. An empty queue returns 0, the
	 * same as a stored time of 0.
	 */
	public long getNextAudioIndexElement()
	{
		long value=0;
		
		synchronized(AudioFragmentList)
		{
			if(AudioFragmentList.size()>0)
			{
				Long newTime = AudioFragmentList.remove(0);
				value=newTime.longValue();
			}
		}
		
		return(value);
	}

	/**
	 * With checkDuplicates false, the time is appended with no lock and no check. With true, the
	 * whole list is scanned under its lock and the time is appended only if no equal value exists,
	 * so adding 4000 to [2000, 4000] leaves the list unchanged.
	 */
	public void addIndexAudioElement(Long startTime,boolean checkDuplicates)
	{
	
		if(!checkDuplicates)
		{
			AudioFragmentList.add(startTime);
			return;
		}
		else
		{
			boolean add=true;

			synchronized(AudioFragmentList)
			{
				for(int a=0;a<AudioFragmentList.size();a++)
				{
					long exists = AudioFragmentList.get(a).longValue();
					// The Long is unboxed here, so values are compared rather than object
					// identity.
					if(exists==startTime)
						add=false;
				}
				
				if(add)
				{
					synchronized(AudioFragmentList)
					{
						AudioFragmentList.add(startTime);
					}
				}
			}
			
		return;
		}
	}
	
	
	public int getIndexVideoElementCount()
	{
		return(VideoFragmentList.size());
	}
	
	
	
	public long getNextVideoIndexElement()
	{
		long value=0;
		
		synchronized(VideoFragmentList)
		{
			if(VideoFragmentList.size()>0)
			{
				Long newTime = VideoFragmentList.remove(0);
				value = newTime.longValue();
			}
		}
		
		return(value);
	}
	
	
	/**
	 * Duplicate-checked append for any list, locking the list it is given. Two threads adding the
	 * same time to one list therefore store it once.
	 */
	public void addIndexElement(ArrayList<Long> list, long time)
	{
		boolean add=true;

		synchronized(list)
		{
			for(int a=0;a<list.size();a++)
			{
				long exists = list.get(a).longValue();
				if(exists==time)
					add=false;
			}
			
			if(add)
			{
				list.add(time);
			}
		}
		
	return;

	}
	
	/**
	 * Follows the same rules as addIndexAudioElement, applied to the video queue.
	 */
	public void addIndexVideoElement(Long startTime,boolean checkDuplicates)
	{
	
		if(!checkDuplicates)
		{
			VideoFragmentList.add(startTime);
			return;
		}
		else
		{
			boolean add=true;

			synchronized(VideoFragmentList)
			{
				for(int a=0;a<VideoFragmentList.size();a++)
				{
					long exists = VideoFragmentList.get(a).longValue();
					if(exists==startTime)
						add=false;
				}
				
				if(add)
				{
					synchronized(VideoFragmentList)
					{
						VideoFragmentList.add(startTime);
					}
				}
			}
			
		return;
		}
	}
	
	public void setLookAhead(int lookAhead)
	{
		this.LookAheadFragments=lookAhead;
	}
	
	public int getLookAhead()
	{
		return(this.LookAheadFragments);
	}
	
	// clears all indexes, fragment lists and deltas
	
	public void resetHolders()
	{
		this.clearVideoIndexes();
		this.clearAudioIndexes();
		
		this.resetFragmentDeltas();
		// The live flag returns to false, but the duration and the look-ahead keep their values.
		this.index_live=false;
	}
	
	public void clearVideoIndexes()
	{
		synchronized(VideoIndexes)
		{
			VideoIndexes.clear();
		}
		
		synchronized(VideoFragmentList)
		{
			VideoFragmentList.clear();
		}
		
	}
	
	public void clearAudioIndexes()
	{
		synchronized(AudioIndexes)
		{
			AudioIndexes.clear();
		}
		synchronized(AudioFragmentList)
		{
			AudioFragmentList.clear();
		}
	}
	
	/**
	 * Looks up keys 0 through size - 1 in order, so the result matches the ids only when they run
	 * consecutively from 0.
	 */
	public ArrayList<Integer> getVideoBitrates()
	{
		
		ArrayList<Integer> Bitrates = new ArrayList<Integer>();
		
		synchronized(VideoIndexes)
		{
			for(int a =0;a<VideoIndexes.size();a++)
			{	
				Bitrates.add(VideoIndexes.get(a).getIndexBitrate());
			}
		}
		
		return(Bitrates);
	}
	
	public ArrayList<Integer> getAudioBitrates()
	{
		
		ArrayList<Integer> Bitrates = new ArrayList<Integer>();
		
		synchronized(AudioIndexes)
		{
			for(int a =0;a<AudioIndexes.size();a++)
			{	
				Bitrates.add(AudioIndexes.get(a).getIndexBitrate());
			}
		}
		
		return(Bitrates);
	}
	
	public boolean getisLive()
	{
		return(this.index_live);
	}
	
	public void setisLive(boolean value)
	{
		this.index_live=value;
	}
	
	public int getVideoCount()
	{
		return(VideoIndexes.size());
	}
	
	public int getAudioCount()
	{
		return(AudioIndexes.size());
	}

	
	public void addAudioIndex(int id,SilverLightIndexHolder Holder)
	{
		synchronized(AudioIndexes)
		{
			AudioIndexes.put(id, Holder);
		}
	}
	
	public void addVideoIndex(int id,SilverLightIndexHolder Holder)
	{
		synchronized(VideoIndexes)
		{
			VideoIndexes.put(id, Holder);
		}
	}
	
	/**
	 * Returns the holder for req, falls back to id 0, and returns null when neither exists; the
	 * map is read without its lock.
	 */
	public SilverLightIndexHolder returnSilverLightAudioIndex(int req)
	{
		if(AudioIndexes.containsKey(req))
		{
			return(AudioIndexes.get(req));
		}
		else
		{
			if(AudioIndexes.containsKey(0))
				return(AudioIndexes.get(0));
		}
		
		
		return(null);
	}
	
	public SilverLightIndexHolder returnSilverLightVideoIndex(int req)
	{
		if(VideoIndexes.containsKey(req))
		{
			return(VideoIndexes.get(req));
		}
		else
		{
			if(VideoIndexes.containsKey(0))
				return(VideoIndexes.get(0));
		}
		
		
		return(null);
	}
	
	/**
	 * Any id at or above the map size is replaced by 0, so id 3 with two holders returns holder 0.
	 * A negative or absent key gets null from get, and any exception also returns null.
	 */
	public SilverLightIndexHolder getSilverLightAudioIndexA(int id)
	{
		int target=id;
		
		try
		{
			synchronized(AudioIndexes)
			{
				if(target>=this.AudioIndexes.size())
				{
					target=0;
				}
				return(this.AudioIndexes.get(target));
			}
		}
		catch(Exception e)
		{
			return(null);
		}
		
	}

	public SilverLightIndexHolder getSilverLightVideoIndexA(int id)
	{
		int target=id;
		
		try
		{
			synchronized(VideoIndexes)
			{
				if(target>=this.VideoIndexes.size())
				{
					target=0;
				}
				return(this.VideoIndexes.get(target));
			}
		}
		catch(Exception e)
		{
			return(null);
		}

	}

}
