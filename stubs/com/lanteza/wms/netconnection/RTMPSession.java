/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.netconnection;

import java.net.SocketAddress;

import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.DefaultCloseFuture;

/**
 * The MINA session of one NetConnection: created with the connection (its creation time), connected
 * from the end of the RTMP handshake until either side closes; close() closes the connection.
 * Writing through the session is not supported (the connection writes RTMP itself).
 */
public class RTMPSession extends BaseIoSession {
	private final NetConnection connection;
	private volatile boolean opened;
	private volatile SocketAddress local, remote;

	RTMPSession(NetConnection connection) {
		this.connection = connection;
	}

	void opened(SocketAddress local, SocketAddress remote) {
		this.local = local;
		this.remote = remote;
		opened = true;
	}

	void closed() {
		((DefaultCloseFuture) getCloseFuture()).setClosed();
	}

	public boolean isConnected() {
		return opened && super.isConnected();
	}

	protected void close0() {
		connection.close();
	}

	protected void write0(WriteRequest request) {
		request.getFuture().setWritten(false);
	}

	protected void updateTrafficMask() {
	}

	public IoService getService() {
		return null;
	}

	public IoServiceConfig getServiceConfig() {
		return null;
	}

	public IoHandler getHandler() {
		return null;
	}

	public IoSessionConfig getConfig() {
		return null;
	}

	public IoFilterChain getFilterChain() {
		return null;
	}

	public TransportType getTransportType() {
		return TransportType.SOCKET;
	}

	public SocketAddress getRemoteAddress() {
		return remote;
	}

	public SocketAddress getLocalAddress() {
		return local;
	}

	public SocketAddress getServiceAddress() {
		return remote;
	}
}
