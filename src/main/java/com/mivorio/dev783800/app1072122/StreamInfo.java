/*
 * Holds one immutable snapshot of a stream's server counters and current song; empty() hands out a
 * shared all-zero instance for when nothing is known.
 */
package com.mivorio.dev783800.app1072122;

/**
 * A live stream's server status, as its status page (7.html) gives it: listeners, whether the
 * stream is up, its bitrate and the song now playing.
 */
public class StreamInfo {

    /**
     * All counters are 0, so serverStatus reads as offline, and the empty title keeps getSongTitle
     * non-null.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private; the caller must pass a non-null songTitle for getSongTitle to keep its
     * never-null promise.
     */
    StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** "Nothing known": one instance, so callers may compare with it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
