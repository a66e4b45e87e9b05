package com.elvania.jostenan;

/**
 * What a live stream's server tells about it on its status page: whether it is on the air, its
 * listeners, its bitrate and the title of the song that plays.
 */
class StreamMetadata {
    /**
     * All counts of EMPTY are zero and its title is "", so EMPTY reads as off the air.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Zero when the stream is off the air, else on the air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    private final String title;

    StreamMetadata(String title) {
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /** The shared instance that stands for no metadata; the screens compare it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song that plays, "" when none. */
    String getTitle() {
        return title;
    }
}
