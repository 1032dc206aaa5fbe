package com.sollavo.core.requests;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

/**
 * Asks for the station's client features (pages, ads, keys).
 */
public class ClientFeaturesRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getClientFeatures";

    @Override
    public ClientFeaturesRequest copyFresh() {
        return new ClientFeaturesRequest();
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new ClientFeaturesModel(json);
    }
}
