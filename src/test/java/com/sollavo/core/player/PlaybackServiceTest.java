package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackService.PlaybackState.ERROR;
import static com.sollavo.core.player.PlaybackService.PlaybackState.INITIAL;
import static com.sollavo.core.player.PlaybackService.PlaybackState.LOADING;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PAUSED;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollavo.BackendTest;
import com.sollavo.ServiceHost;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest extends BackendTest {
    /**
     * These URLs are never fetched; the shadow media player answers them from the MediaInfo
     * registered in setUp.
     */
    private static final String STREAM = "http://radio.test/live";
    private static final String PREROLL = "http://radio.test/preroll";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PlaybackService.PlaybackState> states = new ArrayList<>();
    private final ServiceHost services = new ServiceHost();

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay in ms: a one-hour stream ready after
        // 100 ms, and a 5 s preroll ready after 50 ms.
        media(STREAM, new MediaInfo(3_600_000, 100));
        media(PREROLL, new MediaInfo(5_000, 50));
        // Every state the service broadcasts is appended in arrival order, so tests can assert the
        // full sequence as well as the final state.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((PlaybackService.PlaybackState) intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY));
            }
        }, new IntentFilter(PlaybackService.STATE_CHANGED_ACTION));
    }

    @After
    public void tearDown() {
        // Undoes the false set by the recorded-show test, so later tests start with reloading on.
        PlaybackService.setShouldReload(true);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        services.destroy();
    }

    private static void media(String url, MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
    }

    /**
     * Every show built here shares STREAM and is marked live and endless.
     */
    private static ShowModel show(String name) throws Exception {
        return new ShowModel(new JSONObject().put("name", name).put("streamUrl", STREAM).put("live", true).put("endless", true));
    }

    /** Runs the main looper for ms, handing the service what the app started (the host's part). */
    private void run(long ms) {
        // Two passes: the first idles without moving the clock and delivers the starts a helper
        // call queued; the second advances ms and delivers any starts made meanwhile. Example:
        // run(200) after play delivers PLAY, then lets the 100 ms preparation finish.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pass == 0 ? 0 : ms));
            services.deliverStarts();
        }
    }

    private static PlaybackService.PlaybackState state() {
        return PlaybackServiceHelper.getPlaybackState();
    }

    /**
     * Reads the title of the last notification the service posted while in the foreground.
     */
    private String notificationTitle() {
        return shadowOf(shadowOf(services.get()).getLastForegroundNotification()).getContentTitle().toString();
    }

    @Test
    public void playPauseResumeSwitchAndStopReachScreensNotificationAndBackend() throws Exception {
        ShowModel morning = show("Morning");
        PlaybackDataStore.getInstance().setPlayedShow(morning);
        PlaybackServiceHelper.play(app, morning, "home");
        // With no time advanced, the 100 ms preparation has not finished, so the state is still
        // LOADING.
        run(0);
        assertEquals(LOADING, state());
        run(200);
        assertEquals(PLAYING, state());
        assertEquals("Morning", notificationTitle());
        assertTrue(PlaybackDataStore.getInstance().isPlayedShowLive());

        PlaybackServiceHelper.pause(app);
        run(0);
        assertEquals(PAUSED, state());
        PlaybackServiceHelper.resume(app);
        run(0);
        assertEquals(PLAYING, state());

        // Another show while playing: the helper sends STOP then PLAY and keeps the show just set.
        ShowModel noon = show("Noon");
        PlaybackDataStore.getInstance().setPlayedShow(noon);
        PlaybackServiceHelper.play(app, noon, "home");
        run(200);
        assertEquals(PLAYING, state());
        assertSame(noon, PlaybackDataStore.getInstance().getPlayedShow());
        assertEquals("Noon", notificationTitle());

        PlaybackServiceHelper.stop(app);
        run(0);
        // After STOP the service stopped itself on its last start, so ServiceHost destroyed it and
        // getInstance returns null.
        assertEquals(INITIAL, state());
        assertNull("the service stopped itself", PlaybackService.getInstance());
        // The switch adds INITIAL then LOADING in the middle, from the STOP and PLAY the helper
        // sent.
        assertEquals(Arrays.asList(LOADING, PLAYING, PAUSED, PLAYING, INITIAL, LOADING, PLAYING, INITIAL), states);

        // Logs reach the backend from other threads, so the test waits for all six and sorts them,
        // as arrival order is not fixed. The six are play, pause, resume, the stop from the
        // switch, the second play and the final stop.
        waitFor(() -> backend.stored(BackendServer.PLAY_LOGS).size() == 6);
        List<String> logs = new ArrayList<>();
        for (JSONObject log : backend.stored(BackendServer.PLAY_LOGS)) {
            String action = log.getString("action");
            logs.add(action.equals("ACTION_PLAY") ? action + " " + log.getString("showName") : action);
        }
        Collections.sort(logs);
        assertEquals(Arrays.asList("ACTION_PAUSE", "ACTION_PLAY Morning", "ACTION_PLAY Noon", "ACTION_RESUME",
                "ACTION_STOP", "ACTION_STOP"), logs);
    }

    @Test
    public void nextAndPreviousStepThroughTheFullPlayersPosts() throws Exception {
        FullPlayerUtils.getInstance().setupList(app, null, null);
        waitFor(() -> FullPlayerUtils.getInstance().getPosts() != null);
        List<PostModel> posts = FullPlayerUtils.getInstance().getPosts();
        int first = 0;
        while (posts.get(first).getShow() == null || posts.get(first + 1).getShow() == null) first++;
        ShowModel current = posts.get(first).getShow(), following = posts.get(first + 1).getShow();
        // Registers both stream URLs so the shadow player can prepare whichever one the service
        // switches to.
        media(current.getStreamUrl(), new MediaInfo(600_000, 100));
        media(following.getStreamUrl(), new MediaInfo(600_000, 100));
        PlaybackDataStore.getInstance().setPlayedShow(current);
        PlaybackServiceHelper.play(app, current, "playlist");
        run(200);

        PlaybackServiceHelper.nextButtonPressed(app);
        run(200);
        assertEquals(following.getStreamUrl(), PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        assertEquals(PLAYING, state());
        PlaybackServiceHelper.previousButtonPressed(app);
        run(200);
        assertEquals(current.getStreamUrl(), PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        assertEquals(PLAYING, state());
    }

    @Test
    public void aPreparedRecordedShowResumesFromItsSavedPositionAndPauseSavesIt() throws Exception {
        String url = "http://radio.test/recorded.mp3";
        media(url, new MediaInfo(600_000, 100));
        ShowModel recorded = new ShowModel(new JSONObject().put("name", "Jazz").put("streamUrl", url));
        // Saves 120 000 ms of 600 000, which prepare is expected to restore while staying paused.
        PreferenceSettings.getInstance().saveShowPosition(url, 120_000, 600_000);
        PlaybackService.setShouldReload(false);
        PlaybackDataStore.getInstance().setPlayedShow(recorded);
        PlaybackServiceHelper.prepare(app, recorded);
        run(200);
        assertEquals(PAUSED, state());
        assertEquals(120_000, PlaybackServiceHelper.getPosition());

        PlaybackServiceHelper.resume(app);
        run(30_000);
        assertEquals(PLAYING, state());
        PlaybackServiceHelper.pause(app);
        run(0);
        // 120 000 plus the 30 000 ms played gives about 150 000, checked within 500 ms.
        assertEquals(150_000, PreferenceSettings.getInstance().getShowPosition(url), 500);
    }

    @Test
    public void prerollPlaysBeforeTheStreamAndTheSleepTimerStopsIt() throws Exception {
        PlaybackServiceHelper.play(app, STREAM, new PrerollModel(new JSONObject().put("audioUrl", PREROLL)));
        // At 100 ms the preroll, ready after 50 ms, is already playing, ahead of the stream.
        run(100);
        assertEquals(PLAYING, state());
        assertTrue(PlaybackServiceHelper.isPlayingPreroll());
        // 5 200 ms covers the 5 s preroll, after which the stream takes over without leaving
        // PLAYING.
        run(5_200);
        assertEquals(PLAYING, state());
        assertFalse(PlaybackServiceHelper.isPlayingPreroll());

        // The timer fires between 59 s and 61 s: still playing at 59 000 ms, back to INITIAL after
        // 2 000 ms more.
        PlaybackServiceHelper.startSleepTimer(app, 60_000);
        run(59_000);
        assertEquals(PLAYING, state());
        run(2_000);
        assertEquals(INITIAL, state());
    }

    @Test
    public void anOutageReloadsTheStreamAndUnpluggingStopsPlaybackUnlessTheSettingSaysPlayOn() {
        PreferenceSettings.getInstance().setPlayOnHeadsetUnplugged(true);
        PlaybackServiceHelper.play(app, STREAM);
        run(200);
        // ConnectionListener's checks (its polling loop waits an hour here) see the outage and the return
        ConnectionListener connection = ConnectionListener.getInstance();
        // An hour-long polling interval keeps the loop from firing by itself; each check is run by
        // hand below.
        connection.start(TimeUnit.HOURS.toMillis(1));
        // The network goes down and then comes back, one check each.
        for (boolean connected : new boolean[]{false, true}) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                    ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
            connection.run();
        }
        // Cleared so that only the reload after the outage is recorded: LOADING, then PLAYING.
        states.clear();
        run(200);
        assertEquals(Arrays.asList(LOADING, PLAYING), states);

        // With play-on-unplug on, the noisy broadcast leaves playback running.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(0);
        assertEquals(PLAYING, state());

        PreferenceSettings.getInstance().setPlayOnHeadsetUnplugged(false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(0);
        assertEquals(INITIAL, state());
    }

    @Test
    public void aFailingPrerollFallsThroughToTheStreamAndAFailingStreamReportsError() throws Exception {
        MediaInfo badPreroll = new MediaInfo(5_000, 50);
        // The preroll fails 1 000 ms in, so by 1 300 ms the stream is playing instead. The stream
        // fails 10 000 ms in, so the next 10 000 ms end in ERROR.
        badPreroll.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        media(PREROLL, badPreroll);
        MediaInfo badStream = new MediaInfo(3_600_000, 100);
        badStream.scheduleErrorAtOffset(10_000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        media(STREAM, badStream);

        PlaybackServiceHelper.play(app, STREAM, new PrerollModel(new JSONObject().put("audioUrl", PREROLL)));
        run(1_300);
        assertEquals(PLAYING, state());
        assertFalse(PlaybackServiceHelper.isPlayingPreroll());
        run(10_000);
        assertEquals(ERROR, state());
        assertEquals(ERROR, states.get(states.size() - 1));
        // The foreground notification is removed together with the failed stream.
        assertTrue("the notification went with the stream", shadowOf(services.get()).isForegroundStopped());
    }
}
