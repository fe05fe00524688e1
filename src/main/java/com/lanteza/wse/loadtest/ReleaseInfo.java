/*
 * Exposes fixed build metadata through static getters: a build timestamp, a build number, a
 * project title and a version string, each read from a static field or a literal.
 */
package com.lanteza.wse.loadtest;

import java.util.Date;

public class ReleaseInfo
{
	private static java.util.Date buildDate = new java.util.Date(1464898957167L);

	public static final java.util.Date getBuildDate()
	{
		return buildDate;
	}

	public static final int getBuildNumber()
	{
		return 17078;
	}

	public static final String getProject()
	{
		return project;
	}

	private static String project = "Wowza Streaming Engine Load Test Tool";

	public static final String getVersion()
	{
		return version;
	}

	private static String version = "4.5.0";

}
