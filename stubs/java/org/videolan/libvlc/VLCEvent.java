// Stand-in for libVLC's event base class, for the tests/start under Robolectric (the native
// renderer cannot load on the JVM). It only carries the event type.
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
