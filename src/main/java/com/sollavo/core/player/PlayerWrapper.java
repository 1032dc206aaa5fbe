/*
 * Base class for media player wrappers: subclasses implement the playback operations, while this
 * class keeps the current State, reports changes to a single listener and provides a lazily
 * fetched AudioManager. Subclasses move between states through setState, which logs every call but
 * notifies the listener only when the state actually changes.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.sollavo.core.utils.Logger;

public abstract class PlayerWrapper {
    public enum State {
        IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PLAYBACK_COMPLETE, PAUSED, REDIRECT
    }

    protected final Context _context;
    /**
     * Fetched from the system on first use by getAudioManager and cached afterwards.
     */
    private AudioManager _audioManager;
    /**
     * Only one listener is held; setStateListener replaces it, and null stops notifications.
     */
    private StateListener _stateListener;
    protected boolean internetGone = false;
    protected State _currentState = State.IDLE;

    public PlayerWrapper(final Context context) {
        _context = context;
    }

    protected AudioManager getAudioManager() {
        if (_audioManager == null) {
            _audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        }

        return _audioManager;
    }

    public abstract void setDataSource(final String dataSource);
    public abstract void prepareAsync();
    public abstract void prepareAsync(boolean needStart);
    public abstract void start();
    public abstract void stop();
    public abstract void reset();
    public abstract boolean isPlaying();
    public abstract void release();
    public abstract void seekTo(final int time);

    public abstract void setPosition(int time);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract String getDataSource();

    public abstract boolean isSeekEnabled();

    public abstract int rewinds(float value);

    public abstract float getVolume();

    public abstract void setVolume(float volume, boolean mute);

    /**
     * Maximum volume index of the music stream, read through the cached AudioManager.
     */
    protected int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public abstract int getBufferedPosition();

    public abstract void changePlayedUrl(final String mediaSource);

    public abstract void setPlayingSpeed(float speed, float pitch);

    public abstract void forcedStop();

    public abstract void pause();

    public State getState() {
        return _currentState;
    }

    protected void setState(State newState) {
        setState(newState, null);
    }

    public void setStateListener(final StateListener stateListener) {
        _stateListener = stateListener;
    }

    public abstract void bufferingOnLooseConnection();

    public abstract void connectionBack();

    public abstract void setInternetLost(boolean internetLost);

    /**
     * Setting the same state again only logs, and the source tag is then dropped. The field is
     * updated before the listener runs, so getState inside the callback already returns the new
     * state.
     */
    protected void setState(State newState, String source) {
        Logger.logD("Player [" + _currentState + "] --> [" + newState + "]");

        if (_currentState != newState) {
            _currentState = newState;

            if (_currentState == State.STOPPED || _currentState == State.IDLE || _currentState == State.PAUSED){
                Log.d("PlayerWrapper", "state changed to " + newState);
            }

            if (_stateListener != null) {
                _stateListener.onStateChanged(this, newState, source);
            }
        }
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper player, State state, String source);
    }
}
