// Stand-in for libVLC's media item, for the tests/start under Robolectric (the native renderer
// cannot load on the JVM). It keeps its Uri and fetches nothing.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void release() {
    }
}
