/*
 * Parses {"shows": [...]} into ShowModel objects in array order, skipping entries that are not
 * JSON objects. getShows returns that list itself rather than a copy, so changes to it reach the
 * model.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of shows (recent shows, schedule): {"shows": [show...]}.
 */
public class ShowsModel extends Model {

    private final List<ShowModel> shows = new ArrayList<>();

    public ShowsModel(JSONObject json) {
        super(json);
        JSONArray array = optArray(json, "shows");
        for (int i = 0; i < array.length(); i++) {
            JSONObject show = array.optJSONObject(i);
            if (show != null) {
                shows.add(new ShowModel(show));
            }
        }
    }

    public List<ShowModel> getShows() {
        return shows;
    }
}
