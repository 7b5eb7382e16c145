// Stand-in for libVLC's media player, for the tests/start under Robolectric (the native renderer
// cannot load on the JVM). It decodes and fetches nothing: it keeps state and reports events
// to its listener synchronously on the calling thread (play -> Playing, or EncounteredError
// without media; pause -> Paused; stop -> Stopped). It reports the audio tracks that its caller
// set with setAudioTracks, and none until then.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;

public class MediaPlayer {

    public static class Event extends VLCEvent {
        /**
         * Codes differ from libVLC's own values; compare by these names, not literals.
         */
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int TimeChanged = 7;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(MediaPlayer.Event event);
    }

    public static class TrackDescription {
        public int id;
        public String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Vout vout = new Vout();
    private Media media;
    private EventListener listener;
    private boolean playing;
    private TrackDescription[] audioTracks = new TrackDescription[0];
    private int audioTrack = -1;
    private String aspectRatio;

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public EventListener getEventListener() {
        return listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * Events fire synchronously inside this call; libVLC's player reports them asynchronously
     * later.
     */
    public void play() {
        if (media == null) {
            playing = false;
            report(Event.EncounteredError);
            return;
        }
        playing = true;
        report(Event.Playing);
    }

    public void pause() {
        if (playing) {
            playing = false;
            report(Event.Paused);
        }
    }

    public void stop() {
        if (playing) {
            playing = false;
            report(Event.Stopped);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        stop();
        listener = null;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public TrackDescription[] getAudioTracks() {
        if (media == null) {
            return new TrackDescription[0];
        }
        return audioTracks;
    }

    public void setAudioTracks(TrackDescription... tracks) {
        audioTracks = tracks;
    }

    /**
     * Any index is taken and true returned; libVLC's call can return false.
     */
    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
    }

    private void report(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    // The video output of this player: nothing is drawn, so it only takes the views and callbacks.
    private static class Vout implements IVLCVout {
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        public void setVideoView(TextureView videoTextureView) {
        }

        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        public void attachViews() {
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        }

        public void detachViews() {
        }

        public void setWindowSize(int width, int height) {
        }

        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }
    }
}
