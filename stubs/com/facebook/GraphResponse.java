package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the answer's JSON object or its error, and the
 * request for the next page when there is one.
 */
public class GraphResponse {

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }

    private final JSONObject jsonObject;
    private final FacebookRequestError error;
    private final GraphRequest next;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error, GraphRequest next) {
        this.jsonObject = jsonObject;
        this.error = error;
        this.next = next;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** Only the next page is known; null when this is the last. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        // PREVIOUS always gives null here, unlike the SDK, which can build the previous page's
        // request.
        return direction == PagingDirection.NEXT ? next : null;
    }
}
