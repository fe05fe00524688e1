/*
 * A SAX handler that loads a Smooth Streaming manifest into a shared SilverLightIndexHolders. Each
 * StreamIndex tag stores its attributes in fields, and every QualityLevel inside it copies them
 * into a new holder. endElement files that holder under its index id, by type. Each chunk tag adds
 * a duration or a start time to that type's element list. Live mode is decided by the root tag's
 * Duration, which is parsed before any StreamIndex or chunk.
 */
package com.lanteza.wse.loadtest.silverlight;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SilverLightManifestParser extends DefaultHandler
{

	SilverLightIndexHolders holders = null;
	SilverLightIndexHolder newHolder = null;
	LoadTestLogger log = null;
	int LookAhead = 0;
	/**
	 * Set when the root Duration is 0. It decides whether chunk tags supply "d" durations or "t"
	 * timestamps, and whether StreamIndex adds a leading zero.
	 */
	boolean live_flag = false;

	// temp variables across tags to hold data
	private String Type = "";
	private int Chunk = 0;
	private int Quality = 0;
	private long Timescale = 0;
	private String URL = "";
	private int DisplayWidth = 0;
	private int DisplayHeight = 0;
	private int Index = 0;

	public SilverLightManifestParser(SilverLightIndexHolders inholders, LoadTestLogger logger)
	{
		this.holders = inholders;
		this.log = logger;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{

		if (qName.equalsIgnoreCase("SmoothStreamingMedia"))
		{

			// Example: Duration="0" marks the stream live and leaves the holders' duration unset.
			// If Duration is missing or not a number, the parse throws out of this handler.
			if (Long.valueOf(attributes.getValue("Duration")) == 0)
			{
				live_flag = true;
			}
			else
			{
				holders.setDuration(Long.valueOf(attributes.getValue("Duration")));
			}

			// If LookAheadFragmentCount is missing or unparsable, the look-ahead falls back to 0
			// instead of failing.
			try
			{
				LookAhead = Integer.valueOf(attributes.getValue("LookAheadFragmentCount"));
				holders.setLookAhead(LookAhead);
			}
			catch (Exception e)
			{
				holders.setLookAhead(0);
			}
		}

		if (qName.equalsIgnoreCase("StreamIndex"))
		{
			Type = attributes.getValue("Type");
			Chunk = Integer.valueOf(attributes.getValue("Chunks"));
			Quality = Integer.valueOf(attributes.getValue("QualityLevels"));
			Timescale = Long.valueOf(attributes.getValue("Timescale"));
			URL = attributes.getValue("Url");

			// Display size is read only for video, so audio holders keep whatever the last video
			// StreamIndex set.
			if (Type.equalsIgnoreCase("video"))
			{
				DisplayWidth = Integer.valueOf(attributes.getValue("DisplayWidth"));
				DisplayHeight = Integer.valueOf(attributes.getValue("DisplayHeight"));

				// For on-demand streams, each audio or video StreamIndex adds a zero entry to its
				// own element list before its c durations.
				if (!live_flag)
				{
					holders.addIndexVideoElement(Long.valueOf(0), false);
				}

			}
			if (Type.equalsIgnoreCase("audio"))
			{
				Index = Integer.valueOf(attributes.getValue("Index"));

				if (!live_flag)
				{
					holders.addIndexAudioElement(Long.valueOf(0), false);
				}
			}
		}

		if (qName.equalsIgnoreCase("QualityLevel"))
		{
			newHolder = new SilverLightIndexHolder(log);
			// Index is read only from audio StreamIndex tags. Holders start with the last audio
			// value until the QualityLevel's own Index replaces it below (always for video, and
			// for audio when the QualityLevel has one).
			newHolder.setIndexId(Index);
			newHolder.setIndexType(Type);
			newHolder.setIndexChunkCount(Chunk);
			newHolder.setIndexQualityCount(Quality);
			newHolder.setIndexTimeScale(Timescale);
			newHolder.setIndexURL(URL);
			newHolder.setIndexDisplayHeight(DisplayHeight);
			newHolder.setIndexMaxWidth(DisplayWidth);

			// Bitrate must parse for every QualityLevel, while FourCC and CodecPrivateData are
			// passed on as raw strings.
			newHolder.setIndexBitrate(Integer.valueOf(attributes.getValue("Bitrate")));
			newHolder.setIndexFourCC(attributes.getValue("FourCC"));
			newHolder.setIndexCodecPrivateData(attributes.getValue("CodecPrivateData"));

			if (newHolder.getIndexType().equalsIgnoreCase("audio"))
			{
				newHolder.setIndexSampleRate(Integer.valueOf(attributes.getValue("SamplingRate")));
				newHolder.setIndexChannel(Integer.valueOf(attributes.getValue("Channels")));
				newHolder.setIndexBitsPerSample(Integer.valueOf(attributes.getValue("BitsPerSample")));
				newHolder.setIndexPacketSize(Integer.valueOf(attributes.getValue("PacketSize")));
				newHolder.setIndexAudioTag(Integer.valueOf(attributes.getValue("AudioTag")));

			}

			// For video the QualityLevel Index is required, because parsing a missing value
			// throws.
			if (newHolder.getIndexType().equalsIgnoreCase("video") || attributes.getValue("Index") != null)
			{
				newHolder.setIndexId(Integer.valueOf(attributes.getValue("Index")));
			}

			if (newHolder.getIndexType().equalsIgnoreCase("video"))
			{
				// For video, MaxWidth replaces the DisplayWidth set above, while DisplayHeight
				// stays in its own field.
				newHolder.setIndexMaxWidth(Integer.valueOf(attributes.getValue("MaxWidth")));
				newHolder.setIndexMaxHeight(Integer.valueOf(attributes.getValue("MaxHeight")));
			}
		}

		if (qName.equalsIgnoreCase("c"))
		{
			if (!live_flag)
			{
				// Type still holds the value from the StreamIndex opened most recently, so each
				// chunk goes to that stream's list.
				if (Type.contains("video"))
				{
					holders.addIndexVideoElement(Long.valueOf(attributes.getValue("d")), false);
				}
				if (Type.contains("audio"))
				{
					holders.addIndexAudioElement(Long.valueOf(attributes.getValue("d")), false);
				}
			}
			// Live chunks pass their absolute "t" start time with the flag true, instead of a
			// duration.
			if (live_flag)
			{
				if (Type.contains("video"))
				{
					holders.addIndexVideoElement(Long.valueOf(attributes.getValue("t")), true);
				}
				if (Type.contains("audio"))
				{
					holders.addIndexAudioElement(Long.valueOf(attributes.getValue("t")), true);
				}

			}
		}

	}

	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equalsIgnoreCase("QualityLevel"))
		{
			// A holder whose type is neither video nor audio is built but never stored.
			if (newHolder.getIndexType().equalsIgnoreCase("video"))
				holders.addVideoIndex(newHolder.getIndexId(), newHolder);
			if (newHolder.getIndexType().equalsIgnoreCase("audio"))
				holders.addAudioIndex(newHolder.getIndexId(), newHolder);
		}
		// The holders receive the live flag only when the root closes, so it is valid only after
		// the whole parse.
		if (qName.equalsIgnoreCase("SmoothStreamingMedia"))
			holders.setisLive(live_flag);
	}

}
