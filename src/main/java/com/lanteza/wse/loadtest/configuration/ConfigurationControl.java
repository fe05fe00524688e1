/*
 * Keeps each protocol's client settings in a map keyed by insertion index, and moves them between
 * request-style parameter maps and an XML file in the storage directory. An update from parameters
 * edits the matching entry in place, or adds a new one through the parser handler, which owns the
 * index counter. Saving builds the whole XML text in memory, writes it to a randomly named
 * temporary file and moves that file over the saved one. Loading reads the saved file and replays
 * it through the same handler, which appends entries, so clearAllProtocolTests must run first for
 * a load to replace rather than add.
 */
package com.lanteza.wse.loadtest.configuration;

import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ConfigurationControl
{	
	/**
	 * File paths are built by appending "/" and a file name to this directory.
	 */
	private String			storageLocation = "";
	private String			defaultFileName = "currentConfiguration.xml";
	/**
	 * saveTempFile sets this to a fresh UUID, and saveCurrentConfiguration then reads it to find
	 * the file to move. The two calls must run in that order, with no other save in between.
	 */
	private String			defaultTempFileName = "";
	private LoadTestLogger	log = null;
	private SAXParserFactory parserFactory = null;
	private SAXParser       parser = null;
	private LoadTestConfigurationParser configurationHandler = null;

	/**
	 * Keys are 0, 1, 2 and so on, from the handler's counter. This same map instance is given to
	 * the handler, so entries added while parsing or through addClient appear here.
	 */
	private HashMap<Integer, ClientTestConfiguration> ClientConfiguration = new HashMap<Integer, ClientTestConfiguration>();

	public ConfigurationControl(String storage, LoadTestLogger log)
	{
		this.storageLocation=storage;
		this.log = log;
		parserFactory = SAXParserFactory.newInstance();
		//The configuration file never needs a DOCTYPE, so refuse external entities
		try
		{
			// If the factory rejects this feature, the exception is ignored and the factory keeps
			// its default settings.
			parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch(Exception e) { }
		// The handler gets the map itself, so additions made from either class land in the one
		// map.
		configurationHandler = new LoadTestConfigurationParser(ClientConfiguration,this.log);	
	}
	
	/**
	 * Returns the first entry, in the map's key order, whose protocol equals the argument ignoring
	 * case, or null when none matches. A null argument also gives null, because
	 * equalsIgnoreCase(null) is false.
	 */
	public ClientTestConfiguration returnClientInformation(String protocol)
	{
		for(Integer i : ClientConfiguration.keySet())
		{
			ClientTestConfiguration ctf=ClientConfiguration.get(i);
			if(ctf.getClientProtocol().equalsIgnoreCase(protocol))
			{
				return ctf;
			}
		}
		return null;
	}
	
	public void clearAllProtocolTests()
	{
		// The keys are copied into a list first, because removing entries while iterating keySet
		// would throw ConcurrentModificationException.
		synchronized (ClientConfiguration)
		{
			List<Integer> indexes = new ArrayList<Integer>();
			for(Integer i : ClientConfiguration.keySet())
			{
				indexes.add(i);
			}			
			for(int i=0;i<indexes.size();i++)
			{
				int toBeRemoved=indexes.get(i);
				ClientConfiguration.remove(toBeRemoved);
			}		 
		}
		// Resetting the counter makes the next added client take key 0 again. Without it, new keys
		// would continue after the removed ones.
		configurationHandler.resetClientCount();
	}
	
	/**
	 * Stores the value as a one-element list, replacing any list already under that item. This is
	 * the shape checkString reads with get(0).
	 */
	public void addItem(Map<String,List<String>> params, String item, String value)
	{
		List<String> scratch = new ArrayList<String>();
		scratch.add(value);		
		params.put(item, scratch);
	}
	
	public String generateProtocolXMLConfiguration()
	{
		String configuration = "";
		configuration += "		<Protocols>\n";
		// Looks up keys 0 to size-1, the keys addClient hands out in order after a reset, so
		// protocols are written in the order they were added.
		for(int i=0;i<ClientConfiguration.size();i++)
		{
			ClientTestConfiguration clientD = ClientConfiguration.get(i);
			configuration += xmlProtocolTemplate(clientD);
		}
		configuration += "		</Protocols>\n";
		return configuration;
	}
	
	//Updates the in-memory configuration from the request parameters
	public void updateConfigurationFromParams(String protocol,Map<String,List<String>> params)
	{
		ClientTestConfiguration clientD = null;
		boolean found=false;
		// If several entries match, the last one in iteration order is the one edited.
		for(Integer i : ClientConfiguration.keySet())
		{
			if(protocol.equalsIgnoreCase(ClientConfiguration.get(i).getClientProtocol()))
			{
				clientD=ClientConfiguration.get(i);
				found=true;
			}
		}
		if(!found)
		{
			clientD=new ClientTestConfiguration();
			clientD.setClientProtocol(protocol);
		}
		// Each value falls back to its default when the key is absent or holds the text "null".
		// For example, with no "rtmp-server-port" key the port becomes "1935".
		clientD.setClientNumber(checkString(params,protocol+"-server-number","10"));
		clientD.setHostIP(checkString(params,protocol+"-server-ip","192.168.0.1"));	
		clientD.setPort(checkString(params,protocol+"-server-port","1935"));
		clientD.setConnectStr(checkString(params,protocol+"-server-app","live"));	
		// The default is built from the protocol, for example "rtmp-bitrate-mode-single" for
		// "rtmp".
		clientD.setStreamBitrateMode(checkString(params,protocol+"-bitrate-mode",protocol+"-bitrate-mode-single"));
		// Only rtmp with a mode containing "abr" reads the shared rtmp-abr keys. In every other
		// case StreamBitrates is left unchanged.
		if(protocol.equalsIgnoreCase("rtmp") && clientD.getStreamBitrateMode().contains("abr"))
		{
			clientD.setStreamName(checkString(params,"rtmp-abr-stream-names","Stream1,Stream2,Stream3"));
			clientD.setStreamBitrates(checkString(params,"rtmp-abr-stream-bitrates","450,750,1100"));			
		}
		else
		{
			clientD.setStreamName(checkString(params,protocol+"-single-stream-name","myStream"));	
		}
		
		// With an unrecognised strategy, no timing field is set. A new entry then keeps "" in all
		// of them.
		String strategy=checkString(params,protocol+"-strategy-mode","strategy-mode-connecthold");
		clientD.setStrategyType(strategy);
		// These two strategies read the "connect" keys, but take their switch settings from the
		// "cdswitch" keys.
		if(strategy.equalsIgnoreCase("strategy-mode-connectdisconnect") || strategy.equalsIgnoreCase("strategy-mode-connecthold"))
		{
			clientD.setStrategyConnectHoldTime(checkString(params,protocol+"-strategy-connect-mintime","0"));
			clientD.setStrategyConnectWaitTime(checkString(params,protocol+"-strategy-connect-waittime","0"));
			clientD.setStrategyConnectRandomTime(checkString(params,protocol+"-strategy-connect-rand","0"));
			clientD.setStrategySwitchDelay(checkString(params,protocol+"-strategy-cdswitch-delay","0"));
			clientD.setStrategySwitchCycle(checkString(params,protocol+"-strategy-cdswitch-strategy","rotate"));
		}
		if(strategy.equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
		{
			clientD.setStrategySwitchDelay(checkString(params,protocol+"-strategy-cswitch-delay","0"));
			clientD.setStrategySwitchCycle(checkString(params,protocol+"-strategy-cswitch-strategy","rotate"));
		}
		if(strategy.equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
		{
			clientD.setStrategyConnectHoldTime(checkString(params,protocol+"-strategy-cdconnect-mintime","0"));
			clientD.setStrategyConnectWaitTime(checkString(params,protocol+"-strategy-cdconnect-waittime","0"));
			clientD.setStrategyConnectRandomTime(checkString(params,protocol+"-strategy-cdconnect-rand","0"));
			clientD.setStrategySwitchDelay(checkString(params,protocol+"-strategy-cdswitch-delay","0"));
			clientD.setStrategySwitchCycle(checkString(params,protocol+"-strategy-cdswitch-strategy","rotate"));
		}
		// Only a new entry is added here; an existing entry was already edited in place.
		if(!found)
		{
			configurationHandler.addClient(clientD);
		}
	}
	
	//Map local data to parameters
	
	
	public void mapConfigurationToParams(Map<String,List<String>> params)
	{
		// Writes each entry under the same prefixed keys that updateConfigurationFromParams reads,
		// using the lower-cased protocol. Each strategy type writes back its own timing fields.
		for(Integer i : ClientConfiguration.keySet())
		{
			ClientTestConfiguration clientD=ClientConfiguration.get(i);
			// Lower-casing gives the key prefix that updateConfigurationFromParams reads with a
			// lower-case protocol, even for entries loaded from XML, which hold upper-case types.
			String prot=clientD.getClientProtocol().toLowerCase();
			addItem(params,prot+"-server-number",clientD.getClientNumber());
			addItem(params,prot+"-server-ip",clientD.getHostIP());
			addItem(params,prot+"-server-port",clientD.getPort());
			addItem(params,prot+"-server-app",clientD.getConnectStr());
			// This is written for every protocol, so in rtmp abr mode the names list also appears
			// under the single-stream key.
			addItem(params,prot+"-single-stream-name",clientD.getStreamName());
			if(prot.equalsIgnoreCase("rtmp"))
			{
				// Any mode that doesn't contain "single", including an empty one, is written back
				// as abr.
				if(clientD.getStreamBitrateMode().contains("single"))
				{
					addItem(params,"rtmp-bitrate-mode","rtmp-bitrate-mode-single");
				}
				else
				{
					addItem(params,"rtmp-bitrate-mode","rtmp-bitrate-mode-abr");
					addItem(params,"rtmp-abr-stream-names",clientD.getStreamName());
					addItem(params,"rtmp-abr-stream-bitrates",clientD.getStreamBitrates());
				}
			}
			addItem(params,prot+"-strategy-mode",clientD.getStrategyType());
			if(clientD.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect") || clientD.getStrategyType().equalsIgnoreCase("strategy-mode-connecthold"))
			{
				addItem(params,prot+"-strategy-connect-waittime",clientD.getStrategyConnectWaitTime());
				addItem(params,prot+"-strategy-connect-mintime",clientD.getStrategyConnectHoldTime());
				addItem(params,prot+"-strategy-connect-rand",clientD.getStrategyConnectRandomTime());
			}
			if(clientD.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
			{
				addItem(params,prot+"-strategy-cswitch-delay",clientD.getStrategySwitchDelay());
				addItem(params,prot+"-strategy-cswitch-strategy",clientD.getStrategySwitchCycle());
			}
			if(clientD.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
			{
				addItem(params,prot+"-strategy-cdconnect-waittime",clientD.getStrategyConnectWaitTime());
				addItem(params,prot+"-strategy-cdconnect-mintime",clientD.getStrategyConnectHoldTime());
				addItem(params,prot+"-strategy-cdconnect-rand",clientD.getStrategyConnectRandomTime());				
				addItem(params,prot+"-strategy-cdswitch-delay",clientD.getStrategySwitchDelay());
				addItem(params,prot+"-strategy-cdswitch-strategy",clientD.getStrategySwitchCycle());				
			}	
		}
	}
	
	/**
	 * Returns true only when both the temporary-file write and the move succeed.
	 */
	public boolean saveCurrentConfiguration()
	{
		boolean successfulwrite = false;
		String configuration = "";
		// Header, protocol list and footer must be joined in this order, so that Protocols ends up
		// nested inside LoadTest.
		configuration += xmlConfigHeader();
		configuration += generateProtocolXMLConfiguration();
		configuration += xmlConfigFooter();
		// The temporary file is written first and then moved over the saved file, so a failed
		// write or move leaves the saved file untouched.
		if(saveTempFile(configuration))
		{
			File oldSetting = new File(storageLocation+"/"+defaultFileName);
			File newSetting = new File(storageLocation+"/"+defaultTempFileName);
			try
			{
				// REPLACE_EXISTING lets the move overwrite an earlier saved file. Without it, the
				// move would fail once that file exists.
				Files.move(newSetting.toPath(), oldSetting.toPath(), StandardCopyOption.REPLACE_EXISTING);
				successfulwrite = true;
			}
			catch(Exception e)
			{
				// After a failed move, the temporary file is deleted so it doesn't stay in the
				// storage directory.
				newSetting.delete();
			}
		}
		return successfulwrite;
	}
	
	/**
	 * Parsed entries get keys that continue from the handler's counter. A missing file gives "",
	 * which fails to parse. That exception and any other are swallowed, so the map may be
	 * unchanged or only partly filled.
	 */
	public void loadCurrentConfiguration()
	{
		String configFile = loadFile(storageLocation+"/"+defaultFileName);
		try
		{ 
	          // A new parser is made from the configured factory on each load.
	          parser = parserFactory.newSAXParser();			
	          // The text is encoded as UTF-8 bytes, and the parser reads those bytes.
	          parser.parse(new InputSource(new ByteArrayInputStream(configFile.getBytes("utf-8"))), configurationHandler);			
		}catch(Exception e) { }
	}
	
	/**
	 * Reads the file in one read of available() bytes, decodes it with the platform default
	 * charset, and returns "" if opening or reading throws.
	 */
	public String loadFile(String filename)
	{
		String scratchPad="";
		byte[] data=null;
		try
		{
			FileInputStream SettingFile = new FileInputStream(filename);
			data = new byte[SettingFile.available()];
			SettingFile.read(data);
			SettingFile.close();
			scratchPad=new String(data);
		}
		catch(Exception e)
		{
			//Failed to load file
		}
		return scratchPad;
	}
	
	/**
	 * Makes a new UUID name on each call and stores it for saveCurrentConfiguration. Returns false
	 * without writing if a file with that name exists, or if writing throws.
	 */
	public boolean saveTempFile(String config)
	{
		boolean success=false;
		FileWriter fstream = null;
		try
		{
			defaultTempFileName=UUID.randomUUID().toString();			
			File tempFile = new File(storageLocation+"/"+defaultTempFileName);
			if(tempFile.exists())
			{
				success=false;
			}
			else
			{
				fstream = new FileWriter(tempFile);
				fstream.write(config);
				fstream.close();
				success=true;
			}
		}
		catch(Exception tosser){
			try
			{
				fstream.close();
			}
			catch(Exception toss){}
			success=false;}
		return success;
	}	

	public String checkString(Map<String,List<String>> params,String key,String defaultReturn)
	{
		if(params.containsKey(key))
		{
			String temp = params.get(key).get(0);
			if(temp.equals("null"))
			{
				return defaultReturn;
			}
			else
			{
				return params.get(key).get(0);
			}
		}
		else
			return defaultReturn;
	}
	
	public String xmlConfigHeader()
	{
		String newString = "";
		newString+="<Root>\n";
		newString+="	<LoadTest>\n";
		newString+="		<Test>\n";
		newString+="			<Name>MyTestSet</Name>\n";
		// CreationDate is the current time in milliseconds at the moment of saving, so each save
		// writes a different value.
		newString+="			<CreationDate>"+System.currentTimeMillis()+"</CreationDate>\n";
		newString+="			<FileName>"+defaultFileName+"</FileName>\n";
		newString+="		</Test>\n";
		
		return newString;
	}	
	public String xmlConfigFooter()
	{
		String newString = "";
		newString+="	</LoadTest>\n";
		newString+="</Root>\n";
		return newString;
	}
	// Values are written as element text, so the characters XML reserves there are escaped.
	private String xmlEscape(String value)
	{
		// & is replaced first, so the & in the entities added afterwards isn't escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	public String xmlProtocolTemplate(ClientTestConfiguration clientD)
	{
		String newString = "";
		newString+="			<Protocol>\n";
		newString+="				<Type>"+clientD.getClientProtocol().toUpperCase()+"</Type>\n";
		newString+="				<Clients>\n";
		newString+="					<Client>\n";
		newString+="						<Number>"+xmlEscape(clientD.getClientNumber())+"</Number>\n";			
		newString+="						<Host>"+xmlEscape(clientD.getHostIP())+"</Host>\n";
		newString+="						<Port>"+xmlEscape(clientD.getPort())+"</Port>\n";
		newString+="						<ConnectionString>"+xmlEscape(clientD.getConnectStr())+"</ConnectionString>\n";
		newString+="						<StreamName>"+xmlEscape(clientD.getStreamName())+"</StreamName>\n";
		// The StreamBitrates element is written only for rtmp.
		if(clientD.getClientProtocol().equalsIgnoreCase("rtmp"))
			newString+="						<StreamBitrates>"+xmlEscape(clientD.getStreamBitrates())+"</StreamBitrates>\n";		
		newString+="						<StreamBitrateMode>"+xmlEscape(clientD.getStreamBitrateMode())+"</StreamBitrateMode>\n";
		newString+="						<Strategy>\n";
		// Every timing field is written whatever the strategy, as "" when it was never set.
		newString+="							<Type>"+xmlEscape(clientD.getStrategyType())+"</Type>\n";	
		newString+="							<ConnectWaitTime>"+xmlEscape(clientD.getStrategyConnectWaitTime())+"</ConnectWaitTime>\n";	
		newString+="							<!-- time to wait between reconnects -->\n";
		newString+="							<ConnectHoldMinTime>"+xmlEscape(clientD.getStrategyConnectHoldTime())+"</ConnectHoldMinTime>\n";	
		newString+="							<!-- minimum time to stay connected -->\n";
		newString+="							<ConnectHoldRandomTime>"+xmlEscape(clientD.getStrategyConnectRandomTime())+"</ConnectHoldRandomTime>\n";				
		newString+="							<SwitchDelay>"+xmlEscape(clientD.getStrategySwitchDelay())+"</SwitchDelay>\n";
		newString+="							<!-- how often to switch to the next bitrate -->\n";
		newString+="							<SwitchCycle>"+xmlEscape(clientD.getStrategySwitchCycle())+"</SwitchCycle>\n";
		newString+="							<!-- Only one cycle type which is rotate, cycles round the streams -->\n";					
		newString+="						</Strategy>\n";
		newString+="					</Client>\n";		
		newString+="				</Clients>\n";		
		newString+="		</Protocol>\n";
		return newString;
		
	}
}
