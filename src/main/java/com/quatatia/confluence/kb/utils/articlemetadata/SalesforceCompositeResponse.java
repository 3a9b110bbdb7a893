/*
 * Holds a success flag and a JSON response body together; both are set once in the constructor and
 * are only read through getters afterward.
 */
package com.quatatia.confluence.kb.utils.articlemetadata;

import com.atlassian.json.jsonorg.JSONObject;

public class SalesforceCompositeResponse {

    private boolean success;
    private JSONObject response;

    public SalesforceCompositeResponse(boolean success, JSONObject response) {
        this.success = success;
        this.response = response;
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONObject getResponse() {
        return response;
    }
}
