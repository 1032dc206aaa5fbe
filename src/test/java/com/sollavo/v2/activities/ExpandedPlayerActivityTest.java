/*
 * Drives ExpandedPlayerActivity end to end: the home live player, recent shows with a preroll, the
 * "more" sheet actions, the playlist sheet, video mode, recreation, and leaving a screen during a
 * preroll. Screens open through open, which records each controller in opened so tearDown can
 * destroy it. Time moves through run, which idles the main looper and then has ServiceHost deliver
 * the service starts the app issued. playing() reads the data source of the PlaybackService's
 * player by reflection. until polls a condition while running the looper in 100 ms steps. Ratings,
 * plays and requests are checked against the backend's stored records.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bralevio.v2.rc.R;
import com.sollavo.ServiceHost;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecentShowsRequest;
import com.sollavo.core.requests.ShowRequest;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.MenuFragmentDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The full player as the app opens it (RecentShowsFragment, SplashActivity, the drawer, the home feed), over the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExpandedPlayerActivityTest extends PageTest {
    /**
     * The media URLs below are registered with ShadowMediaPlayer in loadStation, so that the
     * simulated player can prepare and play them.
     */
    private static final String LIVE = "https://stream.example.com/sollavo/live.mp3";
    private static final String PREROLL = "https://media.example.com/sollavo/preroll.mp3";
    private static final String TALK = "https://media.example.com/sollavo/recent/talk-1216.mp3";
    private static final String PODCAST = "https://media.example.com/sollavo/podcasts/talk-41.mp3";
    private static final String PODCAST_2 = "https://media.example.com/sollavo/podcasts/morning-best-dec.mp3";
    /**
     * services hosts the app's services. opened lists every screen a test created, in order.
     * player is always the screen opened last.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost services = new ServiceHost();
    private ExpandedPlayerActivity player;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void loadStation() throws Exception {
        // process-wide managers keep the context of the process (here: of the test) that made them
        for (Class<?> manager : Arrays.asList(FavoritesManager.class, RemindersManager.class, ShowsDownloadManager.class)) {
            ReflectionHelpers.setStaticField(manager, "instance", null);
        }
        // Each show URL gets a duration of 3,600,000 ms, one hour. The preroll gets 5,000 ms, so
        // it ends within seconds and the show follows it.
        for (String url : Arrays.asList(LIVE, TALK, PODCAST, PODCAST_2)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PREROLL), new ShadowMediaPlayer.MediaInfo(5_000, 100));
        // Both fetches are forced to refresh. The wait holds until the client features and the
        // current show are loaded, before any screen opens.
        SollavoDataStore.getInstance().getClientFeatures(true);
        SollavoDataStore.getInstance().getCurrentShow(true);
        waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != null && SollavoDataStore.getInstance().getCurrentShow() != null);
    }

    @After
    public void tearDown() {
        // ends each screen's timers (the subscription prompt) before the next test
        for (ActivityController<? extends Activity> screen : opened) {
            screen.destroy();
        }
        // Besides destroying the screens and services, the static playback state is reset so the
        // next test starts with nothing played and reloading on.
        services.destroy();
        PlaybackServiceHelper.setLastAction(null);
        PlaybackService.setShouldReload(true);
        PlaybackDataStore.getInstance().setPlayedShow(null);
    }

    @Test
    public void homePlayerSharesTheSongFavouritesTheStationAndContactsTheLiveShow() throws Exception {
        homePlayingLive();
        assertEquals("Northern Lights", text(R.id.hero_title)); // the song playing now
        assertTrue(more(R.id.actionShare));
        // Sharing goes through a chooser. The inner intent's text is the show title and the song
        // joined by " - ", then a newline, then the stream URL.
        assertEquals("The Quiet Hours - Northern Lights\n" + LIVE, ((Intent) shadowOf(player).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerFavoritesStation).getVisibility());
        // Each tap toggles the station's favourite state, and run(0) lets the change apply: the
        // first tap adds it, the second removes it.
        player.findViewById(R.id.favoriteStationActions).performClick();
        run(0);
        assertTrue(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
        player.findViewById(R.id.favoriteStationActions).performClick();
        run(0);
        assertFalse(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));

        assertTrue(more(R.id.actionContactUs));
        Intent mail = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:studio@sollavo.example.com", mail.getDataString());
        assertFalse("live shows have no speed", more(R.id.actionPlayerSpeed));

        // the home player's voice tip offers "Open" and a page name
        say("open live chat");
        // "open live chat" starts ChatActivity. A page name the app does not know shows the
        // bad-request toast, and the screen stays open.
        assertEquals(ChatActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        say("open the moon");
        assertEquals(player.getString(R.string.voice_command_bad_request), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
    }

    @Test
    public void aRecentShowOpenedWhileLivePlaysGetsThePrerollThenPlaysRatesChangesSpeedPausesByVoiceAndCloses() throws Exception {
        homePlayingLive();
        // Counts the plays recorded so far. Opening the recent show must add exactly one, by the
        // time the preroll is playing.
        int onPlays = backend.stored(BackendServer.ON_PLAYS).size();
        open(recentShowIntent(2));
        // The preroll plays first. The show's own URL follows once the preroll's 5 seconds have
        // run out.
        until(() -> PREROLL.equals(playing()));
        assertEquals(onPlays + 1, backend.stored(BackendServer.ON_PLAYS).size());
        until(() -> TALK.equals(playing()));
        assertEquals("Talk of the Town", text(R.id.hero_title));
        assertEquals("Talk of the Town", text(R.id.playerAboutTitle));
        assertEquals("This week: the new tram line.", text(R.id.playerAboutDescription));

        View like = player.findViewById(R.id.likeAction);
        View dislike = player.findViewById(R.id.dislikeAction);
        int rated = backend.stored(BackendServer.RATINGS).size();
        // The clicks are like, like again and dislike, and each one sends a rating. A second like
        // sends UNLIKE and deselects the button. Dislike selects only the dislike button. e.g.
        // after the UNLIKE round both buttons read false.
        for (String rating : Arrays.asList("LIKE", "UNLIKE", "DISLIKE")) {
            (rating.equals("DISLIKE") ? dislike : like).performClick();
            assertEquals(rating.equals("LIKE"), like.isSelected());
            assertEquals(rating.equals("DISLIKE"), dislike.isSelected());
            // The lambda below needs an effectively final copy of the expected count. Writing
            // ++rated keeps the running total up to date for the next round.
            int count = ++rated;
            waitFor(() -> backend.stored(BackendServer.RATINGS).size() == count);
            JSONObject sent = backend.stored(BackendServer.RATINGS).get(count - 1);
            assertEquals("recent-3 " + rating, sent.getString("itemId") + " " + sent.getString("rating"));
        }

        chooseSpeed("1.5");
        // The chosen speed is read from the service's player object by reflection, as a float, and
        // it must be exactly 1.5.
        assertEquals(1.5f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(PlaybackService.getInstance(), "player"), "speed"), 0f);

        // The voice command "pause please" must leave the service in PAUSED.
        say("pause please");
        assertEquals(PlaybackService.PlaybackState.PAUSED, PlaybackServiceHelper.getPlaybackState());

        // closing a paused show stops playback and forgets the show
        player.onBackPressed();
        run(0);
        assertTrue(player.isFinishing());
        assertEquals(PlaybackService.PlaybackState.INITIAL, PlaybackServiceHelper.getPlaybackState());
        assertNull(PlaybackDataStore.getInstance().getPlayedShow());
    }

    @Test
    public void theMoreSheetSharesDownloadsAndRemovesTheDownloadAndSetsTheSpeedWithNothingPlaying() throws Exception {
        // Granting storage permission lets the download below write its file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(recentShowIntent(0));
        // Morning Drive has a SoundCloud page: the app opens it on the web instead of playing
        assertEquals(WebActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        // The show comes from the view model, so the download manager below can derive the show's
        // file path from it.
        ShowModel show = player.expandedViewModel.getShowContentLiveData().getValue();

        assertTrue(more(R.id.actionShare));
        Intent shared = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        assertEquals("Morning Drive\nhttps://soundcloud.com/sollavo/morning-drive-1217",
                ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Before a download the sheet offers download but not remove. After the download state
        // reads 2 and the file exists, only remove is offered. Removing deletes the file and sets
        // the state back to 0.
        assertFalse(more(R.id.actionRemoveDownload));
        assertTrue(more(R.id.actionDownload));
        File file = ShowsDownloadManager.getInstance(app, true).getFile(show);
        waitFor(() -> Integer.valueOf(2).equals(player.expandedViewModel.getDownloadStateLiveData().getValue()));
        assertTrue(file.exists());
        assertFalse(more(R.id.actionDownload));
        assertTrue(more(R.id.actionRemoveDownload));
        assertFalse(file.exists());
        assertEquals(0, (int) player.expandedViewModel.getDownloadStateLiveData().getValue());

        chooseSpeed("0.75");
        // chooseSpeed picks "0.75" by its index in the speed_list array, and that index, 1, is
        // what the preference stores.
        assertEquals(1, PreferenceSettings.getInstance().getSpeedPosition());
    }

    @Test
    public void theMoreSheetAddsAndRemovesAReminderOfAScheduledShow() throws Exception {
        // Fetches the scheduled show by its id, so it can be passed in the intent as
        // SplashActivity would pass it.
        ShowModel jazz = (ShowModel) fetch(new ShowRequest("jazz-after-dark"));
        // as SplashActivity opens a show named by a push
        open(new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, jazz)
                .putExtra(ExpandedPlayerActivity.FROM_DEEP_LINK, true).putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                .putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false));
        // Autoplaying this scheduled show plays the live stream.
        until(() -> LIVE.equals(playing()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The first reminder action, confirmed, schedules an alarm in the future. The second, also
        // confirmed, leaves no alarm scheduled.
        assertTrue(more(R.id.actionReminder));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());

        assertTrue(more(R.id.actionReminder));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void thePlaylistSheetPlaysAPostStepsByVoiceAndAsksForASubscriptionForAPremiumOne() throws Exception {
        open(recentShowIntent(2));
        until(() -> TALK.equals(playing()));
        RecyclerView list = player.findViewById(R.id.player_items_list);
        // The list must reach three items before any row is tapped.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3); // the posts with a show
        row(list, 0).performClick();
        until(() -> PODCAST.equals(playing()));
        say("forward");
        until(() -> PODCAST_2.equals(playing()));
        say("forward"); // the next post's show is premium: no step without the subscription
        // One more second of looper time shows that the voice command did not switch away from
        // PODCAST_2.
        run(1000);
        assertEquals(PODCAST_2, playing());
        say("back");
        until(() -> PODCAST.equals(playing()));

        // The third row is the premium post. Tapping it shows the subscription dialog, and PODCAST
        // keeps playing even a second later.
        row(list, 2).performClick();
        run(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(player.getString(R.string.subscription_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        run(1000);
        assertEquals(PODCAST, playing());
    }

    @Test
    public void videoModePlaysStepsToTheNextVideoAndFallsBackToTheWebOnError() throws Exception {
        // The home screen must load all 11 tiles before tile 4 is tapped. The activity that tap
        // starts is then opened as the player.
        ActivityController<HomeActivity> home = open("home", HomeActivity.class).setup();
        opened.add(home);
        RecyclerView tiles = home.get().findViewById(R.id.home_list);
        waitFor(() -> tiles.getAdapter().getItemCount() == 11);
        row(tiles, 4).performClick(); // the VIDEO tile
        open(shadowOf(home.get()).getNextStartedActivity());
        until(() -> player.isPlaying());
        assertEquals("Studio session", ((TextView) player.getMiniPlayerView().findViewById(R.id.mini_player_title)).getText().toString());
        assertFalse("no voice in the video player", more(R.id.speech_recognition));
        // Waits until the video posts are loaded, so the mini player's forward button has a next
        // video to move to.
        waitFor(() -> SollavoDataStore.getInstance().getPosts(com.sollavo.core.models.PostsModel.Type.VIDEOS, "null", false) != null);
        player.getMiniPlayerView().findViewById(R.id.mini_player_forward).performClick();
        until(() -> player.isPlaying());
        assertEquals("https://www.youtube.com/watch?v=ScMzIvxBSi4", player.expandedViewModel.getVideoUrl().getFirst());
        assertEquals("Behind the desk", ((TextView) player.getMiniPlayerView().findViewById(R.id.mini_player_title)).getText().toString());
        RecyclerView list = player.findViewById(R.id.player_items_list);
        // The list must reach two items before its first row is tapped.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2); // the video posts
        row(list, 0).performClick();
        until(() -> player.isPlaying());
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", player.expandedViewModel.getVideoUrl().getFirst());

        Activity caller = Robolectric.buildActivity(Activity.class).get();
        // A URL that names no video makes the screen finish. The same URL is handed on to
        // WebActivity.
        open(ExpandedPlayerActivity.getVideoIntent(caller, "https://www.youtube.com/watch?v=", "Broken", null, false, false, false));
        until(() -> player.isFinishing());
        Intent web = shadowOf(player).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=", web.getStringExtra(WebActivity.URL_KEY));
    }

    @Test
    public void aRecordedShowsScreenRatesAndSharesItsShowWhileTheLiveSongPlays() throws Exception {
        homePlayingLive();
        PreferenceSettings.getInstance().setPreviousPrerollTime(System.currentTimeMillis()); // no preroll this time
        ActivityController<ExpandedPlayerActivity> screen = Robolectric.buildActivity(ExpandedPlayerActivity.class, recentShowIntent(2)).setup();
        opened.add(screen);
        player = screen.get();
        waitFor(() -> ReflectionHelpers.getField(player, "currentSong") != null); // the screen got the song
        assertEquals(LIVE, playing()); // the service has not switched yet
        assertEquals("Talk of the Town", text(R.id.hero_title));
        int rated = backend.stored(BackendServer.RATINGS).size();
        player.findViewById(R.id.likeAction).performClick();
        waitFor(() -> backend.stored(BackendServer.RATINGS).size() == rated + 1);
        assertEquals("recent-3", backend.stored(BackendServer.RATINGS).get(rated).getString("itemId"));
        assertTrue(more(R.id.actionShare));
        assertEquals("Talk of the Town", ((Intent) shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_SUBJECT));

        // recreated (a rotation), the screen keeps the page it showed
        ((ViewPager) player.findViewById(R.id.playerControlsPager)).setCurrentItem(1);
        // recreate() rebuilds the activity. screen.get() then returns the new instance, while
        // player still points to the old one.
        screen.recreate();
        assertEquals(1, ((ViewPager) screen.get().findViewById(R.id.playerControlsPager)).getCurrentItem());
    }

    @Test
    public void closingAPausedShowOpenedFromANotificationKeepsItsShow() throws Exception {
        // The show is paused, marked as opened from a notification and then closed, and the first
        // screen is stopped. Afterwards the stored played show must still be recent-3.
        open(recentShowIntent(2));
        until(() -> TALK.equals(playing()));
        player.getMiniPlayerView().findViewById(R.id.mini_player_pause).performClick();
        run(0);
        PreferenceSettings.getInstance().setOpenedFromNotification(true);
        player.onBackPressed();
        opened.get(0).pause().stop();
        run(0);
        assertEquals("recent-3", PlaybackDataStore.getInstance().getPlayedShow().getId());
    }

    @Test
    public void aWebPrerollLeftWithItsScreenStartsNoShow() throws Exception {
        // The preroll answer has an empty audioUrl, and with it a dialog appears instead of audio.
        useBackendWith("preroll", "{\"audioUrl\": \"\"}");
        homePlayingLive();
        open(recentShowIntent(2));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog preroll = ShadowDialog.getLatestDialog();
        player.onBackPressed();
        // The second screen is removed from opened before it is destroyed here, so tearDown does
        // not destroy it a second time.
        opened.remove(1).pause().stop().destroy();
        // Advances 17 seconds in two steps. After that the live stream must still be playing and
        // the preroll dialog must be gone.
        run(16_000);
        run(1_000);
        assertEquals("the recorded show does not start", LIVE, playing());
        assertFalse(preroll.isShowing());
    }

    @Test
    public void aPlayerWithoutAPlaylistSheetTakesATapOnItsImage() throws Exception {
        // The backend turns off the playlist sheet. The features are refreshed and awaited so the
        // screen opens with that setting.
        useBackendWith("{\"playerItemsAvailable\": false}");
        SollavoDataStore.getInstance().getClientFeatures(true);
        waitFor(() -> !SollavoDataStore.getInstance().getClientFeatures().isPlayerItemsAvailable());
        open(new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.AS_HOME_KEY, true));
        // Without a playlist sheet, a tap on the mini player's image is still handled, and the
        // screen stays open.
        player.getMiniPlayerView().findViewById(R.id.mini_player_logo).performClick();
        assertFalse(player.isFinishing());
    }

    /** The home player as SplashActivity and the drawer open it; the mini player's play starts the live stream. */
    private void homePlayingLive() throws Exception {
        // The tests expect the live stream URL to be playing after the mini player's play button
        // is tapped.
        open(new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.AS_HOME_KEY, true).putExtra("source", "player"));
        player.getMiniPlayerView().findViewById(R.id.mini_player_play).performClick();
        until(() -> LIVE.equals(playing()));
    }

    /** As RecentShowsFragment opens a show of the backend's recent shows. */
    private Intent recentShowIntent(int position) throws Exception {
        // Fetches the recent shows and takes the one at the given position. Position 0 is the show
        // with a web page, and position 2 has the id recent-3.
        ShowModel show = ((ShowsModel) fetch(new RecentShowsRequest())).getShows().get(position);
        return new Intent(app, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true).putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false)
                .putExtra("source", "recent");
    }

    /**
     * Sends the request and waits for a model. A failing request leaves answer null, so the wait
     * never sees its condition met.
     */
    private Model fetch(ModelRequest request) throws Exception {
        Model[] answer = new Model[1];
        request.send(new ModelRequest.ResponseHandler() {
            public void onSuccess(ModelRequest request, Model model) {
                answer[0] = model;
            }

            public void onFailure(ModelRequest request, Throwable t, String message) {
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * setup() takes the screen to resumed. The controller is recorded for tearDown, the screen
     * becomes the current player, and run(0) delivers the service starts it issued.
     */
    private void open(Intent intent) {
        ActivityController<ExpandedPlayerActivity> screen = Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
        opened.add(screen);
        player = screen.get();
        run(0);
    }

    /** Voice from the "more" sheet: the recognizer hears the words. */
    private void say(String words) {
        // The sheet must offer the voice action. The recognizer intent it starts then gets a
        // successful result carrying the words, as if the user had spoken them.
        assertTrue(more(R.id.speech_recognition));
        Intent ask = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        shadowOf(player).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        run(0);
    }

    /** Taps "more" and then the sheet's row of that item; false when the sheet does not offer it. */
    private boolean more(int itemId) {
        // Looks up the item's title in the view model's menu and taps the sheet row whose title
        // text matches. When no row matches, the sheet is dismissed so the next call opens a fresh
        // one.
        player.findViewById(R.id.moreActions).performClick();
        run(0);
        MenuFragmentDialog sheet = (MenuFragmentDialog) player.getSupportFragmentManager().findFragmentByTag("actions_dialog");
        CharSequence title = player.expandedViewModel.menuLiveData().getValue().findItem(itemId).getTitle();
        ViewGroup rows = sheet.getDialog().findViewById(R.id.menu_dialog_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.menu_item_title)).getText())) {
                rows.getChildAt(i).performClick();
                run(0);
                return true;
            }
        }
        sheet.dismiss();
        run(0);
        return false;
    }

    private void chooseSpeed(String speed) {
        assertTrue(more(R.id.actionPlayerSpeed));
        ListView speeds = ShadowDialog.getLatestDialog().findViewById(R.id.speed_list);
        // The speed is found by its position in the speed_list array, and the click uses that
        // position as both the position and the id. A string missing from the array would give -1.
        int position = Arrays.asList(player.getResources().getStringArray(R.array.speed_list)).indexOf(speed);
        speeds.performItemClick(null, position, position);
        run(0);
    }

    /**
     * Exact measure specs of 1000 by 5000 lay out enough rows. findViewByPosition returns null for
     * any row that was not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run(0);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The URL the service plays now, null when nothing plays. */
    private static String playing() {
        // Returns null when no service instance exists or nothing is playing. Otherwise it returns
        // the dataSource field of the service's player, read by reflection.
        PlaybackService playback = PlaybackService.getInstance();
        return playback == null || !playback.isPlaying() ? null
                : ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "player"), "dataSource");
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // Each poll first runs 100 ms of looper time and then checks the condition, so time in the
        // app moves on while the test waits.
        waitFor(() -> {
            run(100);
            return condition.call();
        });
    }

    /** Runs the main looper for ms, handing the service what the app started (the host's part). */
    private void run(long ms) {
        // The looper is idled first. Services started by the tasks that ran during idling are then
        // delivered in the same call, and run(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        services.deliverStarts();
    }
}
