/*
 * Parses a generic list answer into its title and its PostModel items. A malformed "items" value
 * makes the constructor throw.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of getGenericList: {"listId", "title", "items": [post...]}.
 */
public class GenericListModel extends Model {

    private final String listId;
    private final String title;
    private final List<PostModel> items = new ArrayList<>();

    public GenericListModel(JSONObject json) throws JSONException {
        super(json);
        listId = optString(json, "listId");
        title = optString(json, "title");
        // getJSONArray throws JSONException when "items" is missing or is not an array, so the
        // whole model fails to build.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            // A non-object entry throws here, where FeedModel would skip it.
            items.add(new PostModel(array.getJSONObject(i)));
        }
    }

    public String getTitle() {
        return title;
    }

    public List<PostModel> getItems() {
        return items;
    }
}
