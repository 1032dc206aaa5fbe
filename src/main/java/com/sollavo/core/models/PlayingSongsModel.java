package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of the live stream, newest first: {"songs": [song...]}.
 */
public class PlayingSongsModel extends Model {

    private final List<SongModel> songs = new ArrayList<>();

    public PlayingSongsModel(JSONObject json) {
        super(json);
        JSONArray array = optArray(json, "songs");
        for (int i = 0; i < array.length(); i++) {
            JSONObject song = array.optJSONObject(i);
            if (song != null) {
                songs.add(new SongModel(song));
            }
        }
    }

    /** The song playing now, null when none. */
    public SongModel getCurrentSong() {
        return songs.isEmpty() ? null : songs.get(0);
    }
}
