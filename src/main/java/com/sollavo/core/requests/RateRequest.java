package com.sollavo.core.requests;

import com.sollavo.core.models.Rating;

import org.json.JSONObject;

/**
 * Stores the user's rating of a show or song (by its favourite id) with the backend, which
 * answers it back as "likeStatus" on later show and song answers.
 */
public class RateRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "rate";

    private final String id;
    private final Rating rating;

    public RateRequest(String id, Rating rating) {
        this.id = id;
        this.rating = rating;
    }

    @Override
    public RateRequest copyFresh() {
        return new RateRequest(id, rating);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        return arguments("itemId", id, "rating", rating != null ? rating.name() : Rating.IDLE.name());
    }
}
