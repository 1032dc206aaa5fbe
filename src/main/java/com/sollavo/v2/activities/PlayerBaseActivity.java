/*
 * Links a screen to playback and to the station's data. onStart registers for current-show and
 * playing-songs notifications and for playback-state broadcasts, then delivers the service's
 * present state at once; onStop removes both registrations. Every state change or fetched model
 * ends in refreshCurrentPage, which prefers the played show over the current show and passes it,
 * with the last known song, to the subclass's refreshPage. The mini-player callbacks and the
 * public play methods store the show in PlaybackDataStore before handing it to
 * PlaybackServiceHelper, so later refreshes see the show that is playing.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.Menu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.RecentQueriesProvider;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

/**
 * Base of the screens that show playback: forwards playback state and the data store's show and
 * song notifications to the screen while it is started, and sends the mini player's taps to the
 * playback service.
 */
public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener,
        MiniPlayerView.PlayerCallback {

    private static final String TAG = "PlayerBaseActivity";
    /**
     * One step for the two 30-second mini-player buttons, applied with opposite signs in seekBy.
     */
    private static final int SEEK_STEP_SECONDS = 30;

    private MiniPlayerView miniPlayerView;
    /**
     * Last known song, taken from playing-songs notifications or updateAudioMonsterData, and null
     * until one arrives.
     */
    private SongModel currentSong;
    /**
     * Set after onStart registers, so onStop unregisters only what a matching onStart registered.
     */
    private boolean listening;

    /**
     * Set by a screen that has a preroll image to show; broadcast once the preroll started.
     */
    protected Intent preRollIntent;

    private final BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen's own preroll intent has the same action but no state.
            if (!intent.hasExtra(PlaybackService.PLAYBACK_STATE_KEY)) {
                return;
            }
            PlaybackService.PlaybackState state =
                    (PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            // The preroll intent goes out once, on the first PLAYING state flagged as preroll.
            // Clearing it means later PLAYING states do not send it again. Because that intent
            // carries the same action, it comes back to this receiver and is dropped by the check
            // above.
            if (state == PlaybackService.PlaybackState.PLAYING
                    && intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false) && preRollIntent != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(preRollIntent);
                preRollIntent = null;
            }
            // The preroll state also reaches the screen like any other state.
            deliverPlaybackState(state);
        }
    };

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState newPlaybackState);

    /**
     * @param isLive the played (or current) show is the live stream
     */
    protected abstract void refreshPage(ShowModel newShow, SongModel newSong, boolean isLive);

    /**
     * Drawable for the toolbar navigation icon; 0 keeps the default up arrow.
     */
    protected abstract int getNavigationResId();

    protected abstract boolean shouldInflateMenu();

    protected void notifiedModelFetched(String modelId, Object model) {
    }

    protected void notifiedModelFetchFailed(String modelId, Throwable error) {
    }

    @Override
    protected void retryMainModelRequest() {
    }

    protected String getPageSourceValue() {
        // Null when the intent has no "source" extra; it is passed on with play requests and the
        // splash intent.
        return getIntent().getStringExtra("source");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate, so the toolbar set up by setContentView
        // is already the action bar.
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (getNavigationResId() != 0) {
                getSupportActionBar().setHomeAsUpIndicator(getNavigationResId());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        // The listeners are registered first, so a notification caused by this request reaches
        // this screen.
        SollavoDataStore.getInstance().getPlayingSongs(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackStateReceiver,
                new IntentFilter(PlaybackService.STATE_CHANGED_ACTION));
        listening = true;
        // Broadcasts sent while the screen was stopped were missed, so the service's present state
        // is delivered at once on every start.
        deliverPlaybackState(PlaybackServiceHelper.getPlaybackState());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listening) {
            listening = false;
            // A single call removes this screen from both notifications registered in onStart.
            SollavoDataStore.getInstance().unregisterListener(this);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackStateReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes getPageSourceValue read the new intent's source.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Non-empty search queries are only saved to recent suggestions here.
            if (!TextUtils.isEmpty(query)) {
                new SearchRecentSuggestions(this, RecentQueriesProvider.AUTHORITY, RecentQueriesProvider.MODE)
                        .saveRecentQuery(query, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldInflateMenu()) {
            getMenuInflater().inflate(R.menu.player_base_menu, menu);
        }
        // Returns true even when nothing is inflated, so the menu stays enabled but empty.
        return true;
    }

    /**
     * The subclass hook runs first, then the mini player, then the page refresh.
     */
    private void deliverPlaybackState(PlaybackService.PlaybackState state) {
        onPlaybackStateChanged(state);
        updateMiniPlayerUI(state);
        refreshCurrentPage();
    }

    private void refreshCurrentPage() {
        // An on-demand show stored as played wins over the station's live show, so the page shows
        // it with isLive false. When both are null, refreshPage gets null and isLive false.
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = SollavoDataStore.getInstance().getCurrentShow();
        }
        refreshPage(show, currentSong, show != null && show.isLive());
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Only a playing-songs notification with the matching model updates the song. A
        // current-show notification needs nothing stored here, because refreshCurrentPage reads
        // the show from the data stores.
        if (SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(notificationName) && model instanceof PlayingSongsModel) {
            currentSong = ((PlayingSongsModel) model).getCurrentSong();
        }
        // The subclass hook runs before the refresh, so state it updates is seen by refreshPage.
        notifiedModelFetched(notificationName, model);
        refreshCurrentPage();
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    protected void updateMiniPlayerUI(PlaybackService.PlaybackState playbackState) {
        // With no mini player attached, the state reaches only the screen hooks.
        if (miniPlayerView != null) {
            miniPlayerView.setPlaybackState(playbackState);
        }
    }

    public MiniPlayerView getMiniPlayerView() {
        return miniPlayerView;
    }

    public void setMiniPlayerView(MiniPlayerView miniPlayerView) {
        this.miniPlayerView = miniPlayerView;
        if (miniPlayerView != null) {
            // The mini player's taps reach the callbacks below only after this registration.
            miniPlayerView.setPlayerCallback(this);
        }
    }

    private ShowModel getShowToPlay() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // Same preference as refreshCurrentPage: the played show first, then the current show.
        return show != null ? show : SollavoDataStore.getInstance().getCurrentShow();
    }

    //region mini player callbacks
    @Override
    public void onPlayTapped() {
        // Only a paused state resumes; any other state starts the show again through playShow.
        if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else {
            playShow();
        }
    }

    @Override
    public void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
    }

    @Override
    public void onStopTapped() {
        PlaybackServiceHelper.stop(this);
    }

    @Override
    public void onForwardTapped() {
        PlaybackServiceHelper.nextButtonPressed(this);
    }

    @Override
    public void onBackwardTapped() {
        PlaybackServiceHelper.previousButtonPressed(this);
    }

    @Override
    public void onForwardTapped30() {
        seekBy(SEEK_STEP_SECONDS);
    }

    @Override
    public void onBackwardTapped30() {
        seekBy(-SEEK_STEP_SECONDS);
    }

    @Override
    public void onPlayerImagePressed() {
    }
    //endregion

    private void seekBy(int seconds) {
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            // The step is negated: forward 30 calls rewindsPlayback(-30) and backward calls
            // rewindsPlayback(30). When the service is not running, nothing happens.
            service.rewindsPlayback(-seconds);
        }
    }

    public boolean isPlaying() {
        return PlaybackServiceHelper.isPlaying();
    }

    public boolean canHandleBarPress() {
        // Bar presses are handled only while a mini player is attached.
        return miniPlayerView != null;
    }

    public void closeExpandedPlayer() {
        finish();
    }

    /**
     * Plays the show the screen stored as played, after the given audio preroll.
     */
    public void playNow(PrerollModel preroll) {
        // Falls back to the station's current show when none was stored as played; with neither,
        // nothing plays and nothing is stored.
        ShowModel show = getShowToPlay();
        if (show == null) {
            return;
        }
        // Storing the show makes later page refreshes and mini-player taps use it.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        // preRollIntent is sent when the service reports the preroll playing.
        if (preroll != null) {
            PlaybackServiceHelper.play(this, show, preroll, getPageSourceValue());
        } else {
            PlaybackServiceHelper.play(this, show, getPageSourceValue());
        }
    }

    public void playShow() {
        playNow(null);
    }

    public void play(ShowModel show, boolean isFromDeepLink, PrerollModel preroll) {
        // A null show keeps the show already stored as played; isFromDeepLink is only logged.
        if (show != null) {
            PlaybackDataStore.getInstance().setPlayedShow(show);
        }
        Logger.logD(TAG + ": play show, from deep link: " + isFromDeepLink);
        playNow(preroll);
    }

    /**
     * @param autoPlay start the show at once; otherwise it is only prepared
     */
    public void playNextShow(ShowModel show, boolean autoPlay) {
        if (show == null) {
            // A null show is ignored and the stored played show is left unchanged.
            return;
        }
        PlaybackDataStore.getInstance().setPlayedShow(show);
        if (autoPlay) {
            PlaybackServiceHelper.play(this, show, getPageSourceValue());
        } else {
            // Prepares the show without starting it, so it can start later from the play button.
            PlaybackServiceHelper.prepare(this, show);
        }
    }

    public void openSCLink(String url) {
        // Empty or null URLs are ignored; the web screen opens with an empty title.
        if (!TextUtils.isEmpty(url)) {
            startActivity(WebActivity.getWebActivityIntent(this, url, "", false, false, false));
        }
    }

    public boolean isOnDemandOnly() {
        // False while the client features have not been loaded.
        return SollavoDataStore.getInstance().getClientFeatures() != null
                && SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
    }

    public ShowModel getLatestPlayedShow() {
        // Read from saved preferences, not from PlaybackDataStore, so it can differ from the show
        // now stored as played.
        return PreferenceSettings.getInstance().getLastPlayedShow();
    }

    protected void updateAudioMonsterData(ShowModel show, SongModel song, boolean isLive) {
        // A null song keeps the previous song; the show and isLive are not used here.
        if (song != null) {
            currentSong = song;
        }
    }

    public void removeFromFavorites(StationModel station) {
        PreferenceSettings.getInstance().removeStationFromFavorites(station);
    }
}
