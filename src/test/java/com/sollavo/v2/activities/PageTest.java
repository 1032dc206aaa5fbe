package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sollavo.BackendTest;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import backend.BackendServer;

/** Opens a page as a push deep link does: the launcher loads the client's features, then starts the page. */
public abstract class PageTest extends BackendTest {
    private BackendServer changed;

    @Before
    public void forgetRegisteredUser() throws Exception {
        // The singleton keeps the first test's Application (and its stored user); each test starts unregistered.
        Field instance = RegistrationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopChangedBackend() {
        if (changed != null) {
            changed.stop();
            SollavoDataStore.getInstance().setCurrentStationId("0"); // drops the changed client features
        }
    }

    /** Points the app at a backend whose client features differ as the JSON says (null removes). */
    protected BackendServer useBackendWith(String features) throws Exception {
        return useBackendWith("clientFeatures", features);
    }

    /** The same for another part of the station's data (its preroll, say). */
    protected BackendServer useBackendWith(String part, String changes) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
        JSONObject target = data.getJSONObject("stations").getJSONObject("1").getJSONObject(part);
        JSONObject patch = new JSONObject(changes);
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, patch.get(key));
        }
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        changed = BackendServer.start(0, file);
        PreferenceSettings.getInstance().setBackendUrl(changed.getBaseUrl());
        return changed;
    }

    protected static <T extends Activity> ActivityController<T> open(String page, Class<T> screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // screens started before
        Intent push = new Intent().putExtra(SplashActivity.NOTIFICATION_PARAMS_KEY, "{\"page\":\"" + page + "\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent);
    }
}
