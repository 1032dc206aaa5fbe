package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a user with the backend. The user object holds "type" (email, facebook, google,
 * twitter), "email", "token" (the password for e-mail users, else the provider's token),
 * "firstName", "lastName", "imageUrl" or "imageId", and "accountAction" ("register" or
 * "login"; an e-mail "login" checks the stored password). The answer is the stored user.
 */
public class RegistrationRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "register";

    private final JSONObject user;

    public RegistrationRequest(JSONObject user) {
        this.user = user;
    }

    @Override
    public RegistrationRequest copyFresh() {
        return new RegistrationRequest(user);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new UserModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        try {
            return new JSONObject(user.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
