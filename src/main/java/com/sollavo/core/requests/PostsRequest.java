package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostsModel;

import org.json.JSONObject;

/**
 * Asks for the station's posts, newest first: the premium ones or the free ones, optionally
 * only those whose title or summary contains the search text.
 */
public class PostsRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getPosts";

    private final boolean premium;
    private final String searchText;

    public PostsRequest(boolean premium) {
        this(premium, null);
    }

    public PostsRequest(boolean premium, String searchText) {
        this.premium = premium;
        this.searchText = searchText;
    }

    @Override
    public PostsRequest copyFresh() {
        return new PostsRequest(premium, searchText);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new PostsModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        return arguments("premium", premium, "Text", searchText);
    }
}
