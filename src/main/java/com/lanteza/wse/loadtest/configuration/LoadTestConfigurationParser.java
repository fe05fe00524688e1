/*
 * Acts as a SAX handler that turns saved configuration XML into entries. startElement clears the
 * collected text and notes entry into Client or Strategy, characters accumulates text, and
 * endElement copies that text into the field named by the closing element. When a Client closes,
 * the collected fields are copied into a new entry and stored under the next counter value in the
 * map shared with ConfigurationControl. The fields aren't cleared between clients, so an element
 * missing from one Client carries over the value read for the previous one.
 */
package com.lanteza.wse.loadtest.configuration;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LoadTestConfigurationParser extends DefaultHandler
{
	LoadTestLogger log=null;
	private String protocolType="";
	private String clientNumber="";
	private String hostIP="";
	private String port="";
	private String connectStr="";
	private String streamName="";
	private String streamBitrates="";
	private String streamBitrateMode="";
	//Strategy
	private String strategy_Type="";
	private String strategy_ConnectWaitTime="";
	private String strategy_ConnectHoldTime="";
	private String strategy_ConnectRandomTime="";
	private String strategy_SwitchDelay="";
	private String strategy_SwitchCycle="";
	//Element text
	private String elementText="";
	/**
	 * This flag tells the Type inside Strategy apart from the protocol's Type, since both elements
	 * share a name.
	 */
	private Boolean strategyEntry = false;
	private Boolean clientEntry = false;
	/**
	 * Next key for addClient. It starts at 0 and goes back to 0 only through resetClientCount.
	 */
	private int clientCount = 0;
	private HashMap<Integer, ClientTestConfiguration> clientInfo = new HashMap<Integer, ClientTestConfiguration>();	
	public LoadTestConfigurationParser(HashMap<Integer, ClientTestConfiguration> clientInfo,LoadTestLogger log)
	{
		this.log=log;
		this.clientInfo=clientInfo;
	}
	public void addClient(ClientTestConfiguration ClientD)
	{
		// Locks the shared map, which clearAllProtocolTests also locks, so an insert and the key
		// increment don't interleave with clearing.
		synchronized (clientInfo)
		{
			clientInfo.put(clientCount,ClientD);
			clientCount++;			
		}
	}	
	public void resetClientCount()
	{
		clientCount=0;
	}
	
	public void startElement(String ns,String localName, String qName, Attributes attrs)
	{
		// Each element's text is collected afresh, so an empty element reads as "".
		elementText="";
		if(qName.equals("Strategy"))
		{
			strategyEntry=true;
		}
		if(qName.equals("Client"))
		{
			clientEntry=true;
		}
	}
	
	public void endElement(String ns,String localName, String qName)
	{						//Parse them
		// A Type outside Strategy is the protocol type, for example "RTMP" from the Type element
		// directly under Protocol.
		if(qName.equals("Type"))
		{
			if(!strategyEntry)
			{
				protocolType=elementText;	
			}
		}			
		if(qName.equals("Strategy"))
		{
			strategyEntry=false;
		}
		// Value elements are only picked up inside a Client.
		if(clientEntry)
		{
			if(qName.equals("Number"))
			{
				clientNumber=elementText;
			}
			if(qName.equals("Host"))
			{
				hostIP=elementText;
			}
			if(qName.equals("Port"))
			{
				port=elementText;
			}
			if(qName.equals("ConnectionString"))
			{
				connectStr=elementText;
			}
			if(qName.equals("StreamName"))
			{
				streamName=elementText;
			}
			
			if(qName.equals("StreamBitrates"))
			{
				streamBitrates=elementText;
			}
			
			if(qName.equals("StreamBitrateMode"))
			{
				streamBitrateMode=elementText;
			}						
			// Strategy's own elements only count while inside Strategy, which is still open at
			// this point because its closing tag resets the flag above.
			if(strategyEntry)
			{
				if(qName.equals("Type"))
				{
					strategy_Type=elementText;
				}
				if(qName.equals("ConnectWaitTime"))
				{
					strategy_ConnectWaitTime=elementText;
				}
				if(qName.equals("ConnectHoldMinTime"))
				{
					strategy_ConnectHoldTime=elementText;
				}
				if(qName.equals("ConnectHoldRandomTime"))
				{
					strategy_ConnectRandomTime=elementText;
				}
				if(qName.equals("SwitchDelay"))
				{
					strategy_SwitchDelay=elementText;
				}
				if(qName.equals("SwitchCycle"))
				{
					strategy_SwitchCycle=elementText;
				}
			}
		}
		// Client closes after all its children, so every field has been read by the time it is
		// handled here.
		if(qName.equals("Client"))
		{
			clientEntry=false;
			//Client Finished
			ClientTestConfiguration clientData = new ClientTestConfiguration();
			clientData.setClientNumber(clientNumber);
			clientData.setClientProtocol(protocolType);
			clientData.setHostIP(hostIP);
			clientData.setPort(port);
			clientData.setConnectStr(connectStr);
			clientData.setStreamName(streamName);
			clientData.setStreamBitrates(streamBitrates);
			clientData.setStreamBitrateMode(streamBitrateMode);
			clientData.setStrategyType(strategy_Type);
			clientData.setStrategyConnectWaitTime(strategy_ConnectWaitTime);
			clientData.setStrategyConnectHoldTime(strategy_ConnectHoldTime);
			clientData.setStrategyConnectRandomTime(strategy_ConnectRandomTime);
			clientData.setStrategySwitchDelay(strategy_SwitchDelay);
			clientData.setStrategySwitchCycle(strategy_SwitchCycle);
			//store inside the hashmap
			addClient(clientData);
		}
	}
	
	public void characters(char[] ch,int start, int length)
	{
		// The parser may deliver one text in several chunks, so they are joined; each closing value
		// element reads the text collected since the last opening element.
		elementText+=new String(ch,start,length);
	}
}
