package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A registered user as the backend answers it (no password): {"userId", "type", "email",
 * "firstName", "lastName", "imageUrl"}.
 */
public class UserModel extends Model {

    private final String userId;
    private final String type;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String imageUrl;

    public UserModel(JSONObject json) {
        super(json);
        userId = optString(json, "userId");
        type = optString(json, "type");
        email = optString(json, "email");
        firstName = optString(json, "firstName");
        lastName = optString(json, "lastName");
        imageUrl = optString(json, "imageUrl");
    }

    public String getUserId() {
        return userId;
    }

    /** "email", "facebook", "google" or "twitter". */
    public String getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
