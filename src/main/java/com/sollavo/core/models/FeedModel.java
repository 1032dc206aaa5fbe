/*
 * Parses the home feed JSON into a hero type, a hero image and a list of TileModel entries.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home feed: {"heroType": "IMAGE"|"SHOW"|"SONG", "heroImage", "tiles": [tile...]}.
 */
public class FeedModel extends Model {

    public enum HeroType {
        IMAGE,
        SHOW,
        SONG
    }

    private final HeroType heroType;
    private final String heroImage;
    private final List<TileModel> tiles = new ArrayList<>();

    public FeedModel(JSONObject json) {
        super(json);
        // The name is matched without regard to case, so "song" gives SONG. A missing or unknown
        // name leaves heroType null.
        HeroType type = null;
        String typeName = optString(json, "heroType");
        for (HeroType value : HeroType.values()) {
            if (value.name().equalsIgnoreCase(typeName)) {
                type = value;
            }
        }
        heroType = type;
        heroImage = optString(json, "heroImage");
        // A missing "tiles" key gives an empty array, so tiles is empty rather than null.
        JSONArray array = optArray(json, "tiles");
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject tile = array.optJSONObject(i);
            if (tile != null) {
                tiles.add(new TileModel(tile));
            }
        }
    }

    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public List<TileModel> getTiles() {
        return tiles;
    }
}
