/*
 * Holds one protocol's load-test settings as plain strings, with a getter and setter for each
 * field and nothing checked or converted. ConfigurationControl fills it from request parameters
 * and writes it to XML, and LoadTestConfigurationParser fills it from saved XML. Numbers such as
 * the client count, port and timings therefore stay text.
 */
package com.lanteza.wse.loadtest.configuration;

public class ClientTestConfiguration{
	/**
	 * ConfigurationControl compares this ignoring case when looking up an entry, and upper-cases
	 * it when writing XML, so an entry loaded from a saved file holds an upper-case value.
	 */
	private String ProtocolType = "";
	private String ClientNumber = "";
	private String HostIP = "";
	private String Port = "";
	private String ConnectStr = "";
	/**
	 * In rtmp abr mode this holds the comma-separated list of names rather than a single name.
	 */
	private String StreamName = "";
	/**
	 * This is only set from request parameters for rtmp in an abr mode, and only written to XML
	 * for rtmp. Otherwise it keeps its earlier or empty value.
	 */
	private String StreamBitrates = "";
	/**
	 * Holds a value such as "rtmp-bitrate-mode-single". ConfigurationControl tests it with
	 * contains("abr") or contains("single"), not with equality.
	 */
	private String StreamBitrateMode = "";
	/**
	 * The strategy-mode string here decides which of the timing fields below ConfigurationControl
	 * fills. Fields outside that strategy keep their earlier values.
	 */
	private String Strategy_Type = "";
	private String Strategy_ConnectWaitTime = "";
	private String Strategy_ConnectHoldTime = "";
	private String Strategy_ConnectRandomTime = "";
	private String Strategy_SwitchDelay = "";
	private String Strategy_SwitchCycle = "";
	public void setClientProtocol(String ProtocolType)
	{
		this.ProtocolType = ProtocolType;
	}
	public String getClientProtocol()
	{
		return ProtocolType;
	}
	public void setClientNumber(String ClientNumber)
	{
		this.ClientNumber = ClientNumber;
	}
	public String getClientNumber()
	{
		return ClientNumber;
	}	
	public void setHostIP(String HostIP)
	{
		this.HostIP = HostIP;
	}
	public String getHostIP()
	{
		return HostIP;
	}	
	public void setPort(String Port)
	{
		this.Port = Port;
	}
	public String getPort()
	{
		return Port;
	}	
	public void setConnectStr(String ConnectStr)
	{
		this.ConnectStr = ConnectStr;
	}
	public String getConnectStr()
	{
		return ConnectStr;
	}	
	public void setStreamName(String StreamName)
	{
		this.StreamName = StreamName;
	}
	public String getStreamName()
	{
		return StreamName;
	}
	public void setStreamBitrates(String StreamBitrates)
	{
		this.StreamBitrates = StreamBitrates;
	}
	public String getStreamBitrates()
	{
		return StreamBitrates;
	}	
	public void setStreamBitrateMode(String StreamBitrateMode)
	{
		this.StreamBitrateMode = StreamBitrateMode;
	}
	public String getStreamBitrateMode()
	{
		return StreamBitrateMode;
	}
	public void setStrategyType(String Strategy_Type)
	{
		this.Strategy_Type = Strategy_Type;
	}
	public String getStrategyType()
	{
		return Strategy_Type;
	}
	public void setStrategyConnectWaitTime(String Strategy_ConnectWaitTime)
	{
		this.Strategy_ConnectWaitTime = Strategy_ConnectWaitTime;
	}
	public String getStrategyConnectWaitTime()
	{
		return Strategy_ConnectWaitTime;
	}
	public void setStrategyConnectHoldTime(String Strategy_ConnectHoldTime)
	{
		this.Strategy_ConnectHoldTime = Strategy_ConnectHoldTime;
	}
	public String getStrategyConnectHoldTime()
	{
		return Strategy_ConnectHoldTime;
	}
	public void setStrategyConnectRandomTime(String Strategy_ConnectRandomTime)
	{
		this.Strategy_ConnectRandomTime = Strategy_ConnectRandomTime;
	}
	public String getStrategyConnectRandomTime()
	{
		return Strategy_ConnectRandomTime;
	}
	public void setStrategySwitchDelay(String SwitchDelay)
	{
		this.Strategy_SwitchDelay = SwitchDelay;
	}
	public String getStrategySwitchDelay()
	{
		return Strategy_SwitchDelay;
	}
	public void setStrategySwitchCycle(String SwitchCycle)
	{
		this.Strategy_SwitchCycle = SwitchCycle;
	}
	public String getStrategySwitchCycle()
	{
		return Strategy_SwitchCycle;
	}		
}
