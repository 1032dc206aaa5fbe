/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, never in a registry):
 * the player. It plays nothing; it keeps the state of one video and reports it like the real one.
 * - loadVideo(id) / loadPlaylist(id): onLoading, then onLoaded(id), onVideoStarted, onPlaying
 *   (a playlist plays as one item named by the playlist id); an empty or null id gives
 *   onError(NOT_PLAYABLE / EMPTY_PLAYLIST) instead.
 * - every video lasts VIDEO_DURATION_MILLIS; the position runs with SystemClock.uptimeMillis while
 *   playing; at the end: onStopped, then onVideoEnded.
 * - play / pause / seekToMillis change the state at once and report onPlaying / onPaused / onSeekTo.
 * Listener calls arrive on the main looper; after release() nothing more is reported.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

class StandInYouTubePlayer implements YouTubePlayer {

    static final int VIDEO_DURATION_MILLIS = 180_000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable endOfVideo = this::videoEnded;
    private PlaybackEventListener playbackListener;
    private PlayerStateChangeListener stateListener;
    private boolean loaded;
    private boolean playing;
    private boolean released;
    private int position;
    private long startedAt;

    @Override
    public void loadVideo(String videoId) {
        load(videoId, ErrorReason.NOT_PLAYABLE);
    }

    @Override
    public void loadPlaylist(String playlistId) {
        load(playlistId, ErrorReason.EMPTY_PLAYLIST);
    }

    private void load(final String id, final ErrorReason emptyReason) {
        mainHandler.removeCallbacks(endOfVideo);
        loaded = false;
        playing = false;
        position = 0;
        report(() -> {
            if (stateListener != null) {
                stateListener.onLoading();
            }
        });
        if (TextUtils.isEmpty(id)) {
            report(() -> {
                if (stateListener != null) {
                    stateListener.onError(emptyReason);
                }
            });
            return;
        }
        loaded = true;
        startClock();
        report(() -> {
            if (stateListener != null) {
                stateListener.onLoaded(id);
                stateListener.onVideoStarted();
            }
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        });
    }

    private void startClock() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        mainHandler.removeCallbacks(endOfVideo);
        mainHandler.postDelayed(endOfVideo, VIDEO_DURATION_MILLIS - position);
    }

    private void videoEnded() {
        position = VIDEO_DURATION_MILLIS;
        playing = false;
        report(() -> {
            if (playbackListener != null) {
                playbackListener.onStopped();
            }
            if (stateListener != null) {
                stateListener.onVideoEnded();
            }
        });
    }

    /** Posts a listener call unless the player has been released by then. */
    private void report(final Runnable call) {
        mainHandler.post(() -> {
            if (!released) {
                call.run();
            }
        });
    }

    @Override
    public void play() {
        if (loaded && !playing && !released) {
            if (position >= VIDEO_DURATION_MILLIS) {
                position = 0;
            }
            startClock();
            report(() -> {
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
            });
        }
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentTimeMillis();
            playing = false;
            mainHandler.removeCallbacks(endOfVideo);
            report(() -> {
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            });
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekToMillis(int milliSeconds) {
        if (!loaded) {
            return;
        }
        final int target = Math.max(0, Math.min(milliSeconds, VIDEO_DURATION_MILLIS));
        position = target;
        if (playing) {
            startClock();
        }
        report(() -> {
            if (playbackListener != null) {
                playbackListener.onSeekTo(target);
            }
        });
    }

    @Override
    public int getCurrentTimeMillis() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        return (int) Math.min(now, VIDEO_DURATION_MILLIS);
    }

    @Override
    public int getDurationMillis() {
        return loaded ? VIDEO_DURATION_MILLIS : 0;
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }
}
