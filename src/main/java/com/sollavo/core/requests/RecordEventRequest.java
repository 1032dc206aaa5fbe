package com.sollavo.core.requests;

import org.json.JSONObject;

/**
 * Records an app event with the backend.
 */
public class RecordEventRequest extends ModelRequest {

    private static final String REQUEST_TYPE = "recordEvent";

    public static final String EVENT_PUSH_ID = "pushId";

    private final String event;
    private final JSONObject data;

    public RecordEventRequest(String event, JSONObject data) {
        this.event = event;
        this.data = data;
    }

    /**
     * Reports what became of a push message: status 1 = received while the app was in the
     * foreground or playing.
     */
    public static RecordEventRequest newPushIdRequest(String pushMsgId, int status) {
        return new RecordEventRequest(EVENT_PUSH_ID, arguments("pushId", pushMsgId, "status", status));
    }

    @Override
    public RecordEventRequest copyFresh() {
        return new RecordEventRequest(event, data);
    }

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected JSONObject getRequestArguments() {
        return arguments("event", event, "data", data);
    }
}
