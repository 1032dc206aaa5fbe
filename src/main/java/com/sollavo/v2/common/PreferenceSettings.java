/*
 * Reads and writes the app's settings and small saved state in one private SharedPreferences file,
 * through a singleton created on first use. Each accessor fetches the preferences anew from the
 * application context and writes with apply. apply updates the in-memory values at once and saves
 * to disk in the background. Structured values are kept as JSON strings and parsed by readJson,
 * and the show cover is kept as Base64 PNG text. Per-show playback data lives under keys built
 * from a prefix plus the show URL. Missing keys give the defaults passed to each getter.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.push.FirebaseKeys;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and small saved state, kept in one SharedPreferences file of the application
 * context.
 */
public class PreferenceSettings {

    /**
     * Name of the preferences file; changing it leaves all previously saved values behind.
     */
    public static final String PREFERENCES_NAME = "sollavo_preferences";

    public static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8090";
    /** Index of the "normal" entry of the speed list. */
    public static final int DEFAULT_SPEED_POSITION = 3;

    /**
     * These strings are the stored key names; renaming one makes its saved value unreachable.
     */
    private static final String BACKEND_URL = "backend_url";
    private static final String STATION_ID = "station_id";
    private static final String IS_FCM = "is_fcm";
    private static final String FIREBASE_KEYS = "firebase_keys";
    private static final String PLAY_ON_HEADSET_UNPLUGGED = "play_on_headset_unplugged";
    private static final String SHOW_BITMAP = "show_bitmap";
    private static final String SHOW_BITMAP_URL = "show_bitmap_url";
    private static final String DOWNLOAD_VIA_WIFI = "download_via_wifi";
    private static final String LAST_PLAYED_SHOW = "last_played_show";
    /**
     * Prefixes completed with the show URL, giving one entry per show, for example SHOW_POSITION +
     * url.
     */
    private static final String SHOW_POSITION = "show_position_";
    private static final String SHOW_DURATION = "show_duration_";
    private static final String SHOW_FINISHED = "show_finished_";
    private static final String PREVIOUS_PREROLL_TIME = "previous_preroll_time";
    private static final String FAVORITE_STATIONS = "favorite_stations";
    private static final String OPENED_FROM_NOTIFICATION = "opened_from_notification";
    private static final String SUCCESS_LOAD_TAB_ACTIVITY = "success_load_tab_activity";
    private static final String USER = "user";
    private static final String EMAIL_USER = "email_user";
    private static final String SUBS_TOKEN = "subs_token";
    private static final String DIALOG_FIRING_TIME = "dialog_firing_time";
    private static final String SPEED_POSITION = "speed_position";
    private static final String CHAT_USER_NAME = "chat_user_name";
    private static final String PUSH_TOKEN = "push_token";
    private static final String PUSH_SENDER_ID = "push_sender_id";

    /**
     * Created on the first getInstance call. It holds no other state, because every accessor reads
     * the preferences anew.
     */
    private static PreferenceSettings instance;

    private PreferenceSettings() {}

    public static PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    /**
     * Read on every call, so the preferences always belong to the current application context.
     */
    private SharedPreferences getPreferences() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a missing, empty or unparsable value. A parse error is logged, not thrown,
     * so callers only need to check for null.
     */
    private JSONObject readJson(String key) {
        String value = getPreferences().getString(key, null);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: bad JSON under " + key, e);
            return null;
        }
    }

    // Backend

    public String getBackendUrl() {
        // The built-in default applies until setBackendUrl stores a value.
        return getPreferences().getString(BACKEND_URL, DEFAULT_BACKEND_URL);
    }

    public void setBackendUrl(String url) {
        getPreferences().edit().putString(BACKEND_URL, url).apply();
    }

    /**
     * The caller supplies the fallback used until setStationId has stored an id.
     */
    public String getStationId(String defaultId) {
        return getPreferences().getString(STATION_ID, defaultId);
    }

    public void setStationId(String stationId) {
        getPreferences().edit().putString(STATION_ID, stationId).apply();
    }

    // Push

    /**
     * Whether pushes come through Firebase Cloud Messaging; on by default.
     */
    public boolean isFCM() {
        return getPreferences().getBoolean(IS_FCM, true);
    }

    public void setFCM(boolean isFcm) {
        getPreferences().edit().putBoolean(IS_FCM, isFcm).apply();
    }

    /**
     * The Firebase keys last loaded with the client features, or null when none were stored.
     */
    public FirebaseKeys getFirebaseKeys() {
        JSONObject json = readJson(FIREBASE_KEYS);
        return json != null ? new FirebaseKeys(json) : null;
    }

    public void setFirebaseKeys(FirebaseKeys keys) {
        // Storing null clears the entry, so getFirebaseKeys then returns null. The round trip
        // relies on toString producing JSON that the FirebaseKeys(JSONObject) constructor reads
        // back.
        getPreferences().edit().putString(FIREBASE_KEYS, keys != null ? keys.toString() : null).apply();
    }

    /** The push token last registered with the backend, or null. */
    public String getPushToken() {
        return getPreferences().getString(PUSH_TOKEN, null);
    }

    public void setPushToken(String token) {
        getPreferences().edit().putString(PUSH_TOKEN, token).apply();
    }

    public String getPushSenderId() {
        return getPreferences().getString(PUSH_SENDER_ID, null);
    }

    public void setPushSenderId(String senderId) {
        getPreferences().edit().putString(PUSH_SENDER_ID, senderId).apply();
    }

    // Playback

    /**
     * Whether playback goes on when the headphones are unplugged; off by default.
     */
    public boolean shouldPlayOnHeadsetUnplugged() {
        return getPreferences().getBoolean(PLAY_ON_HEADSET_UNPLUGGED, false);
    }

    public void setPlayOnHeadsetUnplugged(boolean playOn) {
        getPreferences().edit().putBoolean(PLAY_ON_HEADSET_UNPLUGGED, playOn).apply();
    }

    /**
     * Keeps one show cover (of a downloaded show) for offline use, with the show's stream URL.
     */
    public void writeShowBitmap(String streamUrl, Bitmap bitmap) {
        // A null bitmap is ignored, which leaves any cover stored earlier.
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the saved image.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The URL and the image are written in one edit so they stay paired. There is one slot, so
        // a new cover replaces the old one.
        getPreferences().edit()
                .putString(SHOW_BITMAP_URL, streamUrl)
                .putString(SHOW_BITMAP, Base64.encodeToString(out.toByteArray(), Base64.DEFAULT))
                .apply();
    }

    /**
     * The stored cover when it belongs to this stream URL, else null. With clear the stored cover
     * is removed after reading.
     */
    public Bitmap readShowBitmap(String streamUrl, boolean clear) {
        SharedPreferences preferences = getPreferences();
        Bitmap bitmap = null;
        String stored = preferences.getString(SHOW_BITMAP, null);
        // Decoded only when the stored URL equals the requested one. TextUtils.equals lets a null
        // URL match a cover stored with a null URL. decodeByteArray gives null for bytes it cannot
        // decode.
        if (stored != null && TextUtils.equals(streamUrl, preferences.getString(SHOW_BITMAP_URL, null))) {
            byte[] bytes = Base64.decode(stored, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // Clearing happens even when the URL did not match, so a read with clear drops whatever
        // cover was stored.
        if (clear) {
            preferences.edit().remove(SHOW_BITMAP).remove(SHOW_BITMAP_URL).apply();
        }
        return bitmap;
    }

    public boolean getDownloadViaWifi() {
        return getPreferences().getBoolean(DOWNLOAD_VIA_WIFI, false);
    }

    public void setDownloadViaWifi(boolean viaWifi) {
        getPreferences().edit().putBoolean(DOWNLOAD_VIA_WIFI, viaWifi).apply();
    }

    /**
     * The show saved by setLastPlayedShow, with its played position, or null.
     */
    public ShowModel getLastPlayedShow() {
        JSONObject json = readJson(LAST_PLAYED_SHOW);
        if (json == null) {
            return null;
        }
        ShowModel show = new ShowModel(json);
        // The played position is kept inside the same JSON under "playedPosition". optInt gives 0
        // when that field is absent.
        show.setPlayedPosition(json.optInt("playedPosition"));
        return show;
    }

    public void setLastPlayedShow(ShowModel show) {
        if (show == null) {
            getPreferences().edit().remove(LAST_PLAYED_SHOW).apply();
            return;
        }
        try {
            // The show's JSON is copied by reparsing its text, so adding playedPosition does not
            // change the model's own JSON object.
            JSONObject json = new JSONObject(show.getJson().toString());
            json.put("playedPosition", show.getPlayedPosition());
            getPreferences().edit().putString(LAST_PLAYED_SHOW, json.toString()).apply();
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: cannot save the last played show", e);
        }
    }

    /**
     * The saved position (ms) of a recorded show; 0 when none was saved or the show was finished.
     */
    public int getShowPosition(String url) {
        // A finished show reports 0, which overrides any saved position, so playback of a finished
        // show starts from the beginning.
        if (url == null || isShowFinished(url)) {
            return 0;
        }
        return getPreferences().getInt(SHOW_POSITION + url, 0);
    }

    public void saveShowPosition(String url, int position, int duration) {
        if (url == null) {
            return;
        }
        // Position and duration are written together in one edit, under keys built from the same
        // URL.
        getPreferences().edit()
                .putInt(SHOW_POSITION + url, position)
                .putInt(SHOW_DURATION + url, duration)
                .apply();
    }

    public boolean isShowFinished(String url) {
        // A null URL counts as not finished.
        return url != null && getPreferences().getBoolean(SHOW_FINISHED + url, false);
    }

    public void setShowFinished(String url, boolean finished) {
        if (url == null) {
            return;
        }
        getPreferences().edit().putBoolean(SHOW_FINISHED + url, finished).apply();
    }

    public long getPreviousPrerollTime() {
        // 0 means no preroll time has been recorded.
        return getPreferences().getLong(PREVIOUS_PREROLL_TIME, 0);
    }

    public void setPreviousPrerollTime(long time) {
        getPreferences().edit().putLong(PREVIOUS_PREROLL_TIME, time).apply();
    }

    public int getSpeedPosition() {
        // Falls back to DEFAULT_SPEED_POSITION until a speed has been chosen.
        return getPreferences().getInt(SPEED_POSITION, DEFAULT_SPEED_POSITION);
    }

    public void setSpeedPosition(int position) {
        getPreferences().edit().putInt(SPEED_POSITION, position).apply();
    }

    // Favourite stations (kept by station id)

    public boolean checkStationInFavorites(StationModel station) {
        // A null station is never a favourite.
        return station != null && getFavoriteStationIds().contains(station.getId());
    }

    public void addStationToFavorites(StationModel station) {
        if (station == null) {
            return;
        }
        // Read, change and write back a copy; adding an id that is already present leaves the set
        // unchanged.
        Set<String> ids = getFavoriteStationIds();
        ids.add(station.getId());
        getPreferences().edit().putStringSet(FAVORITE_STATIONS, ids).apply();
    }

    public void removeStationFromFavorites(StationModel station) {
        if (station == null) {
            return;
        }
        Set<String> ids = getFavoriteStationIds();
        // Removing an id that is not stored writes the set back unchanged.
        ids.remove(station.getId());
        getPreferences().edit().putStringSet(FAVORITE_STATIONS, ids).apply();
    }

    public Set<String> getFavoriteStationIds() {
        // A copy: the set returned by SharedPreferences must not be modified.
        return new HashSet<>(getPreferences().getStringSet(FAVORITE_STATIONS, new HashSet<String>()));
    }

    // Navigation state

    public boolean getOpenedFromNotification() {
        return getPreferences().getBoolean(OPENED_FROM_NOTIFICATION, false);
    }

    public void setOpenedFromNotification(boolean opened) {
        getPreferences().edit().putBoolean(OPENED_FROM_NOTIFICATION, opened).apply();
    }

    public void setSuccessLoadTabActivity(boolean success) {
        getPreferences().edit().putBoolean(SUCCESS_LOAD_TAB_ACTIVITY, success).apply();
    }

    // User

    /**
     * Saves the registered user's JSON (any sign-in method).
     */
    public void storeUser(String json) {
        // Stored as given; the text is not checked as JSON here.
        getPreferences().edit().putString(USER, json).apply();
    }

    public void storeEmailUser(String json) {
        getPreferences().edit().putString(EMAIL_USER, json).apply();
    }

    /** The e-mail user's JSON, or null. */
    public JSONObject getEmailUser() {
        // Null when nothing is stored or the stored text is not valid JSON.
        return readJson(EMAIL_USER);
    }

    public String getChatUserName() {
        return getPreferences().getString(CHAT_USER_NAME, null);
    }

    public void setChatUserName(String name) {
        getPreferences().edit().putString(CHAT_USER_NAME, name).apply();
    }

    // Subscription

    public String getSubsToken() {
        return getPreferences().getString(SUBS_TOKEN, null);
    }

    public void setSubsToken(String token) {
        // Storing null clears the saved token, so getSubsToken then returns null.
        getPreferences().edit().putString(SUBS_TOKEN, token).apply();
    }

    /** When the subscription prompt may fire next (epoch ms); 0 when never set. */
    public long getDialogFiringTime() {
        return getPreferences().getLong(DIALOG_FIRING_TIME, 0);
    }

    public void setDialogFiringTime(long time) {
        getPreferences().edit().putLong(DIALOG_FIRING_TIME, time).apply();
    }
}
