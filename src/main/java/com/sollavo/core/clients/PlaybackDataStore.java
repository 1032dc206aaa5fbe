package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;

/**
 * The show being played. Listeners of PLAYED_SHOW_CHANGED_NOTIFICATION get the new show (which
 * may be null) whenever it changes; the show played before the last change can be put back.
 */
public class PlaybackDataStore extends DataStore {

    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";

    private static PlaybackDataStore instance;

    private ShowModel playedShow;
    private ShowModel previousShow;
    private boolean playedShowLive;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        if (show == playedShow) {
            return;
        }
        previousShow = playedShow;
        playedShow = show;
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    public void returnPreviousShow() {
        setPlayedShow(previousShow);
    }

    /**
     * Whether the stream being played is a continuous live stream, as the playback service was
     * told when it started it.
     */
    public boolean isPlayedShowLive() {
        return playedShowLive;
    }

    public void setPlayedShowLive(boolean live) {
        playedShowLive = live;
    }
}
