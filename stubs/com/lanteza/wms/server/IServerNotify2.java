/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.server;

public interface IServerNotify2 {
	void onServerCreate(IServer server);

	void onServerConfigLoaded(IServer server);

	void onServerInit(IServer server);

	void onServerShutdownStart(IServer server);

	void onServerShutdownComplete(IServer server);
}
