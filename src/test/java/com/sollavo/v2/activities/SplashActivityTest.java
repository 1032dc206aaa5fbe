package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.BackendTest;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends BackendTest {

    /** Starts the splash screen as the launcher or a push does and returns the screen it opens. */
    private static Intent opened(Intent launch) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheHomeFullPlayerShowingAndRatingTheSongPlayingNow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Intent home = opened(launch);
        assertEquals(ExpandedPlayerActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<ExpandedPlayerActivity> player = Robolectric.buildActivity(ExpandedPlayerActivity.class, home).setup();
        waitFor(() -> "Northern Lights".contentEquals(text(player, R.id.playerAboutTitle)));
        assertEquals("The Quiet Hours", text(player, R.id.playerAboutSubtitle));
        assertEquals("Northern Lights", text(player, R.id.hero_title));
        int rated = backend.stored(BackendServer.RATINGS).size();
        player.get().findViewById(R.id.likeAction).performClick();
        waitFor(() -> backend.stored(BackendServer.RATINGS).size() == rated + 1);
        JSONObject sent = backend.stored(BackendServer.RATINGS).get(rated);
        assertEquals("song-3 LIKE", sent.getString("itemId") + " " + sent.getString("rating"));
        player.destroy(); // ends its listeners and timers before later tests
    }

    private static String text(ActivityController<? extends Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void pushDeepLinkNamingTheChatPageOpensTheChat() throws Exception {
        Intent push = new Intent().putExtra(SplashActivity.NOTIFICATION_PARAMS_KEY, "{\"page\":\"chat\",\"station\":\"1\"}");
        assertEquals(ChatActivity.class.getName(), opened(push).getComponent().getClassName());
    }

    @Test
    public void backendDownSaysSoAndRetryOpensHomeOnceItIsUp() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferenceSettings.getInstance().setBackendUrl("http://127.0.0.1:" + closed.getLocalPort());
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.splash_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.screens_splash_no_connection),
                ((TextView) splash.findViewById(R.id.splash_message)).getText().toString());
        PreferenceSettings.getInstance().setBackendUrl(backend.getBaseUrl());
        retry.performClick();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(ExpandedPlayerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
