/*
 * Sends one playback log entry. The constructor fixes the action, stream URL, show name and
 * continuous flag, and getRequestArguments sends them under fixed keys together with a timestamp.
 * copyFresh rebuilds the request from the same four values.
 */
package com.sollavo.core.requests;

import org.json.JSONObject;

/**
 * Logs a playback action (e.g. ACTION_PLAY, ACTION_PAUSE, ACTION_RESUME, ACTION_STOP) of a
 * stream with the backend.
 */
public class PlayLogRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "playLog";

    private final String action;
    private final String url;
    private final String showName;
    private final boolean continuous;

    public PlayLogRequest(String action, String url, String showName, boolean continuous) {
        this.action = action;
        this.url = url;
        this.showName = showName;
        this.continuous = continuous;
    }

    @Override
    public PlayLogRequest copyFresh() {
        return new PlayLogRequest(action, url, showName, continuous);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        // The time is read each time the arguments are built, not when the request is made, so a
        // copy from copyFresh that is sent later carries its own, later time.
        return arguments("action", action, "url", url, "showName", showName, "continuous", continuous,
                "time", System.currentTimeMillis());
    }
}
