// Stand-in for libVLC's library instance, for the tests/start under Robolectric (the native
// renderer cannot load on the JVM). It loads nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    /**
     * Options are ignored here; real libVLC builds its native instance from them.
     */
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}
