/*
 * Holds the three Firebase settings (API key, application id, database URL) and converts them to
 * and from a flat JSON object. The JSONObject constructor fills the fields through the setters,
 * and toString writes them back under the same property names, so its output can be parsed again
 * by the constructor to rebuild the keys.
 */
package com.sollavo.core.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseKeys {

    private String applicationId, apiKey, databaseUrl;

    /**
     * JSON property names shared by the constructor and toString; both directions must use the
     * same names for a round trip to work.
     */
    private static final String FIREBASE_API_KEY = "firebase_api_key";
    private static final String FIREBASE_APP_ID_KEY = "firebase_app_id";
    private static final String FIREBASE_APP_DB_URL = "firebase_app_db_url";


    public FirebaseKeys() {
    }

    /**
     * Missing properties become empty strings rather than null, because optString returns "" for
     * absent keys.
     */
    public FirebaseKeys(JSONObject source) {
        setFirebaseApiKey(source.optString(FIREBASE_API_KEY));
        setFirebaseAppId(source.optString(FIREBASE_APP_ID_KEY));
        setDatabaseUrl(source.optString(FIREBASE_APP_DB_URL));
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getFirebaseApiKey() {
        return apiKey;
    }

    public String getFirebaseAppId() {
        return applicationId;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public void setFirebaseApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setFirebaseAppId(String appId) {
        this.applicationId = appId;
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        String result = "";
        try {
            // Produces "" unless both the API key and app id are non-empty; the database URL is
            // not checked, and if it is null JSONObject.put drops that key, so the output then has
            // only two properties.
            if (!TextUtils.isEmpty(apiKey) &&
                    !TextUtils.isEmpty(applicationId)) {
                object.put(FIREBASE_API_KEY, apiKey);
                object.put(FIREBASE_APP_ID_KEY, applicationId);
                object.put(FIREBASE_APP_DB_URL, databaseUrl);
                result = object.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
