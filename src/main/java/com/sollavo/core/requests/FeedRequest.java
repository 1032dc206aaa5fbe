package com.sollavo.core.requests;

import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

/**
 * Asks for the home feed (hero and tiles).
 */
public class FeedRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getFeed";

    @Override
    public FeedRequest copyFresh() {
        return new FeedRequest();
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new FeedModel(json);
    }
}
