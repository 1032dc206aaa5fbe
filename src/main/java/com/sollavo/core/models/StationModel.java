/*
 * Parses a station's id, name and logo URL from JSON; stations compare and hash by id alone.
 */
package com.sollavo.core.models;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A radio station: {"id", "name", "logoUrl"}.
 */
public class StationModel extends Model {

    private final String id;
    private final String name;
    private final String logoUrl;

    public StationModel(JSONObject json) {
        super(json);
        id = optString(json, "id");
        name = optString(json, "name");
        logoUrl = optString(json, "logoUrl");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Name and logo are ignored. Two stations that both lack an id are equal, since
        // TextUtils.equals treats two nulls as equal.
        return o instanceof StationModel && TextUtils.equals(id, ((StationModel) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals.
        return id != null ? id.hashCode() : 0;
    }
}
