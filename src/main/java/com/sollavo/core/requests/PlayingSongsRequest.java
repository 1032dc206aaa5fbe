/*
 * Requests the live stream's playing songs and sends no arguments of its own. getRequestType names
 * the call, and createModel turns the JSON answer into a PlayingSongsModel.
 */
package com.sollavo.core.requests;

import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

/**
 * Asks for the songs of the live stream, newest first.
 */
public class PlayingSongsRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getPlayingSongs";

    @Override
    public PlayingSongsRequest copyFresh() {
        return new PlayingSongsRequest();
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new PlayingSongsModel(json);
    }
}
