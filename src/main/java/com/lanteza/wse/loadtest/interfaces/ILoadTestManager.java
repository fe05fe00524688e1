/*
 * Declares a manager that owns one kind of load-test client: lifecycle calls, a client registry
 * keyed by int ids, connection settings, and the form and detail-panel markup for a web front end.
 * GlobalTester builds each manager, calls init once, registers it with ServerManager under its
 * private name, and drives it through setCurrentTrigger. When the application stops, GlobalTester
 * calls quit on each manager. Settings and markup methods take or return plain strings and arrays,
 * and the interface places no limits on their contents.
 */
package com.lanteza.wse.loadtest.interfaces;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wse.loadtest.http.helpers.Style;
import com.lanteza.wse.loadtest.logger.LoadTestLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementations are created by reflection as com.lanteza.wse.loadtest.managers.<Name>Manager, so
 * each needs a public no-argument constructor.
 */
public interface ILoadTestManager
{
	public abstract String getPublicManagerName();

	/**
	 * GlobalTester uses this value as the key when it registers the manager with ServerManager,
	 * and stopTesting and startTesting look managers up by it.
	 */
	public abstract String getPrivateManagerName();

	public abstract void start_clients();

	public abstract void setup_clients();

	public abstract void modify_clients();

	public abstract void stop_clients();

	public abstract void clearClients();

	/**
	 * GlobalTester passes ServerManager's start and stop trigger constants here; the manager
	 * reacts to the trigger on its own schedule.
	 */
	public abstract void setCurrentTrigger(
		int currentTrigger);

	public abstract int getCurrentTrigger();

	public abstract int getCurrentStatus();

	public abstract HashMap<String, String> returnConnectedClientInformation();

	public abstract ILoadTestClient returnClient(
		int id);

	public abstract String[] ClientList();

	/**
	 * Client ids are ints, and UnRegisterClient reports through its boolean whether it removed
	 * one.
	 */
	public abstract int RegisterClient();

	public abstract boolean UnRegisterClient(
		int id);

	public abstract void doWait(
		long waitTime);

	// getter and setters
	public abstract void setMaxStreams(
		int maxStreams);

	public abstract int getMaxStreams();

	public abstract void setIPAddress(
		String IP);

	public abstract String getIPAddress();

	public abstract void setPort(
		int port);

	public abstract int getPort();

	public abstract void setConnectionStr(
		String connectionStr);

	public abstract String getConnectionStr();

	public abstract void setContentStr(
		String contentStr);

	public abstract String getContentStr();

	public abstract void setGappingDelay(
		long gappingDelay);

	public abstract long getGappingDelay();

	public abstract void setReconnectTime(
		long reconnectTime);

	public abstract long getReconnectTime();

	public abstract void setDisconnectTime(
		long disconnectTime);

	public abstract long getDisconnectTime();

	public abstract void setManagerDelegate(
		ILoadTestManagerDelegate delegate);

	public abstract ILoadTestManagerDelegate getManagerDelegate();

	public abstract void setDebug(
		boolean debug);

	public abstract boolean getDebug();

	/**
	 * GlobalTester calls this once, right after the no-argument constructor, with a debug flag
	 * read from server properties. Registration only happens if init returns without throwing.
	 */
	public abstract void init(
		IApplicationInstance appInstance,
		boolean debug,
		LoadTestLogger log);

	/**
	 * Called on each registered manager during application stop, after all stop triggers are set
	 * and before ServerManager's manager map is cleared.
	 */
	public abstract void quit();

	/**
	 * Checks submitted form parameters against the given virtual host. The wizardCall flag tells
	 * implementations whether the check comes from a wizard flow.
	 */
	public abstract HashMap<String, String> clientConfErrors(
		IVHost vhost,
		Map<String, List<String>> parameters,
		boolean wizardCall);

	public abstract String[] clientConfErrorNames();

	// Management of Form flows: ReturnStrategyTypes, ReturnSwitchStrategyTypes, ReturnFormAttributes, ReturnDefaultValues, MapCustomHTMLParameters()
		public abstract String[][] ReturnStrategyTypes();

	public abstract String[][] ReturnSwitchStrategyTypes();

	public abstract String[][] ReturnDefaultValues();

	public abstract String ReturnFormAttributes();

	/**
	 * Each call receives the shared Style so generated markup can follow one look.
	 */
	public abstract String MapCustomHTMLParameters(
		String flag,
		Map<String, List<String>> params,
		Style style);
	

	// Management of Client Specific Detail Panels
	public abstract String getCSSName();

	/**
	 * The CSS and JS content getters receive the shared Style, alongside their fixed file names.
	 */
	public abstract String getCSSContent(
		Style style);

	public abstract String getJSName();

	public abstract String getJSContent(
		Style style);

	public abstract boolean getDetailEnabled();

	public abstract String getDetailName();

	public abstract String getDetailContent();

	public abstract String getConfContent(
		Style style);

	public abstract String getConfContentUpdated(
		Style style);

}
