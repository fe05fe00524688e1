/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.IoSession;

/**
 * An RTMP client connection (plain RTMP over TCP, AMF0). connect() opens TCP and does the simple
 * handshake on the connection's own reader thread, then calls the connect result; callConnect and
 * call send commands; replies and stream messages are handed to their callbacks on the reader
 * thread. It keeps the protocol's upkeep: chunk sizes both ways, acknowledgements, ping replies.
 * No method throws; calls on a connection that is not (or no longer) open are dropped.
 */
public class NetConnection implements INetConnection {
	private static final int CHUNK_SIZE = 4096;
	private static final int CSID_CONTROL = 2, CSID_COMMAND = 3, CSID_STREAM = 8;
	private static final int SET_CHUNK_SIZE = 1, ABORT = 2, ACK = 3, USER_CONTROL = 4, WINDOW_ACK_SIZE = 5,
			AUDIO = 8, VIDEO = 9, DATA_AMF3 = 15, COMMAND_AMF3 = 17, DATA_AMF0 = 18, COMMAND_AMF0 = 20,
			AGGREGATE = 22;

	private final int id;
	private final IOPerformanceCounter counter = new IOPerformanceCounter();
	private final MediaStreamMap streams = new MediaStreamMap();
	private final RTMPSession session = new RTMPSession(this);
	private final Map<Integer, INetConnectionCallResult> pending = new ConcurrentHashMap<>();
	private final Map<Integer, String> pendingMethods = new ConcurrentHashMap<>();
	private final AtomicInteger nextTransactionId = new AtomicInteger(2);
	private final Object writeLock = new Object();
	private volatile Socket socket;
	private volatile OutputStream out;
	private volatile boolean closed, started;
	private volatile INetConnectionIdle idleHandler;
	private int idleFrequency, clientId;
	private int outChunkSize = 128;

	public NetConnection(IApplicationInstance appInstance, int id) {
		this.id = id;
	}

	public void setIdleFrequency(int frequency) {
		idleFrequency = frequency;
	}

	public void setIdleHandler(INetConnectionIdle handler) {
		idleHandler = handler;
	}

	/**
	 * Opens the connection in the background: TCP and the handshake within timeout ms each, then
	 * result.onResult (on the reader thread). On a failure nothing is called and the session stays
	 * unconnected. A second connect on the same object is ignored.
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult result) {
		synchronized (this) {
			if (started || closed)
				return;
			started = true;
		}
		Thread reader = new Thread(() -> run(host, port, timeout, result), "RTMP-NetConnection-" + id);
		reader.setDaemon(true);
		reader.start();
	}

	public IoSession getSession() {
		return session;
	}

	/** Closes the socket; idempotent, and never waits for the reader thread. */
	public void close() {
		closed = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		session.closed();
	}

	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return counter;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	/** User control SetBufferLength for the stream's message stream id. */
	public void sendMediaStreamBufferTime(IMediaStream stream, int bufferTime) {
		if (!(stream instanceof RTMPMediaStream))
			return;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeInt(body, 3, 2);
		writeInt(body, ((RTMPMediaStream) stream).getStreamId(), 4);
		writeInt(body, bufferTime, 4);
		writeMessage(CSID_CONTROL, USER_CONTROL, 0, body.toByteArray());
	}

	/** Sends command "connect", transaction 1, with the object as given as its command object. */
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj) {
		command(0, "connect", 1, result, connectObj, new Object[0]);
	}

	/** A command on the connection (message stream 0) with the next transaction id. */
	public void call(String method, INetConnectionCallResult result, Object... params) {
		command(0, method, nextTransactionId.getAndIncrement(), result, null, params);
	}

	/** A command on the stream's message stream id, transaction 0 (no reply expected). */
	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params) {
		if (stream instanceof RTMPMediaStream)
			command(((RTMPMediaStream) stream).getStreamId(), method, 0, null, null, params);
	}

	private void command(int streamId, String method, int transactionId, INetConnectionCallResult result,
			AMFDataObj commandObject, Object[] params) {
		try {
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(method));
			list.add(new AMFDataItem((double) transactionId));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(list.serializeBody());
			toAMF(commandObject, body);
			if (params != null)
				for (Object param : params)
					toAMF(param, body);
			if (result != null && transactionId > 0) {
				pending.put(transactionId, result);
				pendingMethods.put(transactionId, method);
			}
			writeMessage(streamId == 0 ? CSID_COMMAND : CSID_STREAM, COMMAND_AMF0, streamId, body.toByteArray());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(NetConnection.class).error("RTMP call " + method + " not sent: " + e);
		}
	}

	private static void toAMF(Object value, ByteArrayOutputStream body) {
		if (value instanceof AMFData)
			((AMFData) value).serialize(body);
		else if (value instanceof Number)
			new AMFDataItem(((Number) value).doubleValue()).serialize(body);
		else if (value instanceof Boolean)
			new AMFDataItem((Boolean) value).serialize(body);
		else if (value != null)
			new AMFDataItem(value.toString()).serialize(body);
		else
			body.write(0x05);
	}

	// ---- the reader thread -----------------------------------------------------------------------

	private void run(String host, int port, int timeout, INetConnectionCallResult result) {
		boolean opened = false;
		try {
			Socket s = new Socket();
			socket = s;
			if (closed)
				return;
			s.setTcpNoDelay(true);
			s.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
			s.setSoTimeout(Math.max(timeout, 0));
			InputStream in = new BufferedInputStream(new CountingInput(s.getInputStream()), 16384);
			out = s.getOutputStream();
			handshake(in);
			s.setSoTimeout(0);
			session.opened(s.getLocalSocketAddress(), s.getRemoteSocketAddress());
			opened = true;
			ByteArrayOutputStream size = new ByteArrayOutputStream();
			writeInt(size, CHUNK_SIZE, 4);
			writeMessage(CSID_CONTROL, SET_CHUNK_SIZE, 0, size.toByteArray());
			synchronized (writeLock) {
				outChunkSize = CHUNK_SIZE;
			}
			if (closed)
				return;
			INetConnectionIdle idle = idleHandler;
			if (idle != null)
				idle.onSessionOpened(this, session);
			if (result != null) {
				try {
					result.onResult(this, new RequestFunction(), new AMFDataList());
				} catch (RuntimeException e) {
					WMSLoggerFactory.getLogger(NetConnection.class).error("RTMP connect callback failed: " + e);
				}
			}
			readMessages(in);
		} catch (IOException | RuntimeException e) {
			// refused, timed out, dropped by the server or closed by us: the session is closed below
		} finally {
			close();
			INetConnectionIdle idle = idleHandler;
			if (opened && idle != null) {
				try {
					idle.onSessionClosed(this, session);
				} catch (RuntimeException ignored) {
				}
			}
		}
	}

	private void handshake(InputStream in) throws IOException {
		byte[] c0c1 = new byte[1537];
		new Random().nextBytes(c0c1);
		c0c1[0] = 3;
		int time = (int) (System.currentTimeMillis() / 1000);
		for (int i = 0; i < 4; i++) {
			c0c1[1 + i] = (byte) (time >>> (24 - 8 * i));
			c0c1[5 + i] = 0;
		}
		writeRaw(c0c1);
		byte[] s0s1 = readFully(in, new byte[1537], 1537);
		byte[] c2 = new byte[1536];
		System.arraycopy(s0s1, 1, c2, 0, 1536);
		writeRaw(c2);
		readFully(in, new byte[1536], 1536);
	}

	/** Chunk stream state for the chunk reader. */
	private static final class ChunkStream {
		int length, type, streamId, received;
		boolean extendedTimestamp, media;
		byte[] body;
	}

	private void readMessages(InputStream in) throws IOException {
		Map<Integer, ChunkStream> chunkStreams = new HashMap<>();
		int inChunkSize = 128;
		long windowAckSize = 2500000, lastAck = 0;
		byte[] scratch = new byte[16384];
		while (!closed) {
			int b0 = readByte(in);
			int fmt = b0 >>> 6, csid = b0 & 0x3f;
			if (csid == 0)
				csid = 64 + readByte(in);
			else if (csid == 1)
				csid = 64 + readByte(in) + 256 * readByte(in);
			ChunkStream cs = chunkStreams.computeIfAbsent(csid, k -> new ChunkStream());
			if (fmt < 3) {
				long timestamp = readUnsigned(in, 3);
				if (fmt < 2) {
					cs.length = (int) readUnsigned(in, 3);
					cs.type = readByte(in);
				}
				if (fmt == 0)
					cs.streamId = Integer.reverseBytes((int) readUnsigned(in, 4));
				cs.extendedTimestamp = timestamp == 0xffffff;
				cs.received = 0; // a new header starts a new message
				cs.body = null;
			}
			if (cs.extendedTimestamp)
				readUnsigned(in, 4);
			if (cs.received == 0) {
				cs.media = cs.type == AUDIO || cs.type == VIDEO || cs.type == AGGREGATE;
				cs.body = cs.media ? null : new byte[cs.length];
				RTMPMediaStream stream = cs.media ? stream(cs.streamId) : null;
				if (stream != null)
					stream.addMediaBytes(cs.length);
			}
			int n = Math.min(inChunkSize, cs.length - cs.received);
			if (cs.body != null)
				readFully(in, cs.body, cs.received, n);
			else
				for (int left = n; left > 0; left -= scratch.length)
					readFully(in, scratch, 0, Math.min(left, scratch.length));
			cs.received += n;
			long total = counter.getMessagesInBytes();
			if (total - lastAck >= windowAckSize) {
				lastAck = total;
				ByteArrayOutputStream ack = new ByteArrayOutputStream();
				writeInt(ack, (int) total, 4);
				writeMessage(CSID_CONTROL, ACK, 0, ack.toByteArray());
			}
			if (cs.received < cs.length)
				continue;
			cs.received = 0;
			byte[] body = cs.body;
			cs.body = null;
			if (body == null)
				continue;
			switch (cs.type) {
			case SET_CHUNK_SIZE:
				if (body.length >= 4)
					inChunkSize = Math.max(1, (int) (unsigned(body, 0, 4) & 0x7fffffff));
				break;
			case ABORT:
				if (body.length >= 4) {
					ChunkStream aborted = chunkStreams.get((int) unsigned(body, 0, 4));
					if (aborted != null) {
						aborted.received = 0;
						aborted.body = null;
					}
				}
				break;
			case WINDOW_ACK_SIZE:
				if (body.length >= 4)
					windowAckSize = Math.max(1, unsigned(body, 0, 4));
				break;
			case USER_CONTROL:
				if (body.length >= 6 && unsigned(body, 0, 2) == 6) { // PingRequest -> PingResponse
					byte[] pong = body.clone();
					pong[1] = 7;
					writeMessage(CSID_CONTROL, USER_CONTROL, 0, pong);
				}
				break;
			case COMMAND_AMF0:
			case DATA_AMF0:
				dispatch(cs.streamId, AMFDataList.deserializeBody(body, 0, body.length));
				break;
			case COMMAND_AMF3:
			case DATA_AMF3:
				if (body.length > 0)
					dispatch(cs.streamId, AMFDataList.deserializeBody(body, 1, body.length - 1));
				break;
			default:
				break;
			}
		}
	}

	private RTMPMediaStream stream(int streamId) {
		IMediaStream stream = streams.getStream(this, streamId, false);
		return stream instanceof RTMPMediaStream ? (RTMPMediaStream) stream : null;
	}

	/** Replies go to the caller's result, other messages to the stream's callbacks by name. */
	private void dispatch(int streamId, AMFDataList message) {
		if (message.size() == 0 || !(message.get(0) instanceof AMFDataItem))
			return;
		String name = String.valueOf(((AMFDataItem) message.get(0)).getValue());
		try {
			if (name.equals("_result") || name.equals("_error")) {
				Object txid = message.size() > 1 ? ((AMFDataItem) message.get(1)).getValue() : null;
				if (!(txid instanceof Number))
					return;
				int transactionId = ((Number) txid).intValue();
				INetConnectionCallResult result = pending.remove(transactionId);
				String method = pendingMethods.remove(transactionId);
				if (name.equals("_result") && "createStream".equals(method) && message.size() > 3
						&& message.get(3) instanceof AMFDataItem
						&& ((AMFDataItem) message.get(3)).getValue() instanceof Number)
					streams.setNextStreamIndex(((Number) ((AMFDataItem) message.get(3)).getValue()).intValue());
				if (result != null)
					result.onResult(this, new RequestFunction(), message);
				return;
			}
			RTMPMediaStream stream = stream(streamId);
			if (stream == null)
				return;
			for (IMediaStreamCallback callback : stream.callbacks(name))
				callback.onCallback(stream, new RequestFunction(), message);
		} catch (RuntimeException e) {
			WMSLoggerFactory.getLogger(NetConnection.class).error("RTMP callback for " + name + " failed: " + e);
		}
	}

	// ---- writing ---------------------------------------------------------------------------------

	/** One message as chunks (type 0 header, then type 3); false if the connection is not open. */
	private boolean writeMessage(int csid, int type, int streamId, byte[] body) {
		synchronized (writeLock) {
			OutputStream o = out;
			if (o == null || closed)
				return false;
			ByteArrayOutputStream chunks = new ByteArrayOutputStream(body.length + 16 + body.length / outChunkSize);
			chunks.write(csid);
			writeInt(chunks, 0, 3);
			writeInt(chunks, body.length, 3);
			chunks.write(type);
			writeInt(chunks, Integer.reverseBytes(streamId), 4);
			for (int pos = 0; pos < body.length || pos == 0; pos += outChunkSize) {
				if (pos > 0)
					chunks.write(0xc0 | csid);
				chunks.write(body, pos, Math.min(outChunkSize, body.length - pos));
				if (body.length == 0)
					break;
			}
			try {
				writeRaw(chunks.toByteArray());
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}
	}

	private void writeRaw(byte[] bytes) throws IOException {
		synchronized (writeLock) {
			OutputStream o = out;
			if (o == null)
				throw new IOException("not connected");
			o.write(bytes);
			o.flush();
			counter.addOutBytes(bytes.length);
			session.increaseWrittenBytes(bytes.length);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8)
			out.write(value >>> shift);
	}

	private static long unsigned(byte[] bytes, int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (bytes[offset + i] & 0xff);
		return value;
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private static long readUnsigned(InputStream in, int length) throws IOException {
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | readByte(in);
		return value;
	}

	private static byte[] readFully(InputStream in, byte[] buffer, int length) throws IOException {
		return readFully(in, buffer, 0, length);
	}

	private static byte[] readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(buffer, offset, length);
			if (n < 0)
				throw new EOFException();
			offset += n;
			length -= n;
		}
		return buffer;
	}

	/** Counts the bytes read from the socket into the connection's counter and session. */
	private final class CountingInput extends FilterInputStream {
		CountingInput(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				count(1);
			return b;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			int n = super.read(buffer, offset, length);
			if (n > 0)
				count(n);
			return n;
		}

		private void count(int n) {
			counter.addInBytes(n);
			session.increaseReadBytes(n);
		}
	}
}
