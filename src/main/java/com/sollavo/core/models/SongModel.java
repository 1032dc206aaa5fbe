/*
 * Parses one song from JSON into fixed fields. The song is identified by its id, or by artist and
 * title when it has none, for equality, hashing and its favorite key.
 */
package com.sollavo.core.models;

import android.text.TextUtils;

import com.sollavo.core.clients.FavoritesManager;

import org.json.JSONObject;

/**
 * A song played on the station.
 */
public class SongModel extends Model implements FavoritesManager.IFavoriteModel {

    private final String id;
    private final String title;
    private final String artist;
    private final String imageUrl;
    private final String summary;

    public SongModel(JSONObject json) {
        super(json);
        id = optString(json, "id");
        title = optString(json, "title");
        artist = optString(json, "artist");
        imageUrl = optString(json, "imageUrl");
        summary = optString(json, "summary");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String getFavoriteId() {
        // Without an id the key joins artist and title, so artist "A" and title "B" give "A - B".
        // A missing part appears as "null" through string concatenation.
        return id != null ? id : artist + " - " + title;
    }

    /** Songs are equal when their ids match, or, without ids, title and artist. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SongModel)) return false;
        SongModel other = (SongModel) o;
        // Once either song has an id only ids count, so a song with an id never equals one
        // without.
        if (id != null || other.id != null) {
            return TextUtils.equals(id, other.id);
        }
        return TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist);
    }

    @Override
    public int hashCode() {
        // Uses the favorite key, which follows the same id-or-artist-and-title rule as equals, so
        // equal songs hash alike.
        return getFavoriteId().hashCode();
    }
}
