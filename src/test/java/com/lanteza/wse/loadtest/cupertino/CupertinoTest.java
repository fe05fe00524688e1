package com.lanteza.wse.loadtest.cupertino;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The HLS chunklist parser and a rendition's chunk queue, on plain chunklists. */
public class CupertinoTest {
	final CupertinoIndexHolder holder = new CupertinoIndexHolder(null, false);

	/** Whole-second durations ("#EXTINF:4,") are read; from a start position a name with no number is skipped, not the list. */
	@Test
	public void chunklistWithIntegerDurationsFromAStartPosition() {
		new CupertinoManifestParser(new CupertinoIndexHolders(null, false), null, false).parseCupertinoChunklist(
				"#EXTM3U\n#EXTINF:2,\nintro.ts\n#EXTINF:3,\nmedia_4.ts\n#EXTINF:4,\nmedia_5.ts\n", holder, 5);
		assertEquals(1, holder.getIndexElementCount());
		assertEquals("media_5.ts", holder.getNextIndexElement());
		assertEquals(4000, holder.getCurrentDuration());
	}

	/** Each chunk keeps its own duration when a live queue passes 200 and when used chunks are moved out. */
	@Test
	public void durationsStayWithTheirChunks() {
		for (int k = 0; k < 205; k++) {
			holder.addIndexDuration(k * 10);
			holder.addIndexElement("media_" + k + ".ts");
		}
		holder.updateUsedIndex(9);
		assertEquals("media_10.ts", holder.getNextIndexElement());
		assertEquals(100, holder.getCurrentDuration());
	}
}
