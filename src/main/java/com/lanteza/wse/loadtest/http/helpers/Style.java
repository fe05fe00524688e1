/*
 * Builds the pages of a load-test web console by filling placeholder tokens in templates with text
 * and generated HTML. ReturnFileClass loads a template from the classpath under
 * ServerManager.LOADTEST_CONFIGURATION_FILES_PREFIX and passes it to TransformVars, which fills
 * server-wide tokens and the caller's variable map. The page-specific transforms
 * (StatisticsTransform, IndexTransform, ServerTransform, ClientTestDetailTransform,
 * ClientConfJSTransform, ClientConfDetailTransform) replace further tokens with markup built from
 * each manager in ServerManager's manager map. Each manager supplies its names, strategy lists,
 * default values and form fragments, and rows and options follow that map's keySet order. All
 * methods share the constructor's debug flag, server and logger.
 */
package com.lanteza.wse.loadtest.http.helpers;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.configuration.ClientTestConfiguration;
import com.lanteza.wse.loadtest.configuration.ConfigurationControl;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.module.GlobalTester;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Style {
    
/**
 * Receives messages about caught exceptions, and is written to only when debug is true.
 */
private LoadTestLogger log = null;
/**
 * Controls whether ReturnFileClass, ReturnLogoFromClass and ClientConfDetailTransform log the
 * exceptions they catch; the exceptions are swallowed either way.
 */
private Boolean debug = false;
/**
 * Supplies the version, start date and running time that TransformVars writes into every template
 * it processes.
 */
private IServer server = null;

        /**
        * Constructor
        *
        * @param debug Whether exceptions are logged.
        * @param server Server class.
        * @param log Server LoadTestLogger.
        */
        public Style (Boolean debug,IServer server,LoadTestLogger log) {
            
        this.debug = debug;
        this.log = log;   
        this.server = server;      
        }
        
        
        /**
         * Each key from errorNames is replaced in the page by its default value. If errors holds
         * that key, the key is replaced instead by the part before the colon of the stored string,
         * and the part after the colon is collected as an h2 heading. The collected headings then
         * replace ERRORBLOCK. Example: the entry "USERFIELD:ok" with errors holding "USERFIELD" ->
         * "bad:Name required" turns USERFIELD into "bad" and ERRORBLOCK into "<h2>Name
         * required</h2>\n". With no matching errors, ERRORBLOCK becomes empty.
         */
        public String MapErrors( String[] errorNames, HashMap<String, String> errors, String page)
        {
            String response = page;
        String Append = "";
            // each entry is "key:value"; a mapped error is stored as "value:message"
            for(int counter = 0;counter< errorNames.length;counter++)
             {
    
            // An entry without a colon makes split(":")[1] throw ArrayIndexOutOfBoundsException.
            // Text after a second colon is dropped, so "K:a:b" yields the value "a".
            String SplitKey = errorNames[counter].split(":")[0];
            String SplitValue = errorNames[counter].split(":")[1];
    
            if (errors.containsKey(SplitKey))
                {                
    
                        String ErrorString = errors.get(SplitKey);
                        // Only the second colon-separated segment becomes the message, so a
                        // message that contains a colon is cut at that colon.
                        String Message = ErrorString.split(":")[1];
                        SplitValue = ErrorString.split(":")[0];
                        Append = Append + "<h2>"+Message+"</h2>\n";
                }
    
            if (response.contains(SplitKey))
                {
                        // String.replace substitutes every occurrence of the key, not only the
                        // first.
                        response = response.replace(SplitKey, SplitValue);
    
                    }

            }
    
            if (response.contains("ERRORBLOCK"))
            {
            response = response.replace("ERRORBLOCK",Append);
            }
    
            return response;

        }
        
        /**
         * Every path is rooted at "/"+appname. For example, appname "loadtest" gives CSSPATH
         * "/loadtest/css" and BASEPATH "/loadtest". Passed as the vars map of TransformVars, these
         * keys fill the CSSPATH and PAGESPATH tokens that BuildIndexCSS and the menu builders
         * leave in their markup.
         */
        public HashMap<String, String> createLoseVars(String appname,String userAgent)
        {
            HashMap response = new HashMap();
            // Only the lowercased form of the user agent is stored, so templates always receive
            // the USERAGENT value in lower case.
            String lowerCase = userAgent.toLowerCase();
            response.put("JAVASPATH","/"+appname+"/js");
            response.put("CSSPATH","/"+appname+"/css");
            response.put("IMAGEPATH","/"+appname+"/images");
            response.put("REALTIMEIMAGES","/"+appname+"/realtimeimages");
            response.put("CONFIG","/"+appname+"/config");
            response.put("DYNASIMAGE","/"+appname+"/dynaimages");
            response.put("PAGESPATH","/"+appname+"/pages");
            response.put("TRIGGERPATH","/"+appname+"/triggerpath");
            response.put("APPPATH","/"+appname+"/apppath");
            response.put("JWPLAYER","/"+appname+"/clients/jwplayer/");
            response.put("FLOWPLAYER","/"+appname+"/clients/flowplayer/");
            response.put("BASEPATH","/"+appname);
            response.put("USERAGENT",lowerCase);
              return response;
        }
        
        /**
         * Returns the first value of the parameter, or "" when the key is absent. The literal
         * strings "null" and "undefined" are also mapped to "", so ["undefined"] yields "" while
         * ["rtmp"] yields "rtmp". A key that is present with an empty list makes get(0) throw
         * IndexOutOfBoundsException. Because this method never returns null, its result can be
         * passed straight to the equals comparisons in the option builders.
         */
        public String checkString ( Map<String, List<String>> params, String key)
        {
            if (params.containsKey(key))
            {
                if (params.get(key).get(0).equals("null"))
                {
                return "";    
                }
                if (params.get(key).get(0).equals("undefined"))
                {
                return "";    
                }
    
            return params.get(key).get(0);    
            }
    
            return "";

        }
                
        /**
         * Fills traffic and connection-count tokens from the virtual host's counters. replaceFirst
         * substitutes only the first match of each token and treats the token as a regular
         * expression; these tokens contain no regex metacharacters.
         */
        public String StatisticsTransform(String page,IVHost vhost)
        {
        String response =  page;
        
         ConnectionCounter cc = vhost.getConnectionCounter();
            IOPerformanceCounter ioc = vhost.getIoPerformanceCounter();
            
            response = response.replaceFirst("TOTALINBYTES",String.valueOf(ioc.getMessagesInBytes()));
            // Multiplying by 8 and dividing by 1000 converts a byte rate to kilobits. For example,
            // 250000 bytes per second is shown as 2000. The loss rate on the TOTALLOSSBYTESRATE
            // line is written unscaled.
            response = response.replaceFirst("TOTALINBYTESRATE",String.valueOf(ioc.getMessagesInBytesRate()*8/1000));
            response = response.replaceFirst("TOTALOUTBYTES",String.valueOf(ioc.getMessagesOutBytes()));
            response = response.replaceFirst("TOTALOUTBYTESRATE",String.valueOf(ioc.getMessagesOutBytesRate()*8/1000));
 	        response = response.replaceFirst("TOTALLOSSBYTES",String.valueOf(ioc.getMessagesLossBytes()));
            response = response.replaceFirst("TOTALLOSSBYTESRATE",String.valueOf(ioc.getMessagesLossBytesRate()));
            response = response.replaceFirst("TOTALCONNACCEPTED",String.valueOf(cc.getTotalAccepted()));
            response = response.replaceFirst("TOTALCONNREJECTED",String.valueOf(cc.getTotalRejected()));
           return response;
        }
        
        /**
         * Replaces three tokens with the Setup menu, the Test Information menu and the stylesheet
         * links. That markup still contains PAGESPATH and CSSPATH tokens, which are filled only by
         * a later TransformVars pass with the createLoseVars map.
         */
        public String IndexTransform(String page,String vhostName,IVHost vhost)
        {
        
        String response =  page;
        
        response = response.replace("SETUPINDEX",BuildIndexConfiguration());
        response = response.replace("CLIENTINDEX",BuildIndexClient());
        response = response.replace("CSSINDEX",BuildIndexCSS());    

            return response;
           	 
        }
        
        
         /**
          * Reads a classpath resource completely and decodes it as UTF-8. On any exception the
          * result is "". This includes a missing resource: getResourceAsStream then returns null,
          * and the first read throws NullPointerException.
          */
         public String ReturnFileClass(String resourcePath)
          {

          String response = "";

        try{
        byte[]  buffer = new byte[1024];
        
        InputStream in = this.getClass().getResourceAsStream(resourcePath);
        // The bytes are gathered first and decoded once, so no character is split between chunks.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
       int read;
        int nextRead = 0;
                // nextRead is set back to 0 on each pass, so every read fills the buffer from its
                // start and exactly read bytes are copied out. The loop ends when read returns -1
                // at end of stream.
                while((read = in.read(buffer, nextRead, 1024-nextRead))> -1) {
                    nextRead += read;
                    nextRead = 0;
                    bytes.write(buffer, 0, read);
                    Arrays.fill(buffer,(byte) 0); 
                }
          in.close();
          response = bytes.toString("UTF-8");
          }
          catch(Exception e){ 
          
          if (this.debug == true)
          {
          this.log.LogMessage("Exception for loading class is '"+e.toString()+"'");    
          }
          }

          return response;
         }
         
         
         
         
     	/**
     	 * Prefixes folder with "/" only when it is non-empty. For example, folder "pages" and file
     	 * "index.html" load PREFIX+"/pages/index.html", while an empty folder loads
     	 * PREFIX+"/index.html". The loaded text then goes through TransformVars. A failed load
     	 * gives "", which stays "" after the replacements.
     	 */
     	public String ReturnFileClass ( HashMap<String, String> vars,Map<String, List<String>> params,String folder,String fileName )
             {
             String response = "";    
             
              if (folder.length()>0)
             {
             folder = "/" + folder;    
             }
             
             
                 String content = ReturnFileClass(ServerManager.LOADTEST_CONFIGURATION_FILES_PREFIX+folder+"/"+fileName) ;
             
                 return TransformVars(content,vars,params,this.log) ;
             }
             
    
        
        
           /**
            * Copies a classpath resource byte for byte to out, with no token replacement. Unlike
            * the template loader, folder always gets a leading slash, so an empty folder produces
            * a double slash in the path. try-with-resources closes the input stream, while out
            * stays open for the caller. A missing resource causes a NullPointerException on read,
            * which is caught and only logged.
            */
           public void ReturnLogoFromClass(String vhostName,OutputStream out,boolean skinnable,String folder,String fileName)
        {

        String ClassPath = ServerManager.LOADTEST_CONFIGURATION_FILES_PREFIX+"/"+folder+"/"+fileName;

        try(InputStream in = this.getClass().getResourceAsStream(ClassPath)){
           int read;
            byte[]  buffer = new byte[1024];
           
            // The loop stops when read returns -1 at end of stream; a zero-length read would also
            // stop it.
            while((read = in.read(buffer, 0, 1024))  > 0) {
                out.write(buffer, 0, read);
            }
                        
          }
          catch(Exception e){ 
          
          if (this.debug == true)
          {
          this.log.LogMessage("Exception when trying to load class "+ClassPath);    
          }
       
          }
        }
        
    /**
     * Does a linear search over rows of the form {key, value}. The first row whose key matches
     * wins, and "" is returned when none does. Every row must have at least two elements.
     */
    public String FindOption(String[][] options,String key)
    {
      for (int counter = 0;counter < options.length;counter++)
      {
      
      if (options[counter][0].equals(key))
      {
      return options[counter][1];    
      }
        
        }      
        
    return "";

    }
    
        
    /**
     * Returns "" for a missing key so callers can insert the result directly. A key that is
     * present but mapped to null still returns null.
     */
    public String FindOptionHashMap(HashMap<String, String> options,String Key)
    {
       if (options.containsKey(Key)==true)
       {
       return options.get(Key);
       }
        
    return "";

    }


    /**
     * Maps each manager's private name to its public name. Managers that share a private name
     * collapse to the one visited last in keySet order. The result feeds BuildClientType and the
     * CLIENTLTYPEOPTION lookup.
     */
    public HashMap<String, String> ReturnClientTypes()
    {
        HashMap<String, String>  manValues  = new HashMap<String, String>();
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();

        for (Object o : Managers.keySet()){
        ILoadTestManager manObject = Managers.get(o.toString());
        manValues.put(manObject.getPrivateManagerName(),manObject.getPublicManagerName());
        }
        
        return manValues;

    }        
        
                
    /**
     * Returns the named manager's {value, label} strategy rows, or null when ServerManager has no
     * manager under that name.
     */
    public String[][] ReturnStrategyTypes(String managerName)
    {
        ILoadTestManager ManObject = ServerManager.getManager(managerName);


        if (ManObject != null)
        {
        return ManObject.ReturnStrategyTypes();
        }
    return null;
    
    
    }
    
/**
 * Truncates value to maxLength characters and optionally appends "...", so the result can be up to
 * maxLength+3 long. For example, "abcdefgh" with 5 and true gives "abcde...". A null value gives
 * "". A negative maxLength with a non-empty value makes substring throw.
 */
public String RestrictStringLength(String value,int maxLength,boolean addEllipsis)
    {
    String response = value;

    if (response == null)
    {
        return "";
    }
    
    if ((response.length() > maxLength))
    {
        response = response.substring(0, maxLength);
        
        if (addEllipsis == true)
        {
            response = response + "...";
        }
    }
    return response;
}

/**
 * Mirrors RestrictStringLength but keeps the tail of the string. For example, "abcdefgh" with 5
 * and true gives "...defgh".
 */
public String RestrictStringLengthRev(String value, int maxLength, boolean addEllipsis)
    {
    String response = value;

    if (response == null)
    {
        return "";
    }
    
    if ((response.length() > maxLength))
    {
        response = response.substring(response.length()-maxLength, response.length());
        
        if (addEllipsis == true)
        {
            response = "..." + response;
        }
    }
    return response;
}
     
    
    
    /**
     * Replaces the fixed server tokens first, then HOSTNAME, then every key of vars. A token that
     * appears inside a vars value inserted later is therefore left as it is. All replacements are
     * plain substring matches on the whole page.
     */
    public String TransformVars(String page, HashMap<String, String> vars, Map<String,List<String>> Params, LoadTestLogger log)
    {
        
    Date DateCurrent = new Date();
       
        String Response = page.replace("LOADTESTVERSION",ServerManager.returnLoadTestVersion());
        Response = Response.replace("WOWZAVERSION",this.server.getVersion());
        // Drops the last five characters of the server's start-date string. A string shorter than
        // five characters makes substring throw.
        Response = Response.replace("DATESTARTED",this.server.getDateStarted().substring(0,this.server.getDateStarted().length()-5));
        Locale locale  = new Locale("GB");
        String DateFormat = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss",locale).format(DateCurrent.getTime());
        Response = Response.replace("DATECURRENT",DateFormat);
        Response = Response.replace("TIMERUNNING",this.server.getTimeRunning());
        Response = Response.replace("THISDATE",DateCurrent.toString());
        // RANDOM becomes the current time in milliseconds since the epoch, so its value changes
        // from one millisecond to the next.
        Response = Response.replace("RANDOM",String.valueOf(DateCurrent.getTime()));
        Response = Response.replace("ARCHTYPE",System.getProperty("sun.arch.data.model"));
        Response = Response.replace("OSTYPE",System.getProperty("os.name"));

        String host = "";
        try
        {
        // Removes a port suffix from the HOSTNAME parameter, so "host1:1935" becomes "host1", and
        // escapes the result as HTML. If the parameter is missing, the resulting
        // NullPointerException is caught and the token is removed.
        if (Params.get("HOSTNAME").get(0).contains(":"))
        {
        host = Params.get("HOSTNAME").get(0).split(":")[0];
        Response = Response.replace("HOSTNAME",escapeHtml(host));
        }
        else
        {
        Response = Response.replace("HOSTNAME",escapeHtml(Params.get("HOSTNAME").get(0)));    
        }
        }
        catch (Exception e)
        {
         Response = Response.replace("HOSTNAME","");
        }

        // Locks the vars map while iterating over it, so writers that also synchronize on the map
        // cannot change it during the loop.
        synchronized(vars)
        {
        for (Object o : vars.keySet())
        {

        String key = o.toString();
        String value = vars.get(key);
        
        // Only the ContentName value is URL-decoded, so "my%20clip" becomes "my clip". If decoding
        // fails, the original value is kept.
        if(key.equalsIgnoreCase("ContentName"))
        {
            try { value = URLDecoder.decode(value, "UTF-8"); } catch (Exception a) { }
        }
            
        Response = Response.replace(key,value);    

        }
        }
    
        return Response;
    }
    
    
    
    /**
     * Builds a header row, one row per manager from returnConnectedClientInformation, and a totals
     * row, then puts all of it in place of ALLCLIENTLIST. For example, managers reporting
     * CONNECTED "3" and "5" give a total of 8.
     */
    public String ServerTransform(String page,IVHost vhost,GlobalTester Global)
    {

                        String Append = "";
                       Append = Append + "<div id=\"ListClientsheadcont\">\n";
                       Append = Append + "<div id=\"ListClientsheadcol_one\">Protocol</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_two\">Clients</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_three\">Reconnects</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_four\">Bytes In</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_five\">Bytes Out</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_six\">Bytes Lost</div>\n";
                       Append = Append + "<br style=\"clear: both;\" />\n";
                       Append = Append + "</div>\n";
                       
                        long AllConnected = 0;
                        long AllRetries = 0;
                        long AllInBytes = 0;
                        long AllOutBytes = 0;
                        long AllLostBytes = 0;
         
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();
        for (Object o : Managers.keySet()){
     
        ILoadTestManager manObject = Managers.get(o.toString());

        HashMap<String, String> status = manObject.returnConnectedClientInformation();
        
           Append = Append +  "<div id=\"ListClientscont\">\n";
           Append = Append +  "<div id=\"ListClientscontcol_one\">"+manObject.getPublicManagerName()+"</a></div>\n";
           Append = Append +  "<div id=\"ListClientscontcol_two\">"+status.get("CONNECTED")+"</div>\n";
           Append = Append +  "<div id=\"ListClientscontcol_three\">"+status.get("RETRIES")+"</div>\n";
           Append = Append +  "<div id=\"ListClientscontcol_four\">"+status.get("INBYTES")+"</div>\n";
           Append = Append +  "<div id=\"ListClientscontcol_five\">"+status.get("OUTBYTES")+"</div>\n";
           Append = Append +  "<div id=\"ListClientscontcol_six\">"+status.get("LOSTBYTES")+"</div>\n";
           Append = Append +  "</div>";
           Append = Append +  "<br style=\"clear: both;\" />\n";
           
                    // Each status map must hold CONNECTED, RETRIES, INBYTES, OUTBYTES and
                    // LOSTBYTES as numeric strings. A missing or non-numeric value makes
                    // Long.valueOf throw, and nothing here catches that exception.
                    AllConnected = AllConnected + Long.valueOf(status.get("CONNECTED")).longValue();            
                    AllRetries = AllRetries + Long.valueOf(status.get("RETRIES")).longValue();            
                    AllInBytes = AllInBytes + Long.valueOf(status.get("INBYTES")).longValue();            
                    AllOutBytes = AllOutBytes + Long.valueOf(status.get("OUTBYTES")).longValue();            
                    AllLostBytes = AllLostBytes + Long.valueOf(status.get("LOSTBYTES")).longValue();   
        
        }
        
                Append = Append + "<div id=\"ListClientsheadcont\">\n";
                       Append = Append + "<div id=\"ListClientsheadcol_one\">Total</a></div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_two\">"+String.valueOf(AllConnected)+"</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_three\">"+String.valueOf(AllRetries)+"</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_four\">"+String.valueOf(AllInBytes)+"</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_five\">"+String.valueOf(AllOutBytes)+"</div>\n";
                       Append = Append + "<div id=\"ListClientsheadcol_six\">"+String.valueOf(AllLostBytes)+"</div>\n";
                       Append = Append + "<br style=\"clear: both;\" />\n";
                       Append = Append + "</div>";
            
            String response = page.replace("ALLCLIENTLIST",Append);


        return response;

    }

  /**
   * Adds one row for each manager whose configuration, looked up under its uppercased private
   * name, has more than zero clients. The built counter records how many rows were added and
   * decides whether the column header or a "No Clients Ready" notice is placed before them.
   */
  public String ClientTestDetailTransform(String page,IVHost vhost,Map<String, List<String>> parms,ConfigurationControl ControlFile,GlobalTester global)
    {
        String Append = "";
        String AppendHeader = "";
        int built = 0;
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();

        for (Object o : Managers.keySet()){
        
        ILoadTestManager manObject = Managers.get(o.toString());
        String ManagerName = manObject.getPrivateManagerName();
        ManagerName = ManagerName.toUpperCase();
 		ClientTestConfiguration ClientInformation = null;
  		
        try
        {    
        // If this lookup throws, the configuration is treated as missing and the manager gets no
        // row.
        ClientInformation = ServerManager.returnConfigurationControl().returnClientInformation(ManagerName);
        }
        catch (Exception e)
        {
        ClientInformation = null;
        }
    
    if (ClientInformation != null)
    {
    
    int clientCount = Integer.valueOf(ClientInformation.getClientNumber()).intValue();
    
    if (clientCount > 0)
    {
            built = built + 1;
     
           Append = Append + "<div id=\"ListTestClientcont\">\n";
           Append = Append + "<div id=\"ListTestClientcontcol_one\">"+ManagerName.toLowerCase()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_two\">"+ClientInformation.getClientNumber()+"</div>\n";
           
           // Each known strategy type fills columns three to seven. Hold time is shown as
           // "hold/random", for example 30/10. A strategy type that matches none of the six values
           // leaves the row with only the protocol and number columns.
           if (ClientInformation.getStrategyType().equalsIgnoreCase("strategy-mode-connecthold"))
           {
           Append = Append + "<div id=\"ListTestClientcontcol_three\">Connect/Hold</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_four\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_five\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_six\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_seven\">N/A</div>\n";           
           }
           
           if (ClientInformation.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnect"))
           {
           Append = Append + "<div id=\"ListTestClientcontcol_three\">Connect/Disconnect</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_four\">"+ClientInformation.getStrategyConnectHoldTime()+"/"+ClientInformation.getStrategyConnectRandomTime()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_five\">"+ClientInformation.getStrategyConnectWaitTime()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_six\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_seven\">N/A</div>\n";           
           }
           
           if (ClientInformation.getStrategyType().equalsIgnoreCase("strategy-mode-connectholdbitrateswitch"))
           {
           Append = Append + "<div id=\"ListTestClientcontcol_three\">Connect/Hold/Switch</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_four\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_five\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_six\">"+ClientInformation.getStrategySwitchDelay()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_seven\">"+ClientInformation.getStrategySwitchCycle()+"</div>\n";           
           }
           
           if (ClientInformation.getStrategyType().equalsIgnoreCase("strategy-mode-connectdisconnectbitrateswitch"))
           {
           Append = Append + "<div id=\"ListTestClientcontcol_three\">Connect/Disconnect/Switch</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_four\">"+ClientInformation.getStrategyConnectHoldTime()+"/"+ClientInformation.getStrategyConnectRandomTime()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_five\">"+ClientInformation.getStrategyConnectWaitTime()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_six\">"+ClientInformation.getStrategySwitchDelay()+"</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_seven\">"+ClientInformation.getStrategySwitchCycle()+"</div>\n";           
           }
   
           if (ClientInformation.getStrategyType().equalsIgnoreCase("strategy-mode-continuousrandomseek"))
           {
           Append = Append + "<div id=\"ListTestClientcontcol_three\">Random Seek</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_four\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_five\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_six\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_seven\">N/A</div>\n";           
           }
           
           if (ClientInformation.getStrategyType().equalsIgnoreCase("strategy-mode-continuousfastrandomseek"))
           {
           Append = Append + "<div id=\"ListTestClientcontcol_three\">Fast Random Seek</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_four\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_five\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_six\">N/A</div>\n";
           Append = Append + "<div id=\"ListTestClientcontcol_seven\">N/A</div>\n";           
           }
           
           
           
           Append = Append + "</div>";
           
           Append = Append +  "<br style=\"clear: both;\" />\n";
    
           

        }

        }
        }
        
        
  // With no rows, only the placeholder notice replaces ALLCLIENTLIST, and no column header is
  // shown.
  if (built == 0)
  {
           AppendHeader = AppendHeader + "<div id=\"ListTestClientcont\">\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientcolNone\">No Clients Ready</div>\n";
           AppendHeader = AppendHeader + "</div>\n";
           AppendHeader = AppendHeader +  "<br style=\"clear: both;\" />\n";
  }
  else
  {
  
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcont\">\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_one\">Protocol</div>\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_two\">Number</div>\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_three\">Strategy</div>\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_four\">HoldTime</div>\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_five\">WaitTime</div>\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_six\">SwitchTime</div>\n";
           AppendHeader = AppendHeader + "<div id=\"ListTestClientheadcol_seven\">SwitchType</div>\n";
           AppendHeader = AppendHeader + "<br style=\"clear: both;\" />\n";
           AppendHeader = AppendHeader + "</div>\n";
  
  
  }
        
        String response = page.replace("ALLCLIENTLIST",AppendHeader+Append);
    
      return response;
    
    }
    
    
        /**
         * Fills the CLIENTTYPELIST and CLIENTTYPEPARAMETERLIST tokens in a script template, and
         * only if the template contains them.
         */
        public String ClientConfJSTransform(String page,String vhostName,IVHost vhost)
    {
    
        String response =  page;
     
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();

        if (response.contains("CLIENTTYPELIST"))
        {
        String appendme = "";
        for (Object o : Managers.keySet()){
        ILoadTestManager manObject = Managers.get(o.toString());
        // Builds one quoted private name per line. The substring step then strips the final ",\n",
        // so managers "a" and "b" yield '\t\t"a",\n\t\t"b"'.
        appendme = appendme + "\t\t\""+manObject.getPrivateManagerName()+"\",\n"; 
        }
        
        // With no managers the string is empty, and the trim is skipped so that substring cannot
        // go out of range.
        if (appendme.length() > 1)
        {
        appendme = appendme.substring(0,appendme.length()-2);
        }
        
        response = response.replace("CLIENTTYPELIST",appendme);
      	}
        
   
        if (response.contains("CLIENTTYPEPARAMETERLIST"))
        {
        String appendme = "";
        for (Object o : Managers.keySet()){
        ILoadTestManager manObject = Managers.get(o.toString());

        // The form attribute fragments from all managers are concatenated without any separator.
        appendme = appendme + manObject.ReturnFormAttributes();
        }
        response = response.replace("CLIENTTYPEPARAMETERLIST",appendme);    
       }

        return response;
           	 
    
    
    }
    
    /**
     * Fills the client configuration form in a fixed order. First come the client type options,
     * then every manager's form fragment, then per-manager strategy and switch lists, default
     * values and the selected client type. Last, each manager's MapCustomHTMLParameters runs. The
     * form fragments are inserted first so that the tokens they contain are present when the later
     * steps replace them. Modify chooses the updated form content and truncated default values.
     */
    public String ClientConfDetailTransform(String page,IVHost vhost,Map<String, List<String>> parms,GlobalTester global,boolean Modify)
    {
       String currentType = "";
       String currentStrategyType = "";
       String currentSwitchStrategy = "";
       String currentSwitchCStrategy = "";
       
       if (parms.containsKey("ClientType"))
       {
            currentType = checkString(parms,"ClientType");
       }
        
      String ClientTypeBuilt = page.replace("CLIENTTYPEOPTIONS", BuildClientType(currentType));
        
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();

        String Input = "";
        
        
        for (Object o : Managers.keySet()){
        ILoadTestManager manObject = Managers.get(o.toString());
            if (Modify == false)
            {
            // Each manager's form fragment receives this Style instance, so the fragment code can
            // call back into these helpers.
            Input = Input + manObject.getConfContent(this);
            }
            else{
            Input = Input + manObject.getConfContentUpdated(this);
            }
        }
        
       ClientTypeBuilt = ClientTypeBuilt.replace("CLIENTTYPEINPUTFORM", Input);


        for (Object o : Managers.keySet()){
        ILoadTestManager manObject = Managers.get(o.toString());
        
            String managerName = manObject.getPrivateManagerName();
            String StrategyMode = managerName+"-strategy-mode";
            String BitRateMode = managerName+"-bitrate-mode";
            String SwitchCStr = managerName+"-strategy-cswitch-strategy";
            String SwitchDStr = managerName+"-strategy-cdswitch-strategy";

        
            if (parms.containsKey(BitRateMode))
            {
                    currentType = checkString(parms,BitRateMode);
            }
            
            // A missing parameter gives "", so no option is marked selected in the lists built
            // below.
            currentStrategyType = checkString(parms,StrategyMode);

            currentSwitchCStrategy = checkString(parms,SwitchCStr);

            currentSwitchStrategy = checkString(parms,SwitchDStr);

            
        // The token that uses the private name as written receives the escaped raw strategy value,
        // while the uppercased tokens below receive complete option lists.
        ClientTypeBuilt = ClientTypeBuilt.replace(managerName+"STRATEGYOPTIONMODE", escapeHtml(currentStrategyType));
        ClientTypeBuilt = ClientTypeBuilt.replace(managerName.toUpperCase()+"STRATEGYMODE", BuildStrategyType(currentStrategyType,managerName));
        // Both switch tokens use the same strategy list from the manager but mark different
        // selected values, taken from the two parameters read above.
        ClientTypeBuilt = ClientTypeBuilt.replace(managerName.toUpperCase()+"SWITCHCSTRATEGYMODE", BuildSwitchStrategyType(currentSwitchCStrategy,manObject.ReturnSwitchStrategyTypes()));
        ClientTypeBuilt = ClientTypeBuilt.replace(managerName.toUpperCase()+"SWITCHCDSTRATEGYMODE", BuildSwitchStrategyType(currentSwitchStrategy,manObject.ReturnSwitchStrategyTypes()));
        }

        
        
            // each default entry is {marker, parameter name, default value}
            for (Object u : Managers.keySet()){
            ILoadTestManager manObjectTwo = Managers.get(u.toString());
            
            // Each default row is {token, parameter name, default}. A parameter in the request
            // overrides the default. In Modify mode the value is cut to 30 characters plus "..."
            // before escaping, so a 40-character value appears as 33 characters.
            String[][] DefaultValues = manObjectTwo.ReturnDefaultValues();
            try
            {
            for (int counterx = 0;counterx < DefaultValues.length;counterx++)
            {
            String MarkerMan = DefaultValues[counterx][0];
            String MarkerSingle = DefaultValues[counterx][1];
            String MarkerDefault = DefaultValues[counterx][2];
            
            String markerValueString = MarkerDefault;
               
            if (ClientTypeBuilt.contains(MarkerMan))
            {
                if (parms.containsKey(MarkerSingle))
                {
                markerValueString = checkString(parms,MarkerSingle);
                }

                if (Modify == false)
                {
                ClientTypeBuilt = ClientTypeBuilt.replace(MarkerMan , escapeHtml(markerValueString)); 
                }
                else{
                ClientTypeBuilt = ClientTypeBuilt.replace(MarkerMan ,escapeHtml(RestrictStringLength(markerValueString,30,true))); 
                }

                
            }
            
        
            }
            
            }
            catch (Exception e)
            {
        		// A null array or a row with fewer than three entries ends this manager's defaults
        		// at that row. Replacements already made are kept, and the other managers are
        		// still processed.
        		if (this.debug == true)
                {
                this.log.LogMessage("Invalid ReturnDefaultValues from "+manObjectTwo.getPublicManagerName());
                }
            
            
            }
            
            }

  // CLIENTCTYPEOPTION receives the escaped private client type, and CLIENTLTYPEOPTION receives its
  // public name, or "" if the type is unknown. Both are filled only when CLIENTCTYPEOPTION is
  // present.
  if (ClientTypeBuilt.contains("CLIENTCTYPEOPTION"))
            {
            ClientTypeBuilt = ClientTypeBuilt.replace("CLIENTCTYPEOPTION", escapeHtml(checkString(parms,"ClientType")));
            ClientTypeBuilt = ClientTypeBuilt.replace("CLIENTLTYPEOPTION", FindOptionHashMap(ReturnClientTypes(),checkString(parms,"ClientType")));
            }

            for (Object o : Managers.keySet()){
            ILoadTestManager manObject = Managers.get(o.toString());
            // Each manager can rewrite the whole page in turn, so a later manager sees the changes
            // made by earlier ones.
            ClientTypeBuilt = manObject.MapCustomHTMLParameters(ClientTypeBuilt,parms,this);
            }
            
        return ClientTypeBuilt;   
        
    }
    
    
    /**
     * Replaces the five HTML-special characters with entities and returns "" for null. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Each character is handled once, so an
     * existing entity is escaped again: "&amp;" becomes "&amp;amp;".
     */
    private String escapeHtml(String value)
    {
        if (value == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns a fixed Setup menu whose links still contain the PAGESPATH token for TransformVars
     * to fill.
     */
    public String BuildIndexConfiguration()
    {


        String htmlBuild = "<li>\n";
        htmlBuild = htmlBuild + "\t\t\t<a href=\"javascript:void(0)\" class=\"navhead\" id=\"itemtwo\">Setup</a>\n";
        htmlBuild = htmlBuild + "\t\t\t<ul class=\"itemtwo subnav\" style=\"display:none;\">\n";
        htmlBuild = htmlBuild + "\t\t\t<li><a href=\"PAGESPATH/client_conf.html\" class=\"inpage\">Configure Test</a></li>\n";
        htmlBuild = htmlBuild + "\t\t\t<li><a href=\"PAGESPATH/starttest.html\" class=\"inpage\">Start Test</a></li>\n";
        htmlBuild = htmlBuild + "\t\t\t<li><a href=\"PAGESPATH/stoptest.html\" class=\"inpage\">Stop Test</a></li>\n";
        htmlBuild = htmlBuild + "\t\t\t</ul>\n";
        htmlBuild = htmlBuild + "\t\t\t</li>\n";
        return htmlBuild;
     
    }
    
    /**
     * Starts the menu with the Summary link and adds one link per manager that reports detail
     * pages enabled, pointing at that manager's getDetailName page under PAGESPATH.
     */
    public String BuildIndexClient()
    {
        String htmlBuild = "<li>\n";
        htmlBuild = htmlBuild + "\t\t\t<a href=\"javascript:void(0)\" class=\"navhead\" id=\"itemthree\">Test Information</a>\n";
        htmlBuild = htmlBuild + "\t\t\t<ul class=\"itemthree subnav\" style=\"display:none;\">\n";
        htmlBuild = htmlBuild + "\t\t\t<li><a href=\"PAGESPATH/server.html\" class=\"inpage\">Summary</a></li>\n";
        
        
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();

        for (Object o : Managers.keySet()){
            ILoadTestManager manObject = Managers.get(o.toString());
            if (manObject.getDetailEnabled() == true)
            {
            htmlBuild = htmlBuild + "\t\t\t<li><a href=\"PAGESPATH/"+manObject.getDetailName()+"\" class=\"inpage\">RTMP</a></li>\n";
            }
        }
        
        htmlBuild = htmlBuild + "\t\t\t</ul>\n";
        htmlBuild = htmlBuild + "\t\t\t</li>\n";
       return htmlBuild;
    }

     /**
      * Emits the seven shared stylesheet links and then one link per manager's getCSSName. All of
      * them are left under the CSSPATH token.
      */
     public String BuildIndexCSS()
     {

        String htmlBuild = "\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/reset.css\" type=\"text/css\" media=\"all\"/>\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/welcome.css\" type=\"text/css\" media=\"all\"/>\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/index.css\" type=\"text/css\" media=\"all\"/>\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/general_all.css\" type=\"text/css\" media=\"all\"/>\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/all_client_list.css\" type=\"text/css\" media=\"all\"/>\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/client_conf.css\" type=\"text/css\" media=\"all\"/>\n";
        htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/test_conf.css\" type=\"text/css\" media=\"all\"/>\n";
                
        HashMap<String, ILoadTestManager> Managers = ServerManager.getManagerMap();

        for (Object o : Managers.keySet()){
            ILoadTestManager manObject = Managers.get(o.toString());
            String CSSfile= manObject.getCSSName();
             htmlBuild = htmlBuild + "\t<link rel=\"stylesheet\" href=\"CSSPATH/"+CSSfile+"\" type=\"text/css\" media=\"all\"/>\n";
        }


        return htmlBuild;
    }
    
    /**
     * Turns the manager's {value, label} strategy rows into option tags and marks the one whose
     * value equals selected. For example, rows a/A and b/B with selected "b" mark the second
     * option. An unknown manager name gives a null rows array, and the loop's length check then
     * throws NullPointerException.
     */
    public String BuildStrategyType(String selected,String Manager)
    {
        String newString = "";
        String[][] types = null;

                types = ReturnStrategyTypes(Manager);

        for (int counter = 0; counter < types.length; counter++)
        {
            newString += "<option value=\"" + types[counter][0] + "\" ";
            
            if (selected.equals(types[counter][0]))
            {
                newString += "selected ";
            }
            
            newString += ">" + types[counter][1] + "</option>\n";
        }
            return newString;

    }
    
    /**
     * Works like BuildStrategyType but takes the {value, label} rows directly from the caller.
     */
    public String BuildSwitchStrategyType(String selected,String[][] types)
    {
        String newString = "";

        for (int counter = 0; counter < types.length; counter++)
        {
            newString += "<option value=\"" + types[counter][0] + "\" ";
            
            if (selected.equals(types[counter][0]))
            {
                newString += "selected ";
            }
            
            newString += ">" + types[counter][1] + "</option>\n";
        }
            return newString;

    }


    /**
     * Creates one option per client type, with the private name as its value and the public name
     * as its label, and marks the one equal to selected. The options follow HashMap iteration
     * order, not the order in which managers were registered.
     */
    public String BuildClientType(String selected)
    {
        String newString = "";

           
        
        HashMap<String, String> Types = ReturnClientTypes();
        
        for (Object o : Types.keySet())
        {
        String TypeIndex = o.toString();
        String TypeCommonName = Types.get(TypeIndex);

        newString += "<option value=\"" + TypeIndex + "\" ";
            
            if (selected.equals(TypeIndex))
            {
                newString += "selected ";
            }
            
            newString += ">" + TypeCommonName + "</option>\n";
        }
    
        return newString;

    }

}
