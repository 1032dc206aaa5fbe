/*
 * Builds the player bar from view_mini_player and forwards each tap to the PlayerCallback,
 * dropping taps while none is set. Four inputs decide in updateControls which of play, pause, stop
 * and the loading indicator are visible: the playback state, the player type, the continuous flag
 * and a bound YouTube player. Each of their setters reruns updateControls. The seek controls are
 * set only by setSeekControlsVisibility, which setContinuousPlay does not call. Volume works both
 * ways: a drag writes the music stream volume, and while the view is attached a settings observer
 * pulls outside changes back into the bar.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.youtube.player.YouTubePlayer;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.bralevio.v2.rc.R;

/**
 * Player bar: station logo and name, what is played, transport controls and a volume bar. Taps go
 * to the PlayerCallback (the player screen); the screen pushes the playback state back through
 * setPlaybackState. A continuous (live) stream shows stop instead of pause and has no seek or skip
 * controls.
 */
public class MiniPlayerView extends FrameLayout {

    /**
     * Of these values, only VIDEOPLAYER changes anything in this view: it keeps pause rather than
     * stop for a playing item.
     */
    public enum PlayerType {
        LIVEPLAYER, VIDEOPLAYER, POSTPLAYER
    }

    /**
     * Each method matches one control or the logo and runs from that view's click listener on the
     * UI thread.
     */
    public interface PlayerCallback {
        void onPlayTapped();

        void onPauseTapped();

        void onStopTapped();

        void onForwardTapped();

        void onBackwardTapped();

        void onForwardTapped30();

        void onBackwardTapped30();

        void onPlayerImagePressed();
    }

    /**
     * May stay null; every listener checks it before calling.
     */
    private PlayerCallback playerCallback;
    /**
     * Null until setPlayerType is called; null counts as not VIDEOPLAYER in updateControls.
     */
    private PlayerType playerType;
    /**
     * INITIAL is neither LOADING nor PLAYING, so a fresh bar shows only the play button.
     */
    private PlaybackService.PlaybackState playbackState = PlaybackService.PlaybackState.INITIAL;
    /**
     * False by default, so the seek and skip controls start visible.
     */
    private boolean continuousPlay;
    /**
     * Non-null means video mode, which forces pause instead of stop even for a continuous item.
     */
    private YouTubePlayer youTubePlayer;

    private SimpleDraweeView logo;
    private TextView stationName;
    private TextView title;
    private TextView subtitle;
    private View controls;
    private View play;
    private View pause;
    private View stop;
    private View loading;
    private View forward;
    private View backward;
    private View forward30;
    private View backward30;
    private SeekBar volume;

    private AudioManager audioManager;
    /**
     * Non-null exactly while registered; volumeMonitoring uses it as its on/off flag.
     */
    private ContentObserver volumeObserver;

    public MiniPlayerView(Context context) {
        this(context, null);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiniPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_mini_player, this, true);

        logo = findViewById(R.id.mini_player_logo);
        stationName = findViewById(R.id.mini_player_station_name);
        title = findViewById(R.id.mini_player_title);
        subtitle = findViewById(R.id.mini_player_subtitle);
        controls = findViewById(R.id.mini_player_controls);
        play = findViewById(R.id.mini_player_play);
        pause = findViewById(R.id.mini_player_pause);
        stop = findViewById(R.id.mini_player_stop);
        loading = findViewById(R.id.mini_player_loading);
        forward = findViewById(R.id.mini_player_forward);
        backward = findViewById(R.id.mini_player_backward);
        forward30 = findViewById(R.id.mini_player_forward30);
        backward30 = findViewById(R.id.mini_player_backward30);
        volume = findViewById(R.id.mini_player_volume);

        play.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onPlayTapped(); });
        pause.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onPauseTapped(); });
        stop.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onStopTapped(); });
        forward.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onForwardTapped(); });
        backward.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onBackwardTapped(); });
        forward30.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onForwardTapped30(); });
        backward30.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onBackwardTapped30(); });
        logo.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onPlayerImagePressed(); });

        // The bar's range is the music stream's own index range, so progress maps one-to-one to a
        // volume step. Example: with a maximum of 15, position 7 sets index 7.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are written back. Progress set by the observer therefore never
                // loops into setStreamVolume, and flags 0 request no system volume UI.
                if (fromUser)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Applies the defaults at once: seek controls visible, play button shown.
        setSeekControlsVisibility();
        updateControls();
    }

    public PlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    /**
     * Each of these setters reruns updateControls, so the buttons follow the new value straight
     * away.
     */
    public void setPlayerType(PlayerType playerType) {
        this.playerType = playerType;
        updateControls();
    }

    public PlaybackService.PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackService.PlaybackState playbackState) {
        this.playbackState = playbackState;
        updateControls();
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    /**
     * Does not touch the seek controls; setSeekControlsVisibility must be called afterwards for
     * them to follow.
     */
    public void setContinuousPlay(boolean continuousPlay) {
        this.continuousPlay = continuousPlay;
        updateControls();
    }

    /**
     * Skip and +-30 s controls only make sense for on-demand items, not for a continuous stream.
     */
    public void setSeekControlsVisibility() {
        // Reads the current continuousPlay, so it reflects whatever setContinuousPlay stored last.
        int visibility = continuousPlay ? GONE : VISIBLE;
        forward.setVisibility(visibility);
        backward.setVisibility(visibility);
        forward30.setVisibility(visibility);
        backward30.setVisibility(visibility);
    }

    /**
     * A scheduled show that cannot be played yet (playable false) shows its details without
     * transport controls.
     */
    public void setupScheduledShow(boolean playable) {
        // Hides the whole controls group; updateControls keeps choosing buttons inside it while it
        // is hidden.
        controls.setVisibility(playable ? VISIBLE : GONE);
    }

    public void setPlayed(String title, String summary) {
        this.title.setText(title);
        subtitle.setText(summary);
        // A null or empty summary hides the subtitle line instead of leaving a blank row.
        subtitle.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }

    /**
     * A live song wins over its show; with neither, only the station name is shown.
     */
    public void setPlayed(ShowModel show, SongModel song, boolean isLive) {
        // A song is used only when live; a non-live song falls through to the show. Example: a
        // song with isLive false and no show shows the station name.
        if (song != null && isLive) {
            setPlayed(song.getTitle(), song.getArtist());
        } else if (show != null) {
            setPlayed(show.getName(), show.getSummary());
        } else {
            // Copies whatever the station name view holds, so setPlayerStationName should come
            // before this call.
            setPlayed(stationName.getText().toString(), null);
        }
    }

    public void setPlayerStationName(String name) {
        stationName.setText(name);
    }

    /**
     * @param url a Fresco URI: network, file or "res:///id" (ImageUtils.generateLocalPath)
     */
    public void setPlayerStationLogo(String url) {
        // An empty or null URL clears the image instead of trying to load an empty URI.
        if (TextUtils.isEmpty(url)) {
            logo.setImageURI((String) null);
        } else {
            logo.setImageURI(url);
        }
    }

    /**
     * Binds the controls to a YouTube player (video mode) or unbinds them (null). While bound,
     * the play/pause state starts from the player's own state.
     */
    public void joinToYouTube(YouTubePlayer player) {
        // Passing null keeps the last playbackState; only the video-mode rule in updateControls
        // changes.
        youTubePlayer = player;
        if (youTubePlayer != null) {
            // This reads the player's state once; later changes must arrive through
            // setPlaybackState.
            playbackState = youTubePlayer.isPlaying() ? PlaybackService.PlaybackState.PLAYING
                    : PlaybackService.PlaybackState.PAUSED;
        }
        updateControls();
    }

    /**
     * Keeps the volume bar in step with the media volume while on.
     */
    public void volumeMonitoring(boolean monitor) {
        // The null checks make repeated calls with the same value do nothing, so the observer is
        // never registered twice or unregistered when absent.
        if (monitor && volumeObserver == null) {
            // The main-looper handler makes onChange run on the UI thread, where the SeekBar may
            // be touched.
            volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            };
            // The whole system settings tree is watched, descendants included, so any change there
            // triggers a fresh read of the music volume.
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
            // Syncs at once because changes made while the observer was off were never seen.
            volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } else if (!monitor && volumeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment and is removed on detach, so a detached bar holds no
        // observer.
        volumeMonitoring(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        volumeMonitoring(false);
        super.onDetachedFromWindow();
    }

    /**
     * Example: a continuous live stream, PLAYING, no YouTube player, type LIVEPLAYER shows stop
     * only. The same item LOADING shows the loading indicator and stop. PAUSED, ERROR or INITIAL
     * shows play only.
     */
    private void updateControls() {
        boolean isLoading = playbackState == PlaybackService.PlaybackState.LOADING;
        boolean isPlaying = playbackState == PlaybackService.PlaybackState.PLAYING;
        // A live stream is stopped rather than paused; a video is always paused.
        boolean stopInsteadOfPause = continuousPlay && youTubePlayer == null && playerType != PlayerType.VIDEOPLAYER;

        loading.setVisibility(isLoading ? VISIBLE : GONE);
        // Every state other than LOADING and PLAYING falls here, so play is the fallback control.
        play.setVisibility(!isLoading && !isPlaying ? VISIBLE : GONE);
        pause.setVisibility(isPlaying && !stopInsteadOfPause ? VISIBLE : GONE);
        // Stop is also offered while loading, so the user can abandon a connection attempt.
        stop.setVisibility((isPlaying && stopInsteadOfPause) || isLoading ? VISIBLE : GONE);
    }
}
