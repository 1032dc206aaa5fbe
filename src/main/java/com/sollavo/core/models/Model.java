package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every backend model; keeps the JSON it was parsed from.
 */
public class Model {

    protected final JSONObject json;

    public Model() {
        this(new JSONObject());
    }

    public Model(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject getJson() {
        return json;
    }

    /** The string under the key, or null when the key is missing or null. */
    protected static String optString(JSONObject source, String key) {
        return source.has(key) && !source.isNull(key) ? source.optString(key) : null;
    }

    protected static JSONArray optArray(JSONObject source, String key) {
        JSONArray array = source.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }
}
