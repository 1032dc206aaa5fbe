package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;

import org.json.JSONObject;

/**
 * Asks for one show by id, or for the station's current show when the id is null.
 */
public class ShowRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getShow";

    private final String showId;

    public ShowRequest(String showId) {
        this.showId = showId;
    }

    @Override
    public ShowRequest copyFresh() {
        return new ShowRequest(showId);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new ShowModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        return arguments("showId", showId);
    }
}
