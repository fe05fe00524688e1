/*
 * Routes load-test messages through the logger named loadtestTool into a daily rolling file under
 * the application directory, at INFO level. Each line is prefixed with an ISO8601 timestamp.
 */
package com.lanteza.wse.loadtest.logger;

import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LoadTestLogger
{
    // Module Defaults
	private DailyRollingFileAppender appender = null;
    private Logger logger = null;
    
    // Writes load test messages to a daily rolling file under the given directory
    public LoadTestLogger(String appDirectory, WMSLogger myLog)
    {
    		logger = WMSLogger.getLogger("loadtestTool");
    		PatternLayout layout = new PatternLayout("%d{ISO8601} %m%n");
        appender = new DailyRollingFileAppender();
        appender.setAppend(true);
        appender.setLayout(layout);
        appender.setFile(appDirectory+"/logs/loadtest.log");
        // A log4j appender configured through setters only opens its file once activateOptions
        // runs, so this call must come after setFile and setLayout.
        appender.activateOptions();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
    }  

	/**
	 * Wraps the text in quotes after a LoadTesting: prefix, so "ready" is written as the timestamp
	 * followed by LoadTesting: 'ready'.
	 */
	public void LogMessage(String stringToLog)
	{
		logger.info("LoadTesting: '"+stringToLog+"'");
	}
}
