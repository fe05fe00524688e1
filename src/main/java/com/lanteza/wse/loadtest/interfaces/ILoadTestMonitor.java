/*
 * Contract for a background monitor: sleep interval, debug flag, quit.
 */
package com.lanteza.wse.loadtest.interfaces;

public interface ILoadTestMonitor
{
	public boolean running();

	public void setSleepTime(
		int sleepTime);

	public int mySleep(
		long sleepTime);

	public boolean getDebug();

	public void setDebug(
		boolean debug);
	
	public void quit();

}
