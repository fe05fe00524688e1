/*
 * Callback receiving a client count and an array of load-test clients.
 */
package com.lanteza.wse.loadtest.interfaces;

public interface ILoadTestManagerDelegate
{
	public void modify(int count, ILoadTestClient loadTestClient[]);
	
}
