/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle {
	void onIdle(INetConnection netConnection, IoSession session);

	void onSessionClosed(INetConnection netConnection, IoSession session);

	void onSessionOpened(INetConnection netConnection, IoSession session);
}
