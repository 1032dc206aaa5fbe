package com.sollavo.core.clients;

import android.text.TextUtils;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.ClientFeaturesRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PlayingSongsRequest;
import com.sollavo.core.requests.PostsRequest;
import com.sollavo.core.requests.ShowRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's data from the backend for the current station: client features, current show,
 * playing songs and posts. Getters answer from the cache; the loading calls send the request and notify the
 * listeners of the matching notification name on the main looper.
 */
public class SollavoDataStore extends DataStore {

    public static final String CLIENT_FEATURES_NOTIFICATION = "CLIENT_FEATURES_NOTIFICATION";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String POSTS_NOTIFICATION = "POSTS_NOTIFICATION";

    private static SollavoDataStore instance;

    private ClientFeaturesModel clientFeatures;
    private ShowModel currentShow;
    private PlayingSongsModel playingSongs;
    /** All posts of a page source ("" for none), as the backend answered them. */
    private final Map<String, PostsModel> posts = new HashMap<>();

    private SollavoDataStore() {}

    public static SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    /**
     * The loaded client features, or null before they were loaded.
     */
    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    /**
     * With reload, requests the client features from the backend (listeners of
     * CLIENT_FEATURES_NOTIFICATION are told the result); returns what is loaded now.
     */
    public ClientFeaturesModel getClientFeatures(boolean reload) {
        if (reload) {
            loadClientFeatures();
        }
        return clientFeatures;
    }

    private void loadClientFeatures() {
        load(new ClientFeaturesRequest(), CLIENT_FEATURES_NOTIFICATION, model -> {
            clientFeatures = (ClientFeaturesModel) model;
            // Kept for FirebasePushRegistrar, which falls back to the stored keys.
            PreferenceSettings.getInstance().setFirebaseKeys(clientFeatures.getFirebaseKeys());
        });
    }

    private interface ModelKeeper {
        void keep(Model model);
    }

    /**
     * Sends the request; the answer is kept, then the notification's listeners are told.
     */
    private void load(ModelRequest request, final String notificationName, final ModelKeeper keeper) {
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                keeper.keep(model);
                Logger.logD("SollavoDataStore: loaded " + notificationName);
                notifyModelFetched(notificationName, model);
            }

            @Override
            public void onFailure(ModelRequest request, Throwable t, String message) {
                notifyModelFetchFailed(notificationName, t != null ? t : new Exception(message));
            }
        });
    }

    /**
     * The page features of the app: those of the loaded client features.
     */
    public PageFeatureModel getFeaturesModel() {
        return clientFeatures;
    }

    public PageFeatureModel getPageFeatures() {
        return clientFeatures;
    }

    /**
     * The station's current show, or null before it was loaded.
     */
    public ShowModel getCurrentShow() {
        return currentShow;
    }

    /**
     * With reload, requests the station's current show (listeners of CURRENT_SHOW_NOTIFICATION
     * get the ShowModel); returns what is loaded now.
     */
    public ShowModel getCurrentShow(boolean reload) {
        if (reload) {
            load(new ShowRequest(null), CURRENT_SHOW_NOTIFICATION, model -> currentShow = (ShowModel) model);
        }
        return currentShow;
    }

    /**
     * The songs of the live stream, or null before they were loaded.
     */
    public PlayingSongsModel getPlayingSongs() {
        return playingSongs;
    }

    /**
     * With reload, requests the live stream's songs (listeners of PLAYING_SONGS_NOTIFICATION get
     * the PlayingSongsModel); returns what is loaded now.
     */
    public PlayingSongsModel getPlayingSongs(boolean reload) {
        if (reload) {
            load(new PlayingSongsRequest(), PLAYING_SONGS_NOTIFICATION, model -> playingSongs = (PlayingSongsModel) model);
        }
        return playingSongs;
    }

    /**
     * The client (install) of the loaded features; with reload the features are requested again.
     */
    public ClientModel getClientModel(boolean reload) {
        getClientFeatures(reload);
        return clientFeatures != null ? clientFeatures.getClientModel() : null;
    }

    public String getCurrentStationId() {
        return AppConfigDataStore.getInstance().getStationId();
    }

    /**
     * Switches to another station: the cached data of the old one is dropped; the caller reloads.
     */
    public void setCurrentStationId(String stationId) {
        if (TextUtils.isEmpty(stationId) || stationId.equals(getCurrentStationId())) {
            return;
        }
        AppConfigDataStore.getInstance().setStationId(stationId);
        clientFeatures = null;
        currentShow = null;
        playingSongs = null;
        posts.clear();
    }

    /**
     * The station of the loaded features; a station with only the current id before that.
     */
    public StationModel getStationModel() {
        if (clientFeatures != null && clientFeatures.getStationModel() != null) {
            return clientFeatures.getStationModel();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", getCurrentStationId());
        } catch (JSONException e) {
            Logger.logE("SollavoDataStore: station model", e);
        }
        return new StationModel(json);
    }

    public String getCurrentStationName() {
        return getStationModel().getName();
    }

    public boolean isChromecastEnabled() {
        return clientFeatures != null && clientFeatures.isChromecastEnabled();
    }

    /**
     * The loaded posts of a type for a page source, or null when not loaded yet. When missing, or
     * with reload, the posts are requested (listeners of POSTS_NOTIFICATION get the PostsModel of
     * all types).
     */
    public PostsModel getPosts(final PostsModel.Type type, String pageSource, boolean reload) {
        final String key = pageSource != null ? pageSource : "";
        PostsModel all = posts.get(key);
        if (all == null || reload) {
            load(new PostsRequest(false), POSTS_NOTIFICATION, model -> posts.put(key, (PostsModel) model));
        }
        return all != null ? ofType(all, type) : null;
    }

    private static PostsModel ofType(PostsModel all, PostsModel.Type type) {
        if (type == null || type == PostsModel.Type.ALL) {
            return all;
        }
        JSONArray array = new JSONArray();
        for (PostModel post : all.getPosts(type)) {
            array.put(post.getJson());
        }
        JSONObject json = new JSONObject();
        try {
            json.put("posts", array);
        } catch (JSONException e) {
            Logger.logE("SollavoDataStore: posts of type " + type, e);
        }
        return new PostsModel(json);
    }
}
