/*
 * An immutable snapshot of a stream server's status figures and the song on air. A single shared
 * instance stands for "no info", so callers can test for it by identity instead of by its fields.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * What a live stream's server reports on its status page: status (non-zero = on air), the
 * listener counts, the bitrate in kbit/s and the title of the song on air.
 */
public class StreamInfo {
    /**
     * All counts are zero, the status is 0 (off air) and the title is "". Because it is built
     * once, comparing against empty() with == works.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in this package builds instances; every field is final and is
     * set once here.
     */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no info" instance; the screens compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song on air, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
