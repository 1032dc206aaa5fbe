/*
 * Drives one android.media.MediaPlayer through the PlayerWrapper state machine. Each call checks
 * the inherited _currentState before touching the player, and each step reports its new state
 * through setState. Calls that arrive before preparation ends are remembered rather than failing,
 * as a pending seek position and a start-when-prepared flag, and onPrepared applies them.
 * setDataSource clears that pending work, so a new source never inherits a start or seek meant for
 * the old one. Speed and pitch live in fields and are applied each time playback starts.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import com.sollavo.core.utils.Logger;

import java.util.EnumSet;

/**
 * PlayerWrapper over android.media.MediaPlayer. Preparation is asynchronous; the MediaPlayer
 * callbacks arrive on the looper of the thread that created the wrapper and drive the state
 * machine of PlayerWrapper.
 */
public class MediaPlayerWrapper extends PlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * States in which the MediaPlayer knows its position and duration and may seek.
     */
    private static final EnumSet<State> PREPARED_STATES =
            EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE);

    /**
     * One MediaPlayer serves every source; it is reset between sources, not recreated.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private String dataSource;
    /**
     * Set by prepareAsync(true), by start, or by changePlayedUrl while PREPARING, and cleared by
     * pause; onPrepared reads it to choose between STARTED and PREPARED.
     */
    private boolean startWhenPrepared;
    /**
     * Holds a seek asked for before preparation; 0 means none, since playback begins at 0 anyway.
     */
    private int pendingPosition;
    /**
     * Last percentage from onBufferingUpdate, used by getBufferedPosition.
     */
    private int bufferedPercent;
    private float speed = 1f;
    private float pitch = 1f;
    private float volume = 1f;

    public MediaPlayerWrapper(Context context) {
        super(context);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * Resets the MediaPlayer when needed; a source that cannot be set moves to ERROR.
     */
    @Override
    public void setDataSource(String dataSource) {
        // MediaPlayer accepts setDataSource only in its Idle state, so any other state is reset
        // first.
        if (_currentState != State.IDLE) {
            mediaPlayer.reset();
        }
        this.dataSource = dataSource;
        // Drops the previous source's pending start, seek and buffering so the new source starts
        // fresh.
        startWhenPrepared = false;
        pendingPosition = 0;
        bufferedPercent = 0;
        try {
            mediaPlayer.setDataSource(dataSource);
            setState(State.INITIALIZED);
        } catch (Exception e) {
            Logger.logE("MediaPlayerWrapper: cannot set data source " + dataSource, e);
            setState(State.ERROR, e.getMessage());
        }
    }

    @Override
    public void prepareAsync() {
        prepareAsync(false);
    }

    @Override
    public void prepareAsync(boolean needStart) {
        // MediaPlayer can be prepared only from Initialized or Stopped. In any other state the
        // call is ignored and needStart is not recorded.
        if (_currentState == State.INITIALIZED || _currentState == State.STOPPED) {
            startWhenPrepared = needStart;
            setState(State.PREPARING);
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks before starting so playback opens at the remembered position rather than at 0.
        if (pendingPosition > 0) {
            mediaPlayer.seekTo(pendingPosition);
            pendingPosition = 0;
        }
        if (startWhenPrepared) {
            // With a start pending, the state goes straight to STARTED, so listeners never see
            // PREPARED for this preparation.
            play();
        } else {
            setState(State.PREPARED);
        }
    }

    private void play() {
        mediaPlayer.start();
        // Params are set only when they differ from normal, and only after start, since setting a
        // non-zero speed itself starts playback.
        if (speed != 1f || pitch != 1f) {
            applyPlaybackParams();
        }
        setState(State.STARTED);
    }

    /**
     * While preparing, the start is only remembered; a stopped player is prepared again.
     */
    @Override
    public void start() {
        if (PREPARED_STATES.contains(_currentState)) {
            play();
        } else if (_currentState == State.PREPARING) {
            startWhenPrepared = true;
        } else if (_currentState == State.STOPPED) {
            // A stopped MediaPlayer must be prepared again before it can play, so this prepares
            // and starts in one step. IDLE, INITIALIZED and ERROR are left as they are.
            prepareAsync(true);
        }
    }

    @Override
    public void stop() {
        if (PREPARED_STATES.contains(_currentState)) {
            // From a prepared state the player goes to STOPPED, from which start can prepare it
            // again; any other state is reset to IDLE instead.
            mediaPlayer.stop();
            setState(State.STOPPED);
        } else {
            forcedStop();
        }
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
        setState(State.IDLE);
    }

    @Override
    public boolean isPlaying() {
        // Requires both the wrapper's state and MediaPlayer's own flag to say playing.
        return _currentState == State.STARTED && mediaPlayer.isPlaying();
    }

    @Override
    public void release() {
        // A released MediaPlayer cannot be prepared again, so this ends the wrapper's use.
        mediaPlayer.release();
        setState(State.IDLE);
    }

    @Override
    public void seekTo(int time) {
        if (PREPARED_STATES.contains(_currentState)) {
            // Outside prepared states the seek is dropped; setPosition keeps it for later instead.
            mediaPlayer.seekTo(time);
        }
    }

    /**
     * Before the player is prepared the position is applied once preparation ends.
     */
    @Override
    public void setPosition(int time) {
        if (PREPARED_STATES.contains(_currentState)) {
            seekTo(time);
        } else {
            pendingPosition = time;
        }
    }

    @Override
    public int getPosition() {
        // Returns 0 before preparation, since MediaPlayer has no position yet.
        return PREPARED_STATES.contains(_currentState) ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 0 when unknown, which includes live streams.
     */
    @Override
    public int getDuration() {
        // MediaPlayer reports -1 when the duration is unknown, and that is clamped to 0.
        return PREPARED_STATES.contains(_currentState) ? Math.max(mediaPlayer.getDuration(), 0) : 0;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public boolean isSeekEnabled() {
        // Only media with a known length can be seeked, so live streams report false.
        return getDuration() > 0;
    }

    /**
     * Moves back by value seconds (forward when negative), within the stream; returns the new
     * position in ms.
     */
    @Override
    public int rewinds(float value) {
        // Example: at 30000 ms, a value of 10 gives 20000 and a value of 40 gives -10000, clamped
        // to 0. With a duration of 60000, a value of -15 at 50000 gives 65000, clamped to 60000.
        int position = Math.max(getPosition() - (int) (value * 1000), 0);
        if (getDuration() > 0) {
            position = Math.min(position, getDuration());
        }
        // The computed position is returned even when seekTo drops it outside prepared states.
        seekTo(position);
        return position;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume, boolean mute) {
        // getVolume keeps reporting the chosen level while muted; muting sends 0 to both channels.
        this.volume = volume;
        float level = mute ? 0f : volume;
        mediaPlayer.setVolume(level, level);
    }

    @Override
    public int getBufferedPosition() {
        // The buffered share of the duration: 200000 ms at 25 percent gives 50000. It is 0 for
        // live streams, whose duration is 0.
        return getDuration() * bufferedPercent / 100;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    /**
     * Loads another URL, keeping whether the player plays.
     */
    @Override
    public void changePlayedUrl(String mediaSource) {
        // Read before setDataSource, which resets the state and clears startWhenPrepared; a
        // pending start counts as playing.
        boolean playing = _currentState == State.STARTED || (_currentState == State.PREPARING && startWhenPrepared);
        setDataSource(mediaSource);
        prepareAsync(playing);
    }

    /**
     * Kept for later loads; applied at once only while playing, since PlaybackParams with a
     * non-zero speed start a prepared player.
     */
    @Override
    public void setPlayingSpeed(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
        if (_currentState == State.STARTED) {
            applyPlaybackParams();
        }
    }

    private void applyPlaybackParams() {
        // PlaybackParams exist from API 23 on; older devices keep normal speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
            } catch (IllegalArgumentException e) {
                Logger.logE("MediaPlayerWrapper: speed " + speed + " / pitch " + pitch + " not supported", e);
            }
        }
    }

    @Override
    public void forcedStop() {
        // Resets from any state, including PREPARING, where MediaPlayer.stop is not allowed.
        mediaPlayer.reset();
        setState(State.IDLE);
    }

    @Override
    public void pause() {
        if (_currentState == State.STARTED) {
            mediaPlayer.pause();
            setState(State.PAUSED);
        } else if (_currentState == State.PREPARING) {
            // Cancels the pending start so onPrepared ends in PREPARED; in other states the call
            // is ignored.
            startWhenPrepared = false;
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        // Only marks the loss; connectionBack acts on it.
        internetGone = true;
    }

    /**
     * A stream that played while the connection was lost is loaded again.
     */
    @Override
    public void connectionBack() {
        if (internetGone && _currentState == State.STARTED) {
            // Reloads the same source through changePlayedUrl, which sees STARTED and so prepares
            // with a start.
            changePlayedUrl(dataSource);
        }
        // Cleared whether or not a reload happened, so one loss triggers at most one reload.
        internetGone = false;
    }

    @Override
    public void setInternetLost(boolean internetLost) {
        internetGone = internetLost;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // PLAYBACK_COMPLETE is one of the prepared states here, so start replays and seekTo still
        // works afterwards.
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logE("MediaPlayerWrapper: error " + what + "/" + extra + " for " + dataSource);
        setState(State.ERROR, "MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        // The wrapper stays in ERROR until a new source, reset or forcedStop.
        return true;
    }
}
