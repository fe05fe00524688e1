/*
 * Serves the load-test web interface over HTTP and drives tests from it. onBind takes the shared
 * style handler, configuration and logger from ServerManager. Each request is authenticated, its
 * headers are read, and its URL is split into an application name and a final file name.
 * Independent prefix checks then each append rendered content to one output string while holding
 * this object's lock. Some pages also reload configuration and start or stop all tests, or
 * validate and save client settings. The collected text is finally written with no-cache headers
 * and the stream is closed.
 */
package com.lanteza.wse.loadtest.httpprovider;

import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.configuration.ConfigurationControl;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.interfaces.ILoadTestManager;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;
import com.lanteza.wse.loadtest.module.GlobalTester;
import com.lanteza.wse.loadtest.server.ServerManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPLoadTestManager extends HTTProvider2Base
{
	/**
	 * styleHandler, configuration and log are set only in onBind, so requests depend on onBind
	 * having run.
	 */
	private Style styleHandler = null;
	private ConfigurationControl configuration = null;
	/**
	 * Fetched again from ServerManager on every request; if it is null the request returns before
	 * any body is written.
	 */
	private GlobalTester thisGlobalTester = null;
	private LoadTestLogger log = null;
	private String vHost = "";
	/**
	 * Passed to ReturnLogoFromClass for image requests; nothing here changes it.
	 */
	private boolean skinnable = true;
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort) 
	{
		super.onBind(vhost, hostPort);
		this.styleHandler= ServerManager.returnStyle();
		this.configuration = ServerManager.returnConfigurationControl();
		this.log = ServerManager.returnLogger();
		this.vHost = vhost.getName();
	}
	
	public void onHTTPRequest(IVHost inVhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// When authentication fails, the realm text in the WWW-Authenticate header is rewritten
		// and the request ends with no body.
		if(!doHTTPAuthentication(inVhost, req, resp))
		{ //Changed the name of the authentication to Load Test Tool
			resp.setHeader("WWW-Authenticate", resp.getHeader("WWW-Authenticate").replace("Wowza Media Systems", "Wowza Media Systems Load Test Tool"));	
			return;
		}
		
		OutputStream out = resp.getOutputStream();
		String httpOutput = "";
		Map<String, List<String>> map = req.getParameterMap();

		String objHTMLPage = "";
		String headerUserAgent = "";
		try
		{
			// HOSTNAME is added to the parameter map so the templates can use it; if reading the
			// header or the put throws, a fixed host value is used instead.
			ArrayList<String> host = new ArrayList<String>();
			host.add(req.getHeader("Host"));
			map.put("HOSTNAME", host);
		}
		catch (Exception err)
		{
			ArrayList<String> host = new ArrayList<String>();
			host.add("192.168.1.2");
			map.put("HOSTNAME", host);
		}
		try
		{
			// The User-Agent value is what createLoseVars receives.
			headerUserAgent = req.getHeader("User-Agent");
			}
		catch (Exception err)
		{
			headerUserAgent = "";
		}
		String headerReferer = "";
		try
		{
			headerReferer = req.getHeader("Referer");
			}
		catch (Exception err)
		{
			headerReferer = "";
		}
		if (headerUserAgent == null)
		{
			headerUserAgent = "";
		}
		if (headerReferer == null)
		{
			headerReferer = "";
		}
		
		String Path = req.getRequestURL();
		// A POST body is parsed into request parameters, and a parsing failure is ignored.
		if (req.getMethod().equalsIgnoreCase("post"))
		{	try{req.parseBodyForParams();}catch(Exception e){}}
		
		// For "loadtest/css/index.css", appName is "loadtest", basePath is "index.css" and Path
		// becomes "/css/index.css". replace removes every occurrence of the first segment.
		String pathSplit[] = Path.split("/");
		String basePath = pathSplit[pathSplit.length-1];
		String appName = pathSplit[0];
		Path = Path.replace(pathSplit[0], "");
		try
		{
			thisGlobalTester = ServerManager.returnLoadTest();			
		}
		catch(Exception err)
		{}

		if(thisGlobalTester == null) return;
		
//		Used Folder Structure
//		
//		/FILESPATH/TYPE
//	
//		PAGES
//		CSS
//		JS
//		IMAGES
//		JAVASCRIPT
	
		
		if (Path.length() == 0 || Path.equals("/")|| Path.equals("/index.html"))
		{
			// The lock serialises rendering through the shared style handler and configuration.
			synchronized (this) 
			{	
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				resp.setHeader("Content-Type", "text/html");
				resp.setHeader("Connection", "Close");
				objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "", "index.html");
				objHTMLPage = styleHandler.IndexTransform(objHTMLPage, inVhost.getName(), inVhost);
				objHTMLPage = styleHandler.TransformVars(objHTMLPage, LoseVars, map, log);
				LoseVars.clear();
				httpOutput = httpOutput+objHTMLPage;
			}
		}
		if (basePath.equals("welcome.html"))
		{
			synchronized (this) 
			{	
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				resp.setHeader("Content-Type", "text/html");
				resp.setHeader("Connection", "Close");
				
				objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "", basePath);
				objHTMLPage = styleHandler.IndexTransform(objHTMLPage, inVhost.getName(), inVhost);
				objHTMLPage = styleHandler.TransformVars(objHTMLPage, LoseVars, map, log);
				LoseVars.clear();
				httpOutput = httpOutput+objHTMLPage;
			}
		}
		if (Path.startsWith("/TRIGGERPATH/") || Path.startsWith("/triggerpath/"))
		{
			synchronized (this)
			{
				resp.setHeader("Content-Type", "application/javascript");
				resp.setHeader("Connection", "Close");
				
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				
				// Only this one trigger script is loaded from the trigger folder; any other name
				// is answered only by matching managers below.
				if (basePath.equalsIgnoreCase("client_conf_form.js"))
				{
					objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "triggerpath", "client_conf_form.js");
					objHTMLPage = styleHandler.ClientConfJSTransform(objHTMLPage, inVhost.getName(), inVhost);
					httpOutput = httpOutput + objHTMLPage;
				}
				
				// Each manager whose getCSSName equals the requested name adds its script; the
				// same name is used for the CSS lookup below.
				HashMap<String, ILoadTestManager> managerMap = ServerManager.getManagerMap();
				for (String key : managerMap.keySet())
				{
					ILoadTestManager iLTM = managerMap.get(key);
					if (iLTM.getCSSName().equalsIgnoreCase(basePath))
					{
						 httpOutput = httpOutput + iLTM.getJSContent(styleHandler);
					}
				}
			}
		}
		
		if (Path.startsWith("/CSSPATH/") || Path.startsWith("/css/"))
		{
			synchronized (this)
			{
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				resp.setHeader("Content-Type", "text/css");
				resp.setHeader("Connection", "Close");
				
				// Only names in this fixed list are read from the css folder; any other name gives
				// manager CSS or an empty body.
				String[] csslist = new String[] {"reset.css","index.css","general_all.css","all_client_list.css","client_conf.css","test_conf.css","welcome.css"};
				for (int x=0;x<csslist.length ; x++)
				{
					if (csslist[x].equals(basePath))
					{
					objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "css", csslist[x]);
					httpOutput = httpOutput + objHTMLPage;
					}
				}

				HashMap<String, ILoadTestManager> managerMap = ServerManager.getManagerMap();
				for (String key : managerMap.keySet())
				{
					ILoadTestManager iLTM = managerMap.get(key);
					if (iLTM.getCSSName().equalsIgnoreCase(basePath))
					{
						 httpOutput = httpOutput + iLTM.getCSSContent(styleHandler);
					}
				}
				
			}
		}
		
		if (Path.startsWith("/JAVASPATH/") || Path.startsWith("/js/"))
		{
			synchronized (this)
			{
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				resp.setHeader("Content-Type", "application/javascript");
				resp.setHeader("Connection", "Close");
				
				String[] jslist = new String[] {"jquery.min.js","andyk.js"};
				for (int x=0;x<jslist.length ; x++)
				{
					if (jslist[x].equals(basePath))
					{
					objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "js", jslist[x]);
					httpOutput = httpOutput + objHTMLPage;
				
		
					}
				}
			}
		}
		
		if (Path.startsWith("/IMAGEPATH/") || Path.startsWith("/images/"))
		{
			synchronized (this)
			{	
				resp.setHeader("Content-Type", "image/png");
				resp.setHeader("Connection", "Close");
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				String[] imageList = new String[] {"falsebordera.gif","logo.png"};
				for (int x=0; x < imageList.length; x++)
				{
					if (imageList[x].equals(basePath))
					{
						// Images are written straight to the output stream, so httpOutput stays
						// empty and the final write adds no bytes before closing.
						styleHandler.ReturnLogoFromClass(vHost, out, this.skinnable, "images", imageList[x]);
						LoseVars.clear();
					}
				}
			}
		}
		
		if (Path.startsWith("/PAGESPATH/") || Path.startsWith("/pages/"))
		{
			synchronized (this)
			{
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				resp.setHeader("Content-Type", "text/html");
				resp.setHeader("Connection", "Close");
				String[] pageList = new String[] {"server.html","stoptest.html","starttest.html"};
				objHTMLPage = "";
				for (int x=0; x < pageList.length; x++)
				{
					if (pageList[x].equals(basePath))
					{
						objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "pages", pageList[x]);		
					}
				}
				if (basePath.equalsIgnoreCase("server.html"))
				{
					// server.html is filled in from the current tester state.
					objHTMLPage = styleHandler.ServerTransform(objHTMLPage, inVhost, thisGlobalTester);
				}
				if (basePath.equalsIgnoreCase("stoptest.html"))
				{
					// Configuration is cleared and reloaded before the page is rendered and before all
					// tests are stopped or started.
					configuration.clearAllProtocolTests();
					configuration.loadCurrentConfiguration();
					objHTMLPage = styleHandler.ClientTestDetailTransform(objHTMLPage, inVhost, map, configuration,thisGlobalTester);
					// Tests are stopped only after the page has been rendered from the reloaded
					// configuration; starttest.html does the same and then starts them.
					ServerManager.returnLoadTest().stopAllTesting();
				}
				if (basePath.equalsIgnoreCase("starttest.html"))
				{
					configuration.clearAllProtocolTests();
					configuration.loadCurrentConfiguration();
					objHTMLPage = styleHandler.ClientTestDetailTransform(objHTMLPage, inVhost, map, configuration,thisGlobalTester);
					ServerManager.returnLoadTest().startAllTesting();
				}
				// client_conf.html is not in pageList, so its template is loaded here, after the
				// saved configuration has been mapped into the parameters that fill the form.
				if (basePath.equalsIgnoreCase("client_conf.html"))
				{
					this.configuration.clearAllProtocolTests();
					this.configuration.loadCurrentConfiguration();
					this.configuration.mapConfigurationToParams(map);
					objHTMLPage = styleHandler.ReturnFileClass(LoseVars,map, "pages", "client_conf.html");
					objHTMLPage = styleHandler.ClientConfDetailTransform(objHTMLPage, inVhost, map, thisGlobalTester, false);
					objHTMLPage = objHTMLPage.replace("ERRORBLOCK", "");
				}
				objHTMLPage = styleHandler.TransformVars(objHTMLPage, LoseVars, map, log);
				httpOutput = httpOutput + objHTMLPage;
				LoseVars.clear();
			}
		}
		
		if (Path.startsWith("/APPPATH/") || Path.startsWith("/apppath/"))
		{
			synchronized (this)
			{	
				resp.setHeader("Content-Type", "text/html");
				resp.setHeader("Connection", "Close");
				objHTMLPage = "";
				HashMap <String, String> LoseVars = styleHandler.createLoseVars(appName, headerUserAgent);
				
				if (basePath.equalsIgnoreCase("client_conf_update.html"))
				{
					// The ClientType parameter picks the manager; if no manager matches, nothing
					// is appended and the body is empty.
					ILoadTestManager theClientManager = ServerManager.getManager(checkString(map, "ClientType"));
					if (theClientManager != null)
					{
						HashMap<String, String> clientErrors = theClientManager.clientConfErrors(inVhost, map, true);
						// A FOUNDERROR of "Yes" re-renders the form with the errors marked.
						// Otherwise the confirmation page is rendered first, and then the
						// configuration is updated from the parameters and saved.
						if (clientErrors.get("FOUNDERROR").equals("Yes"))
						{
							objHTMLPage = styleHandler.ReturnFileClass(LoseVars, map, "pages", "client_conf.html");
							objHTMLPage = styleHandler.MapErrors(theClientManager.clientConfErrorNames(), clientErrors, objHTMLPage);
							objHTMLPage = styleHandler.ClientConfDetailTransform(objHTMLPage, inVhost, map, thisGlobalTester,false);
						}
						else
						{
							objHTMLPage = styleHandler.ReturnFileClass(LoseVars,map, "pages", "client_conf_update.html");
							objHTMLPage = styleHandler.ClientConfDetailTransform(objHTMLPage, inVhost, map, thisGlobalTester, true);
							this.configuration.updateConfigurationFromParams(checkString(map, "ClientType") , map);
							this.configuration.saveCurrentConfiguration();
						}
						httpOutput = httpOutput + objHTMLPage;
						LoseVars.clear();
					}
				}				
			}
		}	
		
		try
		{
			resp.setHeader("Expires", new Date().toString());
			resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate" + "\r\nCache-Control: post-check=0, pre-check=0");
			resp.setHeader("Connection", "close");
			byte[] dataBytes;
			// getBytes() uses the platform default charset.
			dataBytes = httpOutput.getBytes();
			out.write(dataBytes,0,dataBytes.length);
			out.close();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPLoadTestManager.class).error("HTTPLoadTestManager.onHTTPRequest: "+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first value for the key, or "" when the key is absent or its value is the
	 * literal text "null".
	 */
	public String checkString(Map<String, List<String>> map, String key)
	{
		if(map.containsKey(key))
		{
			if (map.get(key).get(0).equals("null"))
			{
				return "";
			}
			else 
			{
				return map.get(key).get(0);
			}
		}
		return "";
	}
	

}
