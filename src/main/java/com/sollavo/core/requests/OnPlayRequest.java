package com.sollavo.core.requests;

import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

/**
 * Tells the backend that playback starts; the answer is the preroll to play first (empty when none).
 */
public class OnPlayRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "onPlay";

    @Override
    public OnPlayRequest copyFresh() {
        return new OnPlayRequest();
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new PrerollModel(json);
    }
}
