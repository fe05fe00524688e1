/*
 * Declares what one simulated load-test client exposes to its manager and monitors. It covers
 * connection counters and times, transferred byte totals, rates and loss, and remote id. It also
 * covers the target address, port, connection string and content name, and the strategy and
 * bitrate-switch settings. Separate start, stop and client-stop flags let other threads request
 * changes. Implementations decide how these values are measured and acted on; the interface only
 * fixes the names and types.
 */
package com.lanteza.wse.loadtest.interfaces;

import com.lanteza.wms.application.IApplicationInstance;

/**
 *	Interface definitions for Load Test Clients
 */

public interface ILoadTestClient
{
	public abstract void updateConnectionCount(
		boolean connectionAttempt);

	public abstract long getConnectionCount();

	public abstract boolean isConnected();

	public abstract long getCreationTime();

	public abstract void setDisconnectTime(
		long disconnectTime);

	public abstract long getDisconnectTime();

	public abstract void setReconnectTime(
		long reconnectTime);

	public abstract long getReconnectTime();

	public abstract long getTransferBytesOut();

	public abstract long getTransferBytesIn();

	public abstract double getTransferBytesOutRate();

	public abstract double getTransferBytesInRate();

	public abstract double getTransferLoss();

	public abstract long getConnectedTime();

	public abstract void setRemoteID(
		long id);

	public abstract long getRemoteID();

	public abstract boolean getDebug();

	public abstract void setInitialConnectDelay(
		long initialConnectDelay);

	public abstract long getInitialConnectDelay();

	public abstract void setIPAddress(
		String IP);

	public abstract String getIPAddress();

	public abstract void setAppInstance(
		IApplicationInstance appInstance);

	public abstract void setConnectionStr(
		String connectionStr);

	public abstract String getConnectionStr();

	public abstract void setContentName(
		String contentName);

	public abstract String getContentName();

	public abstract void setPort(
		int port);

	public int returnInstanceId();

	public abstract void ConnectionClose();

	public abstract void ConnectionStart(
		boolean isNew);

	public abstract void setUnConnected();

	/**
	 * Three bitrate choice setters take an int index: a combined one plus audio-only and
	 * video-only ones. The interface puts no bound on the index.
	 */
	public abstract void setCurrentBitrateChoice(
		int currentBitrateChoice);

	public abstract void setCurrentAudioBitrateChoice(
		int currentAudioBitrateChoice);

	public abstract void setCurrentVideoBitrateChoice(
		int currentVideoBitrateChoice);

	/**
	 * Strategy and bitrate switch types are plain strings, so the interface does not restrict
	 * which values are accepted.
	 */
	public abstract String getStrategyType();

	public abstract String getBitrateSwitchType();

	public abstract void setStrategyType(
		String strategyType);

	/**
	 * The minimum disconnect time is a long and the random part is an int, and only the random
	 * part has a getter here.
	 */
	public abstract void setDisconnectMinTime(
		long disconnectMinTime);

	public abstract void setDisconnectRandTime(
		int disconnectRandTime);

	public abstract int getDisconnectRandTime();

	public abstract void setBitrateSwitchTime(
		long BitrateSwitchTime);

	public abstract void setBitrateSwitchType(
		String BitrateSwitchType);

	/**
	 * Start and stop are separate booleans with their own getters, so both can be true at once;
	 * how they interact is left to implementations.
	 */
	public abstract void setConnectionStart(
		boolean StartConnection);

	public abstract void setConnectionStop(
		boolean StopConnection);

	public abstract boolean getConnectionStart();

	public abstract boolean getConnectionStop();

	public abstract void setClientStop(
		boolean clientStop);

	public abstract boolean getClientStop();

	public abstract void switchContent();

}
