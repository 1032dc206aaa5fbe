/*
 * Parses one show from JSON into fields that, apart from playedPosition, are fixed at
 * construction. The show works out its own tense from its live and endless flags and its start and
 * end times, checked against the clock. For equality, hashing and favorites it is identified by
 * id, with the stream URL as fallback. It passes between Android components as a Parcel holding
 * its JSON text plus the played position.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.utils.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show (live stream or recorded episode). Times are epoch milliseconds; 0 = not given.
 */
public class ShowModel extends Model implements Parcelable, FavoritesManager.IFavoriteModel {

    private final String id;
    private final String name;
    private final String streamUrl;
    private final boolean live;
    private final boolean endless;
    private final boolean premium;
    private final String prerollUrl;
    private final String summary;
    private final String description;
    private final String imageUrl;
    private final String downloadURL;
    private final String getInTouch;
    private final String lawStreamUrl;
    private final long startTime;
    private final long endTime;
    /**
     * The only mutable field: it is set from JSON, then can be overwritten by setPlayedPosition,
     * and travels separately through the Parcel.
     */
    private int playedPosition;

    public ShowModel(JSONObject json) {
        super(json);
        id = optString(json, "id");
        name = optString(json, "name");
        streamUrl = optString(json, "streamUrl");
        live = json.optBoolean("live");
        endless = json.optBoolean("endless");
        premium = json.optBoolean("premium");
        prerollUrl = optString(json, "prerollUrl");
        summary = optString(json, "summary");
        description = optString(json, "description");
        imageUrl = optString(json, "imageUrl");
        downloadURL = optString(json, "downloadUrl");
        getInTouch = optString(json, "getInTouch");
        lawStreamUrl = optString(json, "lawStreamUrl");
        // optLong gives 0 for a missing time, which getTense reads as not given.
        startTime = json.optLong("startTime");
        endTime = json.optLong("endTime");
        playedPosition = json.optInt("playedPosition");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isEndless() {
        return endless;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    /** Contact address of the show (e-mail, phone or link), null when it has none. */
    public String getGetInTouch() {
        return getInTouch;
    }

    /** The original (e.g. SoundCloud) web page of a past show. */
    public String getLawStreamUrl() {
        return lawStreamUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * ONGOING for endless live streams and shows airing now, FUTURE before the start, PAST after
     * the end; a show without times is ONGOING when live, else PAST (a recording).
     */
    public DateHelper.Tense getTense() {
        // An endless live stream counts as airing whatever its times say.
        if (live && endless) {
            return DateHelper.Tense.ONGOING;
        }
        long now = System.currentTimeMillis();
        if (startTime > 0 && now < startTime) {
            return DateHelper.Tense.FUTURE;
        }
        if (endTime > 0 && now >= endTime) {
            return DateHelper.Tense.PAST;
        }
        // Reached only when now is past any given start and before any given end. With startTime
        // 1000, endTime 2000 and now 1500 neither check above fired, so the show is ONGOING. With
        // only endTime 2000 given and now 500 it is ONGOING as well.
        if (startTime > 0 || endTime > 0) {
            return DateHelper.Tense.ONGOING;
        }
        return live ? DateHelper.Tense.ONGOING : DateHelper.Tense.PAST;
    }

    /** Last played position in ms (set from the stored position of a saved show). */
    public int getPlayedPosition() {
        return playedPosition;
    }

    public void setPlayedPosition(int playedPosition) {
        this.playedPosition = playedPosition;
    }

    @Override
    public String getFavoriteId() {
        // The key under which favorites store the show; it is null when the JSON had neither id
        // nor streamUrl.
        return id != null ? id : streamUrl;
    }

    /** Shows are equal when their ids match, or, without ids, their stream URLs. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShowModel)) return false;
        ShowModel other = (ShowModel) o;
        // As soon as either side has an id, only ids are compared, so a show with an id never
        // equals one without, even on the same stream URL.
        if (id != null || other.id != null) {
            return TextUtils.equals(id, other.id);
        }
        return TextUtils.equals(streamUrl, other.streamUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares (id, else stream URL), so equal shows hash
        // alike; a show with neither hashes to 0.
        String key = getFavoriteId();
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ShowModel{" + id + ", " + name + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the model's json field as text, then the position; createFromParcel must read
        // them back in this same order.
        dest.writeString(json.toString());
        dest.writeInt(playedPosition);
    }

    public static final Creator<ShowModel> CREATOR = new Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            JSONObject source;
            try {
                source = new JSONObject(in.readString());
            } catch (JSONException e) {
                // Unparsable text yields an empty object, so the show is rebuilt with every field
                // at its default rather than failing.
                source = new JSONObject();
            }
            ShowModel show = new ShowModel(source);
            // Set after construction so the parcelled position wins over any playedPosition in the
            // JSON.
            show.setPlayedPosition(in.readInt());
            return show;
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };
}
