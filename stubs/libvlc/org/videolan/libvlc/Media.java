/*
 * Stand-in for LibVLC's Media: the location of what a MediaPlayer plays.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    /**
     * The LibVLC argument is ignored in this stub, unlike LibVLC's Media, which creates its native
     * media with it.
     */
    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }
}
