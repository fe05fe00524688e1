/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.util;

import java.io.File;

public class FileUtils {
	/** Deletes a folder with everything below it; true when it is gone. */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectory(child);
				else
					child.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}
}
