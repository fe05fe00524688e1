/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * An "rtp" media caster: pulls the rtsp:// URL that its stream file names (RTP interleaved over
 * the RTSP connection) on a thread of its own and tells the application instance's listeners:
 * onMediaCasterCreate at the start; then, from the pull's thread, onConnectStart, and
 * onConnectSuccess with onStreamStart after PLAY, or onConnectFailure; onStreamStop when the
 * stream ends or its connection drops. A stop sends TEARDOWN and gives onStreamStop (if the stream
 * ran and has not stopped yet) and onMediaCasterDestroy. A caster stays registered, even after a
 * failure, until it is stopped.
 */
public class RTPMediaCaster implements IMediaCaster, Runnable {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	/** Keep-alives and the closing of torn-down connections, for all casters. */
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "MediaCasterTimer");
		thread.setDaemon(true);
		return thread;
	});

	private final MediaCasterStreamItem item;
	private final MediaCasterStream stream = new MediaCasterStream();
	private final List<IMediaCasterNotify2> listeners;
	private final String url;
	private final RTSPPull pull;
	private volatile ScheduledFuture<?> keepAlive;
	private boolean stopped, playing, streamStopped; // guarded by this

	private RTPMediaCaster(String name, String url, List<IMediaCasterNotify2> listeners) {
		this.item = new MediaCasterStreamItem(name, this);
		this.url = url;
		this.listeners = listeners;
		this.pull = new RTSPPull(url, stream.getMediaIOPerformance());
	}

	/**
	 * Starts a caster under streamName on the URL that the file streamName in storageDir holds. A
	 * name that runs already is stopped first.
	 */
	public static void start(String storageDir, MediaCasterStreamLookup casters, List<IMediaCasterNotify2> listeners, String streamName, String type) {
		if (!"rtp".equalsIgnoreCase(type)) {
			logger.error("Media caster type '" + type + "' is not supported (only rtp): " + streamName);
			return;
		}
		String url = "";
		try {
			url = new String(Files.readAllBytes(Paths.get(storageDir, streamName)), StandardCharsets.UTF_8).trim();
		} catch (IOException | RuntimeException e) {
			logger.error("Media caster " + streamName + ": cannot read its stream file: " + e);
		}
		stop(casters, streamName);
		RTPMediaCaster caster = new RTPMediaCaster(streamName, url, listeners);
		casters.put(caster.item);
		caster.fire(l -> l.onMediaCasterCreate(caster));
		Thread thread = new Thread(caster, "MediaCaster-" + streamName);
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops and unregisters the caster under streamName, if there is one. */
	public static void stop(MediaCasterStreamLookup casters, String streamName) {
		MediaCasterStreamItem item = casters.remove(streamName);
		if (item != null)
			((RTPMediaCaster) item.getMediaCaster()).stop();
	}

	public static void stopAll(MediaCasterStreamLookup casters) {
		for (String name : casters.ids())
			stop(casters, name);
	}

	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return item;
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void run() {
		if (isStopped())
			return;
		fire(l -> l.onConnectStart(this));
		try {
			pull.open();
		} catch (IOException | RuntimeException e) {
			pull.close();
			if (!isStopped()) {
				logger.info("Media caster " + item.getMediaCasterId() + ": pull of " + url + " failed: " + e.getMessage());
				fire(l -> l.onConnectFailure(this));
			}
			return;
		}
		synchronized (this) {
			if (stopped) {
				pull.close();
				return;
			}
			playing = true;
		}
		stream.setSession(pull.getSession());
		long period = pull.sessionTimeout * 1000L / 2;
		keepAlive = timer.scheduleAtFixedRate(() -> {
			try {
				pull.keepAlive();
			} catch (IOException e) {
				// the reading side notices a dead connection
			}
		}, period, period, TimeUnit.MILLISECONDS);
		fire(l -> l.onConnectSuccess(this));
		fire(l -> l.onStreamStart(this));
		String reason = "torn down";
		try {
			pull.readUntilEnd();
		} catch (IOException | RuntimeException e) {
			reason = e.getMessage();
		}
		keepAlive.cancel(false);
		pull.close();
		synchronized (this) {
			if (stopped || streamStopped)
				return;
			streamStopped = true;
		}
		logger.info("Media caster " + item.getMediaCasterId() + ": stream of " + url + " stopped: " + reason);
		fire(l -> l.onStreamStop(this));
	}

	/** TEARDOWN and close (the connection closes at the reply, or after a second at the latest). */
	private void stop() {
		boolean wasPlaying, stopStream;
		synchronized (this) {
			if (stopped)
				return;
			stopped = true;
			wasPlaying = playing;
			stopStream = playing && !streamStopped;
			streamStopped = true;
		}
		if (keepAlive != null)
			keepAlive.cancel(false);
		if (wasPlaying) {
			try {
				pull.teardown();
			} catch (IOException | RuntimeException e) {
				// the connection is gone already
			}
			timer.schedule(pull::close, 1, TimeUnit.SECONDS);
		} else
			pull.close();
		if (stopStream)
			fire(l -> l.onStreamStop(this));
		fire(l -> l.onMediaCasterDestroy(this));
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	/** Calls every listener; one that throws does not keep the others from hearing. */
	private void fire(Consumer<IMediaCasterNotify2> call) {
		for (IMediaCasterNotify2 listener : listeners) {
			try {
				call.accept(listener);
			} catch (Throwable e) {
				logger.error("Media caster " + item.getMediaCasterId() + ": listener failed: " + e);
			}
		}
	}
}
