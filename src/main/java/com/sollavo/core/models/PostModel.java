/*
 * Holds one feed post parsed once from its JSON object, with every field final and read in the
 * constructor, so a post never changes after it is built. The "type" string goes through
 * PostsModel.Type.fromKey. Nested "song" and "show" objects become a SongModel and a ShowModel,
 * each null when the key is absent or not an object.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * A post of the station's feed (video, audio or article); premium posts need a subscription.
 */
public class PostModel extends Model {

    private final String id;
    private final String title;
    private final String subtitle;
    private final String summary;
    private final String imageUrl;
    private final String clickURL;
    private final double imageRatio;
    private final long date;
    private final boolean premium;
    private final PostsModel.Type type;
    private final SongModel song;
    private final ShowModel show;

    public PostModel(JSONObject json) {
        super(json);
        id = optString(json, "id");
        title = optString(json, "title");
        subtitle = optString(json, "subtitle");
        summary = optString(json, "summary");
        imageUrl = optString(json, "imageUrl");
        clickURL = optString(json, "clickUrl");
        // A missing or non-numeric ratio becomes 0, which getImageRatio treats as no ratio.
        imageRatio = json.optDouble("imageRatio", 0);
        // org.json's optLong yields 0 when "date" is missing or not a number, and getCalendar
        // reads 0 or less as no date.
        date = json.optLong("date");
        premium = json.optBoolean("premium");
        type = PostsModel.Type.fromKey(optString(json, "type"));
        JSONObject songJson = json.optJSONObject("song");
        song = songJson != null ? new SongModel(songJson) : null;
        JSONObject showJson = json.optJSONObject("show");
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The link the post opens (for video posts the YouTube URL). */
    public String getClickURL() {
        return clickURL;
    }

    /** Width / height of the image, or the given default when the post has none. */
    public double getImageRatio(double defaultRatio) {
        // Any stored ratio of 0 or below falls back: a stored 0 with default 1.5 returns 1.5,
        // while a stored 1.78 returns 1.78.
        return imageRatio > 0 ? imageRatio : defaultRatio;
    }

    /** Publication time, null when not given. */
    public Calendar getCalendar() {
        if (date <= 0) {
            return null;
        }
        // Builds a new Calendar in the device's default time zone on each call, so a caller may
        // change it without touching the post.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar;
    }

    public boolean isPremium() {
        return premium;
    }

    public PostsModel.Type getType() {
        return type;
    }

    public SongModel getSong() {
        return song;
    }

    public ShowModel getShow() {
        return show;
    }
}
