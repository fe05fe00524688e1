/*
 * Reads a DASH MPD with a SAX parser and fills the shared MPEGDASHIndexHolders with one
 * MPEGDASHIndexHolder per audio or video Representation, each holding a list of segment URLs. The
 * MPD element sets the refresh period and the live flag. AdaptationSet sets the media type and
 * frame size that later elements read, and Representation picks or creates the current holder.
 * SegmentList and SegmentURL then fill that holder, and endElement files it under its numeric ID.
 * Holders already present are reused, so parsing a refreshed live manifest into the same holders
 * adds only segment URLs they do not yet list.
 */
package com.lanteza.wse.loadtest.mpegdash;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MPEGDASHManifestParser extends DefaultHandler
{
	MPEGDASHIndexHolders holders = null;
	/**
	 * Holder of the Representation being parsed. SegmentList, SegmentURL and the Representation
	 * end tag all act on it, so those elements must come inside a Representation.
	 */
	MPEGDASHIndexHolder newHolder = null;
	LoadTestLogger log = null;
	boolean live_flag = false;
	int representationID = 0;
	String content = "";
	/**
	 * mimeType of the enclosing AdaptationSet, tested with contains, so "video/mp4" counts as
	 * video.
	 */
	String indexType = "";
	/**
	 * Frame size taken from the AdaptationSet and overridden by a new video Representation's own
	 * width and height; a missing or unparsable value keeps the previous one.
	 */
	int indexWidth = 0;
	int indexHeight = 0;
	/**
	 * Holds the timescale first, then the segment length in milliseconds once a SegmentList is
	 * read.
	 */
	long segmentTimer = 0;
	long segmentDuration = 0;
	boolean debug = false;

	public MPEGDASHManifestParser(MPEGDASHIndexHolders holders, LoadTestLogger log)
	{
		this.holders = holders;
		this.log = log;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{

		String value = null;
		content = "";

		if (qName.equalsIgnoreCase("MPD"))
		{
			float msTime = 0;
			try
			{
				// minimumUpdatePeriod is an ISO 8601 duration: "PT10S" loses "PT" and the trailing
				// "S" to give "10", so msTime is 10000. A number that will not parse falls back to
				// 10000, and a missing attribute leaves msTime at 0.
				value = attributes.getValue("minimumUpdatePeriod");
				value = value.substring(2);
				value = value.substring(0, value.length() - 1);
				try
				{
					msTime = Float.valueOf(value) * 1000;
				}
				catch (Exception e)
				{
					msTime = 10000;
				}

			}
			catch (Exception e)
			{

			}

			holders.setSegmentTime((int) msTime);
			value = attributes.getValue("type");

			// Only type "dynamic" marks the presentation live; any other type is stored as not
			// live.
			if (value.equalsIgnoreCase("dynamic"))
			{
				holders.setisLive(true);
			}
			else
			{
				holders.setisLive(false);
			}
		}
		if (qName.equalsIgnoreCase("ProgramInformation"))
		{
			value = attributes.getValue("Title");
			holders.setProgramName(value);
		}
		if (qName.equalsIgnoreCase("AdaptationSet"))
		{
			indexType = attributes.getValue("mimeType");

			if (indexType.contains("video"))
			{
				try
				{
					indexWidth = Integer.valueOf(attributes.getValue("width"));
					indexHeight = Integer.valueOf(attributes.getValue("height"));
				}
				catch (Exception e)
				{

				}
			}
		}

		if (qName.equalsIgnoreCase("Representation"))
		{
			// The digits of the id become the map key, so two ids with the same digits, such as
			// "v1" and "x1", share one key.
			value = attributes.getValue("id");
			// generate ID
			representationID = generateID(value);

			if (indexType.contains("audio"))
			{
				// A Representation stored by an earlier parse is reused, so the segment URLs
				// gathered before are kept and only new ones are added.
				if (!holders.checkAudioIndex(representationID))
				{
					newHolder = new MPEGDASHIndexHolder(log, debug);
					newHolder.setIndexType(indexType);
					value = attributes.getValue("bandwidth");
					int bitrate = Integer.valueOf(value);
					newHolder.setIndexBitrate(bitrate);
					value = attributes.getValue("audioSamplingRate");
					int samplerate = Integer.valueOf(value);
					newHolder.setIndexSampleRate(samplerate);
				}
				else
				{
					newHolder = holders.returnMPEGDASHAudioIndexRAW(representationID);

				}

			}
			if (indexType.contains("video"))
			{
				if (!holders.checkVideoIndex(representationID))
				{
					if (indexType.contains("video"))
					{
						try
						{
							indexWidth = Integer.valueOf(attributes.getValue("width"));
							indexHeight = Integer.valueOf(attributes.getValue("height"));
						}
						catch (Exception e)
						{

						}
					}

					newHolder = new MPEGDASHIndexHolder(log, debug);
					newHolder.setIndexType(indexType);
					newHolder.setIndexDisplayWidth(indexWidth);
					newHolder.setIndexDisplayHeight(indexHeight);
					value = attributes.getValue("bandwidth");
					int bitrate = Integer.valueOf(value);
					newHolder.setIndexBitrate(bitrate);
				}

				else
				{
					newHolder = holders.returnMPEGDASHVideoIndexRAW(representationID);
				}

			}

		}

		if (qName.equalsIgnoreCase("SegmentList"))
		{
			value = attributes.getValue("timescale");
			segmentTimer = Long.valueOf(value);
			value = attributes.getValue("duration");
			segmentDuration = Long.valueOf(value);
			// Integer division, then scaling to milliseconds: timescale 90000 and duration 180000
			// give 2, then 2000.
			segmentTimer = segmentDuration / segmentTimer;
			segmentTimer *= 1000; // Milliseconds

			newHolder.setIndexTimeScale(segmentTimer);
		}
		if (qName.equalsIgnoreCase("SegmentURL"))
		{
			value = attributes.getValue("media");

			// A SegmentURL is taken only when the current AdaptationSet's type matches the
			// holder's type, and a URL the holder already lists is skipped.
			if (indexType.equalsIgnoreCase(newHolder.getIndexType()))
			{
				if (!newHolder.checkIndexAvailable(value))
				{
					newHolder.addIndexElement(value);
				}
			}
		}

	}

	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equalsIgnoreCase("Representation"))
		{
			// Each holder copies the MPD's live flag and is handed to the holders under its
			// numeric ID.
			if (newHolder.getIndexType().contains("video"))
			{
				newHolder.setisLive(holders.getisLive());
				holders.addVideoIndex(representationID, newHolder);
			}
			if (newHolder.getIndexType().contains("audio"))
			{
				newHolder.setisLive(holders.getisLive());
				holders.addAudioIndex(representationID, newHolder);
			}
		}
		if (qName.equalsIgnoreCase("Location"))
		{
			// content holds the latest trimmed characters() chunk that is not blank.
			holders.setManifestURL(content);

			// Store the Session ID
			if (content.contains("_w"))
			{
				// Takes the text after the first "_w" up to the next dot or underscore:
				// ".../chunk_w12345.mpd" gives "12345".
				String parts[] = content.split("_w");
				String tmp = parts[1].split("\\.")[0].split("_")[0];
				holders.setSessionID(tmp);
			}

		}
		if (qName.equalsIgnoreCase("ProgramInformation"))
		{
			// Replaces the Title attribute set in startElement with the last text seen since the
			// last start tag, the Title child's text when it is the last child.
			holders.setProgramName(content);
		}

	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Overwritten on every chunk but whitespace between tags, so the indentation after a Title
		// keeps its text. startElement clears it.
		String text = String.copyValueOf(ch, start, length).trim();
		if (text.length() > 0)
			content = text;
	}

	/**
	 * Keeps only the digits of the id and reads them as one number: "video_12" gives 12, and
	 * "a1b2" gives 12. A null id returns 0.
	 */
	public int generateID(String stringid)
	{
		String idnumber = "";
		try
		{
			idnumber = stringid.replaceAll("[^\\d]", "");
		}
		catch (Exception e)
		{
			return 0;
		}
		int id = Integer.valueOf(idnumber);

		return id;

	}
}
