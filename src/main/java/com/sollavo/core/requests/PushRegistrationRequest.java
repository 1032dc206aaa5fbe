/*
 * Sends the device's push token under a fixed request type, with the token, the FCM flag and a
 * platform field. No createModel is overridden here, so this class turns the answer into no model
 * of its own.
 */
package com.sollavo.core.requests;

import org.json.JSONObject;

/**
 * Registers the device's push token (FCM, or a legacy GCM one) with the backend.
 */
public class PushRegistrationRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "registerPushToken";

    private final String token;
    private final boolean isFcm;

    public PushRegistrationRequest(String token, boolean isFcm) {
        this.token = token;
        this.isFcm = isFcm;
    }

    @Override
    public PushRegistrationRequest copyFresh() {
        return new PushRegistrationRequest(token, isFcm);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        // The platform is always the literal "android", whatever kind of token is sent; isFcm goes
        // out under the key "fcm".
        return arguments("token", token, "fcm", isFcm, "platform", "android");
    }
}
