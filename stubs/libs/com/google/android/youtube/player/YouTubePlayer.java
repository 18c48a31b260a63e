// Stand-in for the YouTube Android Player API's YouTubePlayer: nothing is drawn or streamed. A
// loaded video "plays" for PLAY_MILLIS on the main looper and reports to the listeners.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

/**
 * A class here, where the YouTube API declares YouTubePlayer as an interface.
 */
public class YouTubePlayer {

    /** How long a video "plays" before it reports its end. */
    public static final long PLAY_MILLIS = 5000;

    public enum ErrorReason {
        NOT_PLAYABLE
    }

    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener stateListener;
    private OnFullscreenListener fullscreenListener;
    private boolean fullscreen = false;
    private boolean playing = false;
    private String videoId;

    YouTubePlayer() {
    }

    /** Loads the video and plays it; the listener hears of it from the main looper. */
    public void loadVideo(final String id) {
        handler.removeCallbacksAndMessages(null);
        videoId = id;
        playing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                PlayerStateChangeListener l = stateListener;
                if (l != null) {
                    l.onLoading();
                }
                if (id == null || id.isEmpty()) {
                    if (l != null) {
                        l.onError(ErrorReason.NOT_PLAYABLE);
                    }
                    return;
                }
                playing = true;
                if (l != null) {
                    l.onLoaded(id);
                    l.onVideoStarted();
                }
                // Every video ends PLAY_MILLIS after it starts, whatever its length, and
                // onAdStarted is never called, unlike the YouTube player.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playing = false;
                        if (stateListener != null) {
                            stateListener.onVideoEnded();
                        }
                    }
                }, PLAY_MILLIS);
            }
        });
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        fullscreenListener = listener;
    }

    public void setFullscreen(boolean fullscreen) {
        if (this.fullscreen != fullscreen) {
            this.fullscreen = fullscreen;
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }
    }

    public void setShowFullscreenButton(boolean show) {
        // no button is drawn
    }

    /** Stops the playing and its reports. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
    }
}
