package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * A Shoutcast server's status, as its status page (7.html) gives it for a live stream.
 */
final class ShoutcastInfo {
    /**
     * Built once so empty() always returns the same object; an equal-valued instance made
     * elsewhere does not count as empty by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the server has a source on the air, else 0. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Private behind a getter, unlike the other fields; it is empty in EMPTY.
     */
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one value for "no status known"; the screens compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
