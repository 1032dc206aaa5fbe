package com.sollavo.core.models;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One screen of the app as the client features name it: {"id", "type", "title", "source",
 * "url", "tab", "params": {name: value}}.
 */
public class PageModel extends Model {

    public enum Type {
        HOME,
        FULLPLAYERHOME,
        RECENTSHOWS,
        PODCAST,
        PREMIUMPODCASTS,
        SCHEDULE,
        REMINDERS,
        SUBSCRIPTION,
        CHAT,
        REGISTRATION,
        GENERICLIST,
        WEB;

        /** The constant of that name, null for unknown names. */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final String id;
    private final Type type;
    private final String title;
    private final String source;
    private final String url;
    private final boolean tab;
    private final Map<String, String> params = new HashMap<>();

    public PageModel(JSONObject json) {
        super(json);
        id = optString(json, "id");
        type = Type.fromString(optString(json, "type"));
        title = optString(json, "title");
        source = optString(json, "source");
        url = optString(json, "url");
        tab = json.optBoolean("tab");
        JSONObject paramsJson = json.optJSONObject("params");
        if (paramsJson != null) {
            Iterator<String> keys = paramsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, paramsJson.optString(key));
            }
        }
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The page title; the type's name when the page has none. */
    public String getTitle(Context context) {
        return !TextUtils.isEmpty(title) ? title : type != null ? type.name() : "";
    }

    /** The page source value that callers pass around as "pageSource". */
    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTab() {
        return tab;
    }

    /** Page parameters as strings (e.g. "sku" of a premium page, "listId" of a generic list). */
    public Map<String, String> getParams() {
        return params;
    }

}
