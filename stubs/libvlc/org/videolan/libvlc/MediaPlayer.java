/*
 * Stand-in for LibVLC's MediaPlayer. It decodes nothing: play() opens the media's URL off the main
 * thread as a player would and posts Playing to the main thread when the stream answers, or
 * EncounteredError when it doesn't. The time runs while playing; the length is what an on-demand
 * stream states in its X-Media-Length header (milliseconds), 0 for live.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 1;
        public static final int EndReached = 2;
        public static final int EncounteredError = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean playing = false;
    private long position = 0;
    private long startedAt = 0;
    private long length = 0;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        stop();
        this.media = media;
        length = 0;
    }

    public synchronized void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.elapsedRealtime();
        final Media opened = media;
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(opened);
            }
        }).start();
    }

    private void open(Media opened) {
        int type;
        long stated = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(opened.uri.toString()).openConnection();
            type = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? Event.Playing : Event.EncounteredError;
            String header = connection.getHeaderField("X-Media-Length");
            if (header != null) {
                stated = Long.parseLong(header);
            }
            connection.getInputStream().close();
            connection.disconnect();
        } catch (Exception e) {
            type = Event.EncounteredError;
        }
        synchronized (this) {
            if (opened != media || !playing) {
                return;
            }
            length = stated;
            if (type == Event.EncounteredError) {
                playing = false;
                position = 0;
            }
        }
        final Event event = new Event(type);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }

    public synchronized void pause() {
        position = getTime();
        playing = false;
    }

    public synchronized void stop() {
        playing = false;
        position = 0;
    }

    public synchronized void release() {
        stop();
        listener = null;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * The volume is ignored in this stub, unlike LibVLC's MediaPlayer, which sets the audio output
     * volume.
     */
    public void setVolume(int volume) {
    }

    public synchronized long getTime() {
        long time = position;
        if (playing) {
            time += SystemClock.elapsedRealtime() - startedAt;
        }
        if (length > 0 && time > length) {
            time = length;
        }
        return time;
    }

    /**
     * Seeking only resets this stub's clock and fetches nothing, unlike LibVLC, which seeks in the
     * stream. No range check is made here, so a time past a known length is clamped only when
     * getTime reads it.
     */
    public synchronized void setTime(long time) {
        position = time;
        startedAt = SystemClock.elapsedRealtime();
    }

    public synchronized long getLength() {
        return length;
    }

    /**
     * With no decoder there is nothing to draw, so the video output takes its views and callbacks
     * and does nothing with them.
     */
    private static class VideoOutput implements IVLCVout {
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    }
}
