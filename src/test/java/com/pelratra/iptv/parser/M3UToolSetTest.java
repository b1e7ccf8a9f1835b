/*
 * Checks that M3UToolSet.load turns a playlist file into M3UItems by writing a small playlist to a
 * temporary file, loading it by path and comparing each item's name, group and stream URL.
 */
package com.pelratra.iptv.parser;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class M3UToolSetTest {

    @Test
    public void readsNamesGroupsAndUrlsOfEachEntry() throws Exception {
        File file = File.createTempFile("playlist", ".m3u");
        file.deleteOnExit();
        // The playlist includes blank lines, a comma inside both the quoted group-title and the
        // display name, an entry without group-title, and an #EXTVLCOPT line between an #EXTINF
        // and its URL.
        Files.write(file.toPath(), ("#EXTM3U\n\n"
                + "#EXTINF:-1 tvg-name=\"A\" group-title=\"News, Local\",Channel, One\n"
                + "\n"
                + "http://host/1.ts\n"
                + "#EXTINF:-1 tvg-name=\"B\",Plain\n"
                + "#EXTVLCOPT:network-caching=1000\n"
                + "http://host/2.mp4\n").getBytes(StandardCharsets.UTF_8));

        ArrayList<M3UItem> items = M3UToolSet.load(file.getPath()).getItems();

        // Only two items are expected, so the blank lines and the #EXTVLCOPT line must not become
        // entries.
        assertEquals(2, items.size());
        // The expected name keeps its comma, so the name cannot be cut at every comma on the line.
        assertEquals("Channel, One", items.get(0).getChannelName());
        assertEquals("News, Local", items.get(0).getGroupTitle());
        assertEquals("http://host/1.ts", items.get(0).getStreamURL());
        assertEquals("Plain", items.get(1).getChannelName());
        assertNull(items.get(1).getGroupTitle());
        assertEquals("http://host/2.mp4", items.get(1).getStreamURL());
    }
}
