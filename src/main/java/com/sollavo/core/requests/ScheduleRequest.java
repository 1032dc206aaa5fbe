package com.sollavo.core.requests;

import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.Model;

import org.json.JSONObject;

/**
 * Asks for the station's schedule: the shows of the coming days, by start time.
 */
public class ScheduleRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "getSchedule";

    @Override
    public ScheduleRequest copyFresh() {
        return new ScheduleRequest();
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    public Model createModel(JSONObject json) {
        return new ShowsModel(json);
    }
}
