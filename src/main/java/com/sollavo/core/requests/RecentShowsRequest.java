package com.sollavo.core.requests;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowsModel;

import org.json.JSONObject;

/**
 * Asks for the station's recent (past) shows, newest first, optionally only those whose name,
 * summary or description contains the search text.
 */
public class RecentShowsRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getRecentShows";

    private final String searchText;

    public RecentShowsRequest() {
        this(null);
    }

    public RecentShowsRequest(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public RecentShowsRequest copyFresh() {
        return new RecentShowsRequest(searchText);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new ShowsModel(json);
    }

    @Override
    protected JSONObject getRequestArguments() {
        return arguments("Text", searchText);
    }
}
