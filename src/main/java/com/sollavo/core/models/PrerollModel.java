package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Answer of onPlay: the preroll to play before the show (audio or web page), or an empty
 * object when there is none.
 */
public class PrerollModel extends Model {

    private final String audioUrl;
    private final String iFrameUrl;
    private final int duration;
    private final String imageUrl;
    private final String clickUrl;

    public PrerollModel(JSONObject json) {
        super(json);
        audioUrl = optString(json, "audioUrl");
        iFrameUrl = optString(json, "iFrameUrl");
        duration = json.optInt("duration");
        imageUrl = optString(json, "imageUrl");
        clickUrl = optString(json, "clickUrl");
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getiFrameUrl() {
        return iFrameUrl;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
