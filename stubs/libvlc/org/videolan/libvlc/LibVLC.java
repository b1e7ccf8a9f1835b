/*
 * Stand-in for LibVLC (org.videolan.libvlc), a native video player that can't run on the JVM.
 * It decodes nothing; MediaPlayer says what it does.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    /**
     * The options are ignored in this stub, unlike LibVLC, which hands them to its native
     * instance.
     */
    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
    }
}
