/*
 * Stand-in for LibVLC's AndroidUtil.
 */
package org.videolan.libvlc.util;

import android.net.Uri;

public class AndroidUtil {
    /**
     * Unlike LibVLC, which throws IllegalArgumentException for a location with no scheme, this
     * stub parses any string.
     */
    public static Uri LocationToUri(String location) {
        return Uri.parse(location);
    }
}
