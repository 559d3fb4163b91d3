package com.obletra.elavemmusica;

/**
 * A stream's status as its server reports it in the Shoutcast-style /7.html line
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE.
 */
class AudioResult {

    private static final AudioResult EMPTY = new AudioResult();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamName = "";

    /** The result of a failed lookup, the same instance each time. */
    static AudioResult empty() {
        return EMPTY;
    }

    /** Reads a /7.html page, or returns null if it is not one. */
    static AudioResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        AudioResult result = new AudioResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamName = fields[6].trim();
        return result;
    }

    /** The title the stream is playing; never null. */
    String getStreamName() {
        return streamName;
    }
}
