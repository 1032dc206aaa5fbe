package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.UserModel;

import org.json.JSONObject;

/**
 * Signs an e-mail user in; the backend checks the password stored at registration and answers
 * the user, or an error for a wrong e-mail or password.
 */
public class LoginRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "login";

    private final String email;
    private final String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public LoginRequest copyFresh() {
        return new LoginRequest(email, password);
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
        return arguments("email", email, "password", password);
    }
}
