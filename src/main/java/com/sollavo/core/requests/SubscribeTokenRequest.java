/*
 * Sends the subscription purchase token together with the user's e-mail under two fixed keys.
 * copyFresh rebuilds the request from the same two strings, and the answer is not mapped to a
 * model here.
 */
package com.sollavo.core.requests;

import org.json.JSONObject;

/**
 * Stores the user's Play subscription purchase token with the backend.
 */
public class SubscribeTokenRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "subscribeToken";

    private final String purchaseToken;
    private final String email;

    public SubscribeTokenRequest(String purchaseToken, String email) {
        this.purchaseToken = purchaseToken;
        this.email = email;
    }

    @Override
    public SubscribeTokenRequest copyFresh() {
        return new SubscribeTokenRequest(purchaseToken, email);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        // This class makes no check on either value; both are passed to arguments exactly as they
        // were given to the constructor.
        return arguments("purchaseToken", purchaseToken, "email", email);
    }
}
