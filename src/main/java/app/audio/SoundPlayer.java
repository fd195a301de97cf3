/*
 * Plays a queued list of audio clips as one stream on a thread of its own. contains hands over
 * clip IDs and wakes the thread, and run opens each clip, appends the trailing clip when one is
 * set, joins them through a ConcatenatedInputStream and starts a player. End of media, the
 * 25-second timer or disabling releases the player and clears loaded, which lets the next request
 * in.
 */
package app.audio;

import app.map.util.HyphenData;
import app.events.EventSink;
import app.core2.KeyFilter;
import base.platform.media.PlaybackCallback;
import app.core2.StreamSource;
import app.core2.TimerToken;
import app.core2.TimerThread;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class streams audio from an InputStream.
 */
public final class SoundPlayer implements KeyFilter, EventSink, Runnable, PlayerListener {
    private StreamSource streamSource; // factory for streams
    private PlaybackCallback callback;
    private String uri; // MIME type of audio
    private Class streamClass; // the ConcatenatedInputStream class
    private boolean volumeControlEnabled;
    private boolean loaded = false;
    private boolean enabled = true;
    private int[] sourceIndexes; // IDs of streams to queue
    private int queuedCount; // number of IDs in queue
    private boolean pending; // a queued request run() has not taken yet
    /**
     * Is the same object as this, so the synchronized methods and the synchronized (lock) blocks
     * share one monitor.
     */
    private Object lock = this;
    private Thread playerThread; // playback thread
    private Player player;
    private InputStream[] streams;
    private ConcatenatedInputStream concatStream;
    private int volume = 100;
    private static int defaultId;
    /**
     * Static, so each new instance overwrites it for all instances; -1 means no trailing clip is
     * appended.
     */
    private static int preloadId;
    private boolean stopped = false;
    private TimerToken timeoutHandle;

    /**
     * The thread started here waits in run until contains queues a request.
     */
    private SoundPlayer(StreamSource streamSource, int i, String uri, Class streamClass, boolean preload, boolean supportsVolume, PlaybackCallback callback) {
        this.callback = callback;
        this.streamSource = streamSource;
        this.playerThread = new Thread(this);
        this.playerThread.start();
        this.uri = uri;
        this.streamClass = streamClass;
        this.volumeControlEnabled = supportsVolume;
        if (preload) {
            preloadId = HyphenData.getCharClass(12);
            if (preloadId == -1) {
            }
        } else {
            preloadId = -1;
        }
        defaultId = HyphenData.getCharClass(38);
    }

    /**
     * Ignores i and always asks for the trailing clip.
     */
    public SoundPlayer(StreamSource streamSource, int i, String uri, Class streamClass, boolean supportsVolume, PlaybackCallback callback) {
        this(streamSource, 1, uri, streamClass, true, supportsVolume, callback);
    }

    public final synchronized boolean isReady() {
        return !loaded && enabled;
    }

    /**
     * Returns false only while a request is still loaded; when disabled it returns true without
     * queuing anything. n is how many IDs run will open, so it must not exceed sourceIds.length.
     */
    public final synchronized boolean contains(int[] sourceIds, int n) {
        if (loaded) {
            return false;
        }
        if (enabled) {
            loaded = true;
            synchronized (lock) {
                sourceIndexes = new int[sourceIds.length];
                System.arraycopy(sourceIds, 0, sourceIndexes, 0, sourceIds.length);
                queuedCount = n;
                pending = true;
                lock.notify(); // will be picked up by run() method
            }
        }
        return true;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            releasePlayer();
        }
    }

    /**
     * Takes effect on the next player that run builds, and only when volume control is enabled.
     */
    public final void setLevel(int percent) {
        volume = percent;
    }

    /**
     * Ends the playback thread: releases any player, sets stopped and wakes run, which then breaks
     * out of its loop.
     */
    public final void start() {
        releasePlayer();
        stopped = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Each release step has its own try so a failure in one doesn't skip the rest; the finally
     * block always clears loaded, so contains accepts a new request afterwards.
     */
    private synchronized void releasePlayer() {
        try {
            if (player != null) {
                // Release any system resources
                try {
                    player.removePlayerListener(this);
                } catch (Throwable t) {
                }
                try {
                    player.stop();
                } catch (Throwable t) {
                }
                try {
                    player.close();
                } catch (Throwable t) {
                }
            }
            if (streams != null) {
                for (int i = 0; i < streams.length; i++) {
                    try {
                        if (streams[i] != null) {
                            streams[i].close();
                            streams[i] = null;
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        } finally {
            streams = null;
            loaded = false;
            player = null;
        }
    }

    /**
     * Only END_OF_MEDIA matters here; the timeout is cancelled first so the timer doesn't fire
     * later for this finished clip.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if ((event != null) && event.equals(PlayerListener.END_OF_MEDIA)) {
            // Release all resources
            cancelTimeout();
            releasePlayer();
        }
    }

    private synchronized void cancelTimeout() {

        if (timeoutHandle != null) {
            TimerThread.cancel(timeoutHandle);
            timeoutHandle = null;
        }
    }

    /**
     * Fires 25 seconds after run builds a player, releasing it if end of media hasn't done so
     * already.
     */
    public final boolean onTimer(int i) {
        cancelTimeout();
        releasePlayer();
        return false;
    }

    public final void run() {
        do {
            synchronized (lock) {
                try {
                    // The lock stays held while the player is built, so contains() blocks until
                    // this pass finishes or waits again. A request queued before this thread
                    // reached wait() is taken without waiting.
                    while (!pending && !stopped) {
                        lock.wait();
                    }
                    pending = false;
                    if (stopped) {
                        break;
                    }
                    System.currentTimeMillis();
                    // With three queued IDs and a trailing clip set, four streams are opened and
                    // the trailing one goes at index 3.
                    int streamCount = queuedCount;
                    if (preloadId != -1) {
                        streamCount++;
                    }
                    streams = new InputStream[streamCount];
                    for (int i = 0; i < queuedCount; i++) {
                        // Add audio clips to sequence
                        streams[i] = streamSource.openStream(sourceIndexes[i]);
                    }
                    if (preloadId != -1) {
                        // Append trailing stream
                        streams[queuedCount] = streamSource.openStream(preloadId);
                    }
                    // Send stream sequence to player
                    concatStream = (ConcatenatedInputStream) streamClass.newInstance();
                    concatStream.setStreams(streams);
                    player = Manager.createPlayer(concatStream, uri);
                    player.addPlayerListener(this);
                    player.prefetch();
                    if (volumeControlEnabled) {
                        VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(volume);
                        }
                    }
                    // Scheduled before start so a player that never reports end of media is still
                    // released after 25 seconds.
                    timeoutHandle = TimerThread.schedule(null, this, 25000);
                    // A player built while disabled is prefetched but not started; the timeout
                    // still releases it.
                    if (enabled) {
                        player.start();
                    }
                } catch (Exception jmX) {
                    try {
                        releasePlayer();
                    } catch (Exception e) {
                    }
                }
            }
        } while (!stopped);
    }
}
