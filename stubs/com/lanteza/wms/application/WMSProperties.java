/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

import java.util.Properties;

/** Typed view of a set of properties (server or application). */
public class WMSProperties {
	private final Properties values = new Properties();

	public void setProperty(String key, String value) {
		values.setProperty(key, value);
	}

	public String getPropertyStr(String key, String defaultValue) {
		return values.getProperty(key, defaultValue);
	}

	public int getPropertyInt(String key, int defaultValue) {
		String value = values.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue) {
		String value = values.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
