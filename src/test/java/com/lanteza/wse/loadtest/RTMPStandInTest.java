package com.lanteza.wse.loadtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The stand-in's RTMP client against a scripted server: chunking, upkeep and the AMF shapes. */
public class RTMPStandInTest {

	@Test
	public void amf0RoundTripKeepsTypes() {
		AMFDataMixedArray meta = new AMFDataMixedArray();
		meta.put("duration", new AMFDataItem(60.023));
		AMFDataObj info = new AMFDataObj();
		info.put("code", new AMFDataItem("x"));
		info.put("fpad", new AMFDataItem(false));
		info.put("pageUrl", new AMFDataItem());
		info.put("meta", meta);
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onStatus"));
		list.add(info);
		byte[] body = list.serializeBody();
		AMFDataList back = AMFDataList.deserializeBody(body, 0, body.length);
		assertEquals(2, back.size());
		AMFDataObj obj = back.getObject(1);
		assertSame(AMFDataObj.class, obj.getClass());
		assertEquals("x", obj.getString("code"));
		assertEquals(Boolean.FALSE, ((AMFDataItem) obj.get("fpad")).getValue());
		assertEquals(null, ((AMFDataItem) obj.get("pageUrl")).getValue());
		assertSame(AMFDataMixedArray.class, obj.get("meta").getClass());
		assertEquals("60.023", ((AMFDataObj) obj.get("meta")).get(0).toString());
	}

	@Test(timeout = 20000)
	public void playsAgainstAScriptedServer() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			NetConnection nc = new NetConnection(null, 1);
			new NetConnection(null, 2).call("createStream", null); // not connected: dropped, no exception
			BlockingQueue<Object> events = new ArrayBlockingQueue<>(20);
			nc.connect("127.0.0.1", listener.getLocalPort(), 5000, (c, f, p) -> c.callConnect((c2, f2, reply) -> {
				events.add(reply);
				c2.call("createStream", (c3, f3, created) -> {
					IMediaStream s = c3.getStreams().getStream(c3, c3.getStreams().getNextStreamIndex(c3), true);
					s.registerCallback("onMetaData", (st, f4, meta) -> events.add(meta));
					c3.call("play", s, null, "test.flv");
				});
			}, new AMFDataObj()));
			try (Socket server = listener.accept()) {
				DataInputStream in = new DataInputStream(server.getInputStream());
				OutputStream out = server.getOutputStream();
				in.readFully(new byte[1537]);
				out.write(new byte[1 + 1536 + 1536]);
				in.readFully(new byte[1536]);
				assertEquals(1, read(in)[0]); // SetChunkSize 4096 comes first
				assertTrue(nc.getSession().isConnected());
				assertEquals(20, read(in)[0]); // connect
				send(out, 2, 5, 0, new byte[] { 0, 0, 0, 100 }, false); // window ack size 100
				AMFDataObj info = new AMFDataObj();
				info.put("code", new AMFDataItem("NetConnection.Connect.Success"));
				info.put("description", new AMFDataItem("x".repeat(300))); // spans three 128-byte chunks
				send(out, 3, 20, 0, body(new AMFDataItem("_result"), new AMFDataItem(1.0), new AMFDataObj(), info), false);
				send(out, 2, 4, 0, new byte[] { 0, 6, 0, 0, 0x30, 0x39 }, false); // ping request
				AMFDataList reply = (AMFDataList) events.poll(5, TimeUnit.SECONDS);
				assertEquals("NetConnection.Connect.Success", reply.getObject(3).getString("code"));
				boolean pong = false, ack = false, createStream = false;
				int[] message;
				while (!pong || !ack || !createStream) {
					message = read(in);
					pong |= message[0] == 4 && message[2] == 7 && message[3] == 12345;
					ack |= message[0] == 3;
					createStream |= message[0] == 20;
				}
				send(out, 3, 20, 0, body(new AMFDataItem("_result"), new AMFDataItem(2.0), new AMFDataItem(), new AMFDataItem(5.0)), false);
				assertEquals(20, (message = read(in))[0]); // play on the stream id the server gave
				assertEquals(5, message[1]);
				AMFDataMixedArray meta = new AMFDataMixedArray();
				meta.put("duration", new AMFDataItem(30.5));
				meta.put("title", new AMFDataItem("y".repeat(200)));
				send(out, 5, 18, 5, body(new AMFDataItem("onMetaData"), meta), true);
				AMFDataList data = (AMFDataList) events.poll(5, TimeUnit.SECONDS);
				assertSame(AMFDataMixedArray.class, data.get(1).getClass());
				assertEquals("30.5", ((AMFDataObj) data.get(1)).get(0).toString());
			}
			for (long end = System.currentTimeMillis() + 5000; nc.getSession().isConnected() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertFalse("server closed", nc.getSession().isConnected());
			assertTrue(nc.getTotalIOPerformanceCounter().getMessagesInBytes() > 3073 + 600);
			assertTrue(nc.getTotalIOPerformanceCounter().getMessagesOutBytes() > 1537 + 1536);
			nc.close();
			nc.getSession().close();
			nc.call("seek", nc.getStreams().getStream(nc, 5, false), null, 1000.0); // closed: dropped
		}
	}

	private static byte[] body(com.lanteza.wms.amf.AMFData... values) {
		AMFDataList list = new AMFDataList();
		for (com.lanteza.wms.amf.AMFData value : values)
			list.add(value);
		return list.serializeBody();
	}

	/** One message in 128-byte chunks; with extended, timestamp 0x1000000 (extended in every chunk). */
	private static void send(OutputStream out, int csid, int type, int msid, byte[] body, boolean extended) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(csid);
		b.write(new byte[] { (byte) 0xff, (byte) 0xff, (byte) (extended ? 0xff : 0) });
		b.write(new byte[] { (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, (byte) type });
		b.write(new byte[] { (byte) msid, 0, 0, 0 });
		for (int pos = 0; pos < body.length; pos += 128) {
			if (pos > 0)
				b.write(0xc0 | csid);
			if (extended)
				b.write(new byte[] { 1, 0, 0, 0 });
			b.write(body, pos, Math.min(128, body.length - pos));
		}
		out.write(b.toByteArray());
		out.flush();
	}

	/** Reads one client message (one fmt-0 chunk): {type, msid, first two body bytes, next four}. */
	private static int[] read(DataInputStream in) throws Exception {
		in.readUnsignedByte();
		in.readFully(new byte[3]);
		int length = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
		int type = in.readUnsignedByte();
		int msid = Integer.reverseBytes(in.readInt());
		byte[] body = new byte[length];
		in.readFully(body);
		int event = length >= 2 ? ((body[0] & 0xff) << 8) | (body[1] & 0xff) : -1;
		int value = length >= 6 ? ((body[2] & 0xff) << 24) | ((body[3] & 0xff) << 16) | ((body[4] & 0xff) << 8) | (body[5] & 0xff) : -1;
		return new int[] { type, msid, event, value };
	}
}
