/*
 * Runs playback as a started service. PlaybackServiceHelper's intents carry an action name and
 * extras, onStartCommand dispatches them, and load picks either a preroll or the stream for the
 * single MediaPlayerWrapper. The wrapper reports each state through onStateChanged, which moves a
 * finished or failed preroll on to the stream and maps wrapper states onto the coarser
 * PlaybackState. On each real change it also registers or drops the noisy-audio receiver, updates
 * or removes the foreground notification and broadcasts the new state. The running instance and
 * the shouldReload flag are static, so other code can query the service and decide whether the
 * next load restores a stored position.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.MusicIntentReceiver;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.sollavo.v2.utils.ServerLogHelper;

import java.util.List;

/**
 * Plays the streams PlaybackServiceHelper sends it, an optional audio preroll first, through a
 * MediaPlayerWrapper. Every start command puts it in the foreground with the playback
 * notification, which it leaves once nothing plays. State changes go out as local broadcasts of
 * STATE_CHANGED_ACTION.
 */
public class PlaybackService extends Service implements PlayerWrapper.StateListener {

    public enum PlaybackState {
        INITIAL, LOADING, PLAYING, PAUSED, ERROR
    }

    public static final String STATE_CHANGED_ACTION = "com.sollavo.playback.STATE_CHANGED";
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";

    private static final String ACTION_PREFIX = "com.sollavo.core.player.action.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. getInstance and getPlaybackService both return it
     * and give null while the service is not running.
     */
    private static PlaybackService instance;
    /**
     * False keeps the position of the stream already loaded, or of a recorded show played before.
     */
    private static boolean shouldReload = true;

    private PlayerWrapper player;
    private Handler handler;
    /**
     * Changes only in onStateChanged, and only when the mapped state differs; onStartCommand reads
     * it to decide whether the service stops.
     */
    private PlaybackState playbackState = PlaybackState.INITIAL;
    /**
     * The show's stream, which openStream loads once any preroll has ended.
     */
    private String streamUrl;
    /**
     * True from loading a preroll until onStateChanged moves on to the stream.
     */
    private boolean playingPreroll;
    /**
     * Whether the last load came from PLAY rather than PREPARE; it decides whether a failed
     * preroll still starts the stream.
     */
    private boolean startOnLoad;
    /**
     * True for live playback: no stored position is restored, and the show is marked live in
     * PlaybackDataStore.
     */
    private boolean continuous;
    private String source;
    /**
     * Tracks whether startForeground is in effect, so a state change updates the notification only
     * while it is shown.
     */
    private boolean foreground;
    private MusicIntentReceiver noisyReceiver;

    private final Runnable sleepTimer = () -> {
        Logger.logD("PlaybackService: sleep timer ran out");
        // Stopping through PlaybackServiceHelper makes the timer's end follow the same STOP path
        // as a user's stop, position save included.
        PlaybackServiceHelper.stop(this);
    };

    public static PlaybackService getInstance() {
        return instance;
    }

    public static PlaybackService getPlaybackService() {
        return instance;
    }

    public static void setShouldReload(boolean reload) {
        shouldReload = reload;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Main-looper handler for the sleep timer. The wrapper is also created here on the main
        // thread, so its callbacks arrive there too.
        handler = new Handler(Looper.getMainLooper());
        player = new MediaPlayerWrapper(this);
        player.setStateListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            // From Android O on, a notification needs its channel to exist first; creating an
            // existing channel id again has no effect.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService for every action, so each start goes foreground.
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
        String action = intent.getAction();
        Logger.logD("PlaybackService: " + action);
        // PLAY and PREPARE share load and differ only in whether playback starts once loaded.
        if (TextUtils.equals(action, ACTION_PREFIX + "PLAY") || TextUtils.equals(action, ACTION_PREFIX + "PREPARE")) {
            load(intent.getStringExtra("STREAM_URL_KEY"), intent.getStringExtra("PREROLL_URL_KEY"),
                    intent.getBooleanExtra("NOTIFICATION_CONTINUOUS_KEY", false), intent.getStringExtra("SOURCE_KEY"),
                    TextUtils.equals(action, ACTION_PREFIX + "PLAY"));
        } else if (TextUtils.equals(action, ACTION_PREFIX + "PAUSE")) {
            player.pause();
            // Saved after pausing so the stored position is the one the player stopped at.
            saveLatestPlayedStation();
        } else if (TextUtils.equals(action, ACTION_PREFIX + "RESUME")) {
            player.start();
        } else if (TextUtils.equals(action, ACTION_PREFIX + "STOP")) {
            // Saved before forcedStop, which resets the player and would leave position and
            // duration at 0, making the save skip.
            saveLatestPlayedStation();
            handler.removeCallbacks(sleepTimer);
            playingPreroll = false;
            player.forcedStop();
            PlaybackDataStore.getInstance().setPlayedShowLive(false);
        } else if (TextUtils.equals(action, ACTION_PREFIX + "NEXT")) {
            skip(1);
        } else if (TextUtils.equals(action, ACTION_PREFIX + "PREVIOUS")) {
            skip(-1);
        } else if (TextUtils.equals(action, ACTION_PREFIX + "SLEEPTIMER_START")) {
            handler.removeCallbacks(sleepTimer);
            // Any earlier timer is replaced. The delay is in milliseconds, and a missing extra
            // runs the stop on the next main-loop pass.
            handler.postDelayed(sleepTimer, intent.getLongExtra("sleepTimerTime", 0));
        } else if (TextUtils.equals(action, ACTION_PREFIX + "SLEEPTIMER_STOP")) {
            handler.removeCallbacks(sleepTimer);
        }
        // Nothing loaded: leave the foreground and stop, unless a station switch's PLAY follows.
        if (playbackState == PlaybackState.INITIAL && !intent.getBooleanExtra("isStationSwitch", false)) {
            foreground = false;
            stopForeground(true);
            stopSelf(startId);
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Loads the preroll, when given, else the stream. Without a reload the stream already loaded
     * and paused goes on from where it is.
     */
    private void load(String url, String prerollUrl, boolean isContinuous, String source, boolean start) {
        continuous = isContinuous;
        this.source = source;
        startOnLoad = start;
        // The live flag is published before the resume check, so it is current even when the
        // stream only resumes.
        PlaybackDataStore.getInstance().setPlayedShowLive(isContinuous);
        // Resume shortcut: with reload off, no preroll running, the player paused and the same URL
        // asked for, the loaded stream is kept. For example, pausing a recording and sending PLAY
        // for it again continues from the paused point, while PREPARE on this path changes
        // nothing.
        if (!shouldReload && !playingPreroll && playbackState == PlaybackState.PAUSED
                && TextUtils.equals(url, streamUrl)) {
            if (start) {
                player.start();
            }
            return;
        }
        // Stored before any preroll so openStream finds it when the preroll ends.
        streamUrl = url;
        if (TextUtils.isEmpty(prerollUrl)) {
            openStream(start);
        } else {
            playingPreroll = true;
            player.setDataSource(prerollUrl);
            // The preroll follows the same start flag as the stream; onStateChanged moves on to
            // the stream afterwards.
            player.prepareAsync(start);
        }
    }

    private void openStream(boolean start) {
        playingPreroll = false;
        player.setDataSource(streamUrl);
        // A position is restored only with reload off and for non-live streams. It is set before
        // prepareAsync so the wrapper keeps it pending and seeks once prepared.
        if (!shouldReload && !continuous) {
            player.setPosition(PreferenceSettings.getInstance().getShowPosition(streamUrl));
        }
        player.prepareAsync(start);
    }

    /**
     * Plays the post after (step 1) or before (step -1) the played show in the full player's
     * list.
     */
    private void skip(int step) {
        List<PostModel> posts = FullPlayerUtils.getInstance().getPosts();
        ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
        ShowModel next = null;
        // Finds the played show among the posts' shows by stream URL, passing over posts without a
        // show.
        for (int i = 0; posts != null && played != null && i < posts.size(); i++) {
            ShowModel show = posts.get(i).getShow();
            if (show != null && TextUtils.equals(show.getStreamUrl(), played.getStreamUrl())) {
                // A step outside the list, such as NEXT on the last post, leaves next null.
                if (i + step >= 0 && i + step < posts.size()) {
                    next = posts.get(i + step).getShow();
                }
                // A premium show needs the subscription that the full player asks for on a tap.
                if (next != null && next.isPremium()) {
                    next = null;
                }
                break;
            }
        }
        if (next == null) {
            // Nothing to skip to: the PLAY that PlaybackServiceHelper recorded must not block resume().
            PlaybackServiceHelper.setLastAction(null);
            return;
        }
        // Published before loading so the notification and listeners name the new show.
        PlaybackDataStore.getInstance().setPlayedShow(next);
        // Logging failures are printed and ignored so they cannot stop the skip.
        try {
            ServerLogHelper.getInstance(this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_PLAY,
                    next.getStreamUrl(), next.getName(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loaded as a non-live show that starts at once, keeping the source of the previous load.
        load(next.getStreamUrl(), next.getPrerollUrl(), false, source, true);
    }

    @Override
    public void onStateChanged(PlayerWrapper wrapper, PlayerWrapper.State state, String reason) {
        // The end or failure of the preroll moves on to the stream.
        if (playingPreroll && (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR)) {
            // A completed preroll always starts the stream, while a failed one starts it only if
            // the load asked to start. Returning here skips the mapping, so the preroll's end is
            // never broadcast as a stop or error.
            openStream(state == PlayerWrapper.State.PLAYBACK_COMPLETE || startOnLoad);
            return;
        }
        if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
            // The recorded last action is cleared once playback ends or fails, as in skip.
            PlaybackServiceHelper.setLastAction(null);
        }
        PlaybackState newState = toPlaybackState(state);
        // An unchanged mapped state sends no notification update or broadcast, so PREPARING after
        // INITIALIZED, both LOADING, passes silently.
        if (newState == playbackState) {
            return;
        }
        playbackState = newState;
        // The receiver for ACTION_AUDIO_BECOMING_NOISY is registered only while PLAYING and
        // dropped in any other state; the null checks keep it to one registration.
        if (newState == PlaybackState.PLAYING && noisyReceiver == null) {
            noisyReceiver = new MusicIntentReceiver();
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else if (newState != PlaybackState.PLAYING && noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        if (newState == PlaybackState.INITIAL || newState == PlaybackState.ERROR) {
            // Ended, stopped or failed: the ongoing notification goes with the foreground.
            foreground = false;
            stopForeground(true);
        } else if (foreground) {
            // LOADING and PAUSED keep the service in the foreground and refresh the notification's
            // icon and title.
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        }
        Intent stateIntent = new Intent(STATE_CHANGED_ACTION);
        stateIntent.putExtra(PLAYBACK_STATE_KEY, newState);
        // Tells listeners whether the state belongs to a preroll.
        stateIntent.putExtra(IS_PREROLL_KEY, playingPreroll);
        LocalBroadcastManager.getInstance(this).sendBroadcast(stateIntent);
    }

    private static PlaybackState toPlaybackState(PlayerWrapper.State state) {
        switch (state) {
            case INITIALIZED:
            case PREPARING:
            case REDIRECT:
                return PlaybackState.LOADING;
            // A prepared but unstarted player counts as PAUSED, for example after PREPARE.
            case PREPARED:
            case PAUSED:
                return PlaybackState.PAUSED;
            case STARTED:
                return PlaybackState.PLAYING;
            case ERROR:
                return PlaybackState.ERROR;
            // IDLE, STOPPED and PLAYBACK_COMPLETE land here, so the end of a stream reads as
            // INITIAL.
            default:
                return PlaybackState.INITIAL;
        }
    }

    private Notification buildNotification() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // Rebuilt on each state change. setOnlyAlertOnce keeps those updates silent, and the title
        // falls back to the app name when no show is set.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(show != null ? show.getName() : getString(R.string.app_name))
                .setContentText(SollavoDataStore.getInstance().getCurrentStationName())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPosition() {
        // Returns 0 while the player is not prepared.
        return player.getPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPaused() {
        // Also true for PREPARED, since both map to PAUSED.
        return playbackState == PlaybackState.PAUSED;
    }

    public boolean isPlayingPreroll() {
        return playingPreroll;
    }

    /**
     * Swaps the stream without a stop/start cycle: the player keeps playing or stays paused.
     */
    public void changePlayedParams(String streamUrl, String prerollUrl, boolean isContinuous) {
        continuous = isContinuous;
        this.streamUrl = streamUrl;
        PlaybackDataStore.getInstance().setPlayedShowLive(isContinuous);
        // With a preroll, the player loads it first and onStateChanged later moves on to the new
        // streamUrl; startOnLoad and source keep their values from the last load.
        playingPreroll = !TextUtils.isEmpty(prerollUrl);
        player.changePlayedUrl(playingPreroll ? prerollUrl : streamUrl);
    }

    public void setPlayerSpeed(float speed, float pitch) {
        player.setPlayingSpeed(speed, pitch);
    }

    /**
     * ConnectionListener's news: a stream that played through a lost connection is loaded again
     * when the connection is back.
     */
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            player.connectionBack();
        } else {
            // A lost connection only flags the player; the reload happens in connectionBack.
            player.bufferingOnLooseConnection();
        }
    }

    /**
     * Moves the position back by the given seconds; a negative value moves forward.
     */
    public void rewindsPlayback(float seconds) {
        // The new position the wrapper returns is not used.
        player.rewinds(seconds);
    }

    /**
     * Keeps the played show with its position as the last played one (read back by on-demand
     * apps and for resuming a recorded show).
     */
    public void saveLatestPlayedStation() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // Only media with a known duration is saved, so live streams never are. Nothing is saved
        // during a preroll, whose position would belong to the preroll.
        if (show != null && !playingPreroll && player.getDuration() > 0) {
            show.setPlayedPosition(player.getPosition());
            PreferenceSettings.getInstance().setLastPlayedShow(show);
            // Stores the position with the duration under the stream URL; openStream reads it back
            // when reload is off.
            PreferenceSettings.getInstance().saveShowPosition(streamUrl, player.getPosition(), player.getDuration());
        }
    }

    @Override
    public void onDestroy() {
        // Removed so the timer cannot fire against a destroyed service.
        handler.removeCallbacks(sleepTimer);
        // A receiver still registered here would leak with the service.
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        instance = null;
        foreground = false;
        // Released last, since the MediaPlayer cannot be used afterwards.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
