package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The app client (install) as the backend knows it: {"clientId"}.
 */
public class ClientModel extends Model {

    private final String clientId;

    public ClientModel(JSONObject json) {
        super(json);
        clientId = optString(json, "clientId");
    }

    public String getClientId() {
        return clientId;
    }
}
