/*
 * Parses HLS manifest text into index holders. parseCupertinoPlaylist reads a master playlist line
 * by line. It records the version, builds a new CupertinoIndexHolder for each EXT-X-MEDIA or
 * EXT-X-STREAM-INF line from its attribute list, and registers it with the shared holders as an
 * audio or video index. parseCupertinoChunklist reads a media playlist in two passes: the first
 * clears the live flag if an end-list tag appears, and the second appends each new segment's URL
 * and duration to the given holder. The parseURLFor methods pull values out of
 * underscore-separated names.
 */
package com.lanteza.wse.loadtest.cupertino;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.HashMap;

public class CupertinoManifestParser {
	/**
	 * Shared collection supplied by the caller; it receives the version, session id, live flag and
	 * registered audio and video indexes.
	 */
	CupertinoIndexHolders holders = null;
	/**
	 * Holder for the most recent MEDIA or STREAM-INF line; the registration step later in the same
	 * loop iteration reads it.
	 */
	CupertinoIndexHolder newHolder = null;
	boolean debug = false;
	LoadTestLogger log = null;
	boolean live_flag = false;
	String content ="";
	String mainPlayList = "";
	String indexType ="";
	
	public CupertinoManifestParser(CupertinoIndexHolders inCupertinoIndex,LoadTestLogger inLog, boolean inDebug)
	{
		holders = inCupertinoIndex;
		log = inLog;
		debug = inDebug;
		
	}
	// #EXT-X-ENDLIST marks a non-live chunklist; each #EXTINF:<duration> line is followed by the segment URL
	public void parseCupertinoChunklist(String indexContent, CupertinoIndexHolder thisIndexHolder,int indexStartPos)
	{
		mainPlayList = indexContent;
		String[] lines = this.mainPlayList.split("\n");
		// This first pass covers every line before any segment is collected, so the live flag is
		// settled wherever the tag appears; this code only ever sets it to false.
		for (int y=0; y< lines.length; y++)
		{
			String line = lines[y];
			if (line.startsWith("#EXT-X-ENDLIST"))
			{
				holders.setisLive(false);
				thisIndexHolder.setisLive(false);
			}
		}
		for (int x=0; x< lines.length; x++)
		{
			String line = lines[x];
			if (line.startsWith("#EXTINF:"))
			{
				// The duration is cut to whole seconds before converting, so "#EXTINF:10.5," gives
				// 10 and then 10000 ms, and "#EXTINF:10," gives 10000 ms.
				String duration = lines[x].split(":")[1];
				String indexURL = lines[x+1];
				long durationms = (Long.valueOf(duration.split("[.,]")[0])   * 1000); 
				// URLs the holder already has are skipped, so parsing a refreshed chunklist again
				// adds only segments not seen before.
				if(!thisIndexHolder.checkIndexAvailable(indexURL))
				{
					// With a start position of 0 every new segment is kept; otherwise the segment
					// number must reach it, so start 5 drops "media_4.ts" and keeps "media_5.ts".
					if(indexStartPos==0)
					{
						thisIndexHolder.addIndexDuration(durationms);
						thisIndexHolder.addIndexElement(indexURL);
					}else
					{
						if(parseURLForIndex(indexURL)>=indexStartPos)
						{
							thisIndexHolder.addIndexDuration(durationms);
							thisIndexHolder.addIndexElement(indexURL);
						}
					}
				}
			}
		}
	}
	
	public void parseCupertinoPlaylist(String indexContent)
	{
		mainPlayList = indexContent;
		String[] lines = this.mainPlayList.split("\n");
		for (int x=0; x< lines.length; x++)
		{
			String line = lines[x];
			if (line.startsWith("#EXT-X-VERSION:"))
			{
				try
				{
					String linesplit[] = line.split(":");
					// A version that is not a whole number lands in the catch below and is stored
					// as 99.
					holders.setExtVersion(Integer.valueOf(linesplit[1]));
				}
				catch (Exception e)
				{
					holders.setExtVersion(99);
				}
			}
			if (line.startsWith("#EXT-X-MEDIA:") || line.startsWith("#EXT-X-STREAM-INF:"))
			{
				try
				{
					String attributeList = line.substring(line.indexOf(':') + 1);
					HashMap<String, String> attributes = parseMediaLine(attributeList);
					// A fresh holder replaces the previous reference on each such line; the
					// previous one is kept only if the registration check below added it.
					this.newHolder = new CupertinoIndexHolder(log, debug);
					
					this.newHolder.setIndexMediaLine(line);
					if (attributes.containsKey("TYPE"))
					{
						this.newHolder.setIndexType(attributes.get("TYPE"));
					}
					if (attributes.containsKey("GROUP-ID"))
					{
						this.newHolder.setIndexGroupID(attributes.get("GROUP-ID"));
					}
					if (attributes.containsKey("LANGUAGE"))
					{
						this.newHolder.setIndexLanguge(attributes.get("LANGUAGE"));
					}
					if (attributes.containsKey("NAME"))
					{
						this.newHolder.setIndexName(attributes.get("NAME"));
					}
					if (attributes.containsKey("DEFAULT"))
					{
						this.newHolder.setIndexDefault(attributes.get("DEFAULT"));
					}
					if (attributes.containsKey("URI"))
					{
						this.newHolder.setIndexURL(attributes.get("URI"));
						// A bitrate taken from the URI's "b" token is overwritten when a BANDWIDTH
						// attribute follows, since that setter runs later.
						this.newHolder.setIndexBitrate(parseURLForBandwidth(attributes.get("URI")));
						this.holders.setSessionID(parseURLForSession(attributes.get("URI")));
					}
					if (attributes.containsKey("PROGRAM-ID"))
					{
						this.newHolder.setIndexProgramID(attributes.get("PROGRAM-ID"));
					}
					if (attributes.containsKey("RESOLUTION"))
					{
						this.newHolder.setIndexResolution(attributes.get("RESOLUTION"));
					}
					if (attributes.containsKey("BANDWIDTH"))
					{
						this.newHolder.setIndexBitrate(attributes.get("BANDWIDTH"));
					}
					if (attributes.containsKey("CODECS"))
					{
						this.newHolder.setIndexCODECS(attributes.get("CODECS"));
					}
					if (attributes.containsKey("AUDIO"))
					{
						this.newHolder.setIndexAudioLocation(attributes.get("AUDIO"));
					}
						
				}
				catch (Exception e)
				{
				}
				// For STREAM-INF the playlist URL is the following line, and it replaces any URI
				// attribute.
				if (line.startsWith("#EXT-X-STREAM-INF:"))
				{
					this.newHolder.setIndexURL(lines[x+1]);
				}
			}
			// Holders are registered on STREAM-INF lines and on audio media lines with a URI. The
			// URL is used for bitrate and session only when no bitrate was found yet.
			if (line.startsWith("#EXT-X-STREAM-INF:") || (line.startsWith("#EXT-X-MEDIA:")
					&& this.newHolder.getIndexType().equalsIgnoreCase("audio") && this.newHolder.getIndexURL().length() > 0))
			{
				if (this.newHolder.getIndexBitrate() == 0)
				{
					this.newHolder.setIndexBitrate(parseURLForBandwidth(this.newHolder.getIndexURL()));
					this.holders.setSessionID(parseURLForSession(this.newHolder.getIndexURL()));
				}
				// Any type other than audio goes to the video list.
				if (this.newHolder.getIndexType().equalsIgnoreCase("audio")) {
					this.holders.addAudioIndex(this.newHolder);
				}else {
					this.holders.addVideoIndex(this.newHolder);
				}
			}
		}
	}
	
	public String parseURLForBandwidth(String urlString)
	{
		// The last "_" token starting with "b" wins, minus its "b": "media_b800000_w42_7.ts" gives
		// "800000"; with no such token the result is "0".
		String bandwidth = "0";
		try
		{
			String[] split = urlString.split("_");
			for(int x=0;x<split.length;x++)
			{
				if (split[x].startsWith("b"))
				{
					bandwidth = (split[x].substring(1, split[x].length()));
				}
			}
		}
		catch (Exception e)
		{
			bandwidth = "0";
		}
		return bandwidth;
	}
	
	public String parseURLForSession(String urlString)
	{
		// Same scan as parseURLForBandwidth for a "w" token: "media_b800000_w42_7.ts" gives "42".
		String session = "0";
		try
		{
			String[] split = urlString.split("_");
			for(int x=0;x<split.length;x++)
			{
				if (split[x].startsWith("w"))
				{
					session = (split[x].substring(1, split[x].length()));
				}
			}
		}
		catch (Exception e)
		{
			session = "0";
		}
		return session;
	}
	
	/**
	 * Takes the last "_" token up to its first dot, so "media_b800000_w42_7.ts" gives 7. A token
	 * that is not a number gives 0.
	 */
	public int parseURLForIndex(String urlString)
	{
		int index = 0;
		try
		{
			String[] split = urlString.split("_");
			index = Integer.valueOf(split[split.length -1].split("\\.")[0]);
		}
		catch (Exception e)
		{
			index = 0;
		}
		return index;
	}
	
	public HashMap<String, String> parseMediaLine(String inLine)
	{
		HashMap<String, String> attributes = new HashMap<String,String>();
		// Comma-separated KEY=VALUE pairs with quotes removed: 'BANDWIDTH=800000,CODECS="avc1"'
		// gives BANDWIDTH→800000 and CODECS→avc1. A piece without "=" throws in the inner catch
		// and is dropped, and a repeated key keeps its last value.
		String [] split = inLine.split(",");
		try
		{
			for(int x = 0; x <split.length;x++)
			try
			{
				String[] temp = split[x].split("=");
				temp[1] = temp[1].replace("\"", "");
				attributes.put(temp[0], temp[1]);
			}
			catch (Exception err) {}
		}
		catch (Exception err) {}
		return attributes;
	}
}
