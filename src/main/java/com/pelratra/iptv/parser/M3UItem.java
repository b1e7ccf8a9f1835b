/*
 * An immutable entry with three final fields set once by the constructor.
 */
package com.pelratra.iptv.parser;

/**
 * One entry of a playlist: its #EXTINF line's name and group-title (null when absent), and its URL.
 */
public class M3UItem {
    private final String channelName;
    private final String groupTitle;
    private final String streamURL;

    /**
     * The constructor is package-private, so only the parser package, here M3UToolSet.parseItem,
     * creates entries.
     */
    M3UItem(String channelName, String groupTitle, String streamURL) {
        this.channelName = channelName;
        this.groupTitle = groupTitle;
        this.streamURL = streamURL;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
