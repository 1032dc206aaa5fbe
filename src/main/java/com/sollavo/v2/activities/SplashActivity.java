/*
 * Starts the app through a chain of asynchronous steps. onCreate parses an optional push payload,
 * may switch the current station, registers for two data-store notifications and calls load. load
 * requests client features. When they arrive, the current show is requested. When the show arrives
 * or fails, onDataLoaded unregisters, sets up shared services and routes to a screen. A failure to
 * load client features stops the chain at a retry button, which restarts it from load. The static
 * connectionListenerStarted flag is shared by every splash instance in the process.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.push.FirebasePushRegistrar;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.ShowRequest;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SocialNetworksHelper;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: loads the station's client features and current show, then opens the home page, or the
 * page, show or link that a push deep link names. When the backend cannot be reached it says so
 * and offers a retry.
 */
public class SplashActivity extends AppCompatActivity implements DataStore.ModelsListener {

    /**
     * The extra holds a JSON string. The keys read are station, showid, link, clickurl, source and
     * page.
     */
    public static final String NOTIFICATION_PARAMS_KEY = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";
    private static final String TAG = "SplashActivity";
    /**
     * The interval handed to ConnectionListener.start.
     */
    private static final long CONNECTION_CHECK_DELAY_MILLIS = 5000;
    /**
     * Static, so it stays set across later splash instances in the same process.
     */
    private static boolean connectionListenerStarted;

    private ProgressBar progress;
    private TextView message;
    private Button retry;
    /**
     * Null when the extra is missing or is not valid JSON, which leads to the normal home route.
     */
    private JSONObject deepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progress = findViewById(R.id.splash_progress);
        message = findViewById(R.id.splash_message);
        retry = findViewById(R.id.splash_retry);
        retry.setText(LocaleUtils.getInstance().getString(R.string.screens_splash_retry));
        // Retry restarts the chain. The listeners are still registered, because they are only
        // removed in onDataLoaded or onDestroy.
        retry.setOnClickListener(v -> load());

        deepLink = parseDeepLink(getIntent());
        if (deepLink != null) {
            // A push for another station switches to it before its data is loaded.
            SollavoDataStore.getInstance().setCurrentStationId(deepLink.optString("station"));
        }
        // Both listeners are registered before load, so no answer can arrive before anyone is
        // listening.
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SollavoDataStore.getInstance().unregisterListener(this);
    }

    /**
     * A missing or empty extra gives null. Malformed JSON is logged and also gives null, so a bad
     * push falls back to the home route.
     */
    private static JSONObject parseDeepLink(Intent intent) {
        String params = intent.getStringExtra(NOTIFICATION_PARAMS_KEY);
        if (TextUtils.isEmpty(params)) {
            return null;
        }
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            Logger.logE(TAG + ": invalid deep link " + params, e);
            return null;
        }
    }

    private void load() {
        // Resets the screen to its loading state; this matters when load is called again from
        // retry.
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        message.setText(LocaleUtils.getInstance().getString(R.string.screens_splash_loading));
        // The answer arrives through onModelFetched or onModelFetchFailed.
        SollavoDataStore.getInstance().getClientFeatures(true);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            // The current show is requested only after client features have loaded, so the two
            // steps always run in this order.
            SollavoDataStore.getInstance().getCurrentShow(true);
        } else if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)) {
            onDataLoaded();
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        Logger.logE(TAG + ": failed to load " + notificationName, error);
        // Only a failure to load client features blocks startup, showing the no-connection text
        // and the retry button.
        if (SollavoDataStore.CLIENT_FEATURES_NOTIFICATION.equals(notificationName)) {
            progress.setVisibility(View.GONE);
            message.setText(LocaleUtils.getInstance().getString(R.string.screens_splash_no_connection));
            retry.setVisibility(View.VISIBLE);
        } else if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)) {
            // The app works without a current show (nothing on air).
            onDataLoaded();
        }
    }

    private void onDataLoaded() {
        // The show request may answer after the user has left, and then nothing is opened.
        if (isFinishing()) {
            return;
        }
        // Unregistered before navigating, so a later notification cannot route a second time.
        SollavoDataStore.getInstance().unregisterListener(this);
        SocialNetworksHelper.init(getApplicationContext());
        // Push and chat use the FirebaseApp built from the client's keys.
        FirebasePushRegistrar.getInstance().configureFirebase(getApplicationContext());
        // Each start adds a polling chain for the rest of the process, so only the first splash starts it.
        if (!connectionListenerStarted) {
            connectionListenerStarted = true;
            ConnectionListener.getInstance().start(CONNECTION_CHECK_DELAY_MILLIS);
        }
        if (deepLink != null) {
            openDeepLink(deepLink);
        } else {
            openAndFinish(getHomeIntent());
        }
    }

    /**
     * The FULLPLAYERHOME page opens the full player as home; without one, the first page this app
     * has a screen for, else the full player.
     */
    private Intent getHomeIntent() {
        // getPageIntent yields null for pages this app has no screen for. That is how both the
        // FULLPLAYERHOME check and the loop skip them; the loop goes through the pages in the
        // order the model returns them.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.getPagesModel() != null) {
            Intent home = DrawerBaseActivity.getPageIntent(this,
                    features.getPagesModel().getPage(PageModel.Type.FULLPLAYERHOME));
            if (home != null) {
                return home;
            }
            for (PageModel page : features.getPagesModel().getPages()) {
                Intent intent = DrawerBaseActivity.getPageIntent(this, page);
                if (intent != null) {
                    return intent;
                }
            }
        }
        // Last resort: the full player, flagged as home.
        return new Intent(this, ExpandedPlayerActivity.class).putExtra(ExpandedPlayerActivity.AS_HOME_KEY, true);
    }

    private void openDeepLink(JSONObject params) {
        String showId = params.optString("showid");
        // "link" wins over "clickurl". For example, with link empty and clickurl "x", x is opened.
        String link = !TextUtils.isEmpty(params.optString("link")) ? params.optString("link") : params.optString("clickurl");
        String source = params.optString("source");
        // Order of precedence: a show id first, then a link, then a page name, and the home screen
        // when no page resolves.
        if (!TextUtils.isEmpty(showId)) {
            openShow(showId, source);
        } else if (!TextUtils.isEmpty(link)) {
            openAndFinish(WebActivity.getWebActivityIntent(this, link, "", false, false, false));
        } else {
            // findPage returns null for an unknown page name. When no intent results, the home
            // screen opens instead.
            Intent pageIntent = DrawerBaseActivity.getPageIntent(this, findPage(params.optString("page"), source));
            openAndFinish(pageIntent != null ? pageIntent : getHomeIntent());
        }
    }

    /**
     * The client's page of that type (its title and parameters), else a bare page of that type.
     */
    private PageModel findPage(String pageName, String source) {
        // Returns null when the name matches no known page type.
        PageModel.Type type = PageModel.Type.fromString(pageName);
        if (type == null) {
            return null;
        }
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null && features.getPagesModel() != null && features.getPagesModel().getPage(type) != null) {
            return features.getPagesModel().getPage(type);
        }
        // Fallback page that carries only the type name and the push's source.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("source", source);
        } catch (JSONException e) {
            Logger.logE(TAG + ": page json", e);
        }
        return new PageModel(json);
    }

    private void openShow(String showId, String source) {
        // The splash stays on screen until this request answers.
        new ShowRequest(showId).send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                openAndFinish(getShowIntent(SplashActivity.this, (ShowModel) model, source));
            }

            @Override
            public void onFailure(ModelRequest request, Throwable t, String message) {
                Logger.logE(TAG + ": deep link show " + showId + " not found: " + message);
                // A show that cannot be loaded falls back to the home screen rather than leaving
                // the user on the splash.
                openAndFinish(getHomeIntent());
            }
        });
    }

    /**
     * The full player on that show, playing it at once (a deep link's show, the home screen's hero).
     */
    static Intent getShowIntent(Context context, ShowModel show, String source) {
        Intent intent = new Intent(context, ExpandedPlayerActivity.class);
        intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show);
        intent.putExtra(ExpandedPlayerActivity.FROM_DEEP_LINK, true);
        intent.putExtra(ExpandedPlayerActivity.AUTOPLAY, true);
        // Unlike the fallback in getHomeIntent, this player is not opened as the home screen.
        intent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false);
        if (!TextUtils.isEmpty(source)) {
            // The source is added only when it is non-empty.
            intent.putExtra("source", source);
        }
        return intent;
    }

    private void openAndFinish(Intent intent) {
        Logger.logD(TAG + ": open " + intent.getComponent());
        startActivity(intent);
        // Finishing means Back does not return to the splash.
        finish();
    }
}
