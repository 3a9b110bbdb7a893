/*
 * Turns a failed Salesforce HTTP exchange, or a thrown cause, into a readable exception. The
 * constructors record a caller-supplied action prefix, the status code and the raw body. When the
 * body looks like JSON, it is parsed once in the constructor to fill the error code and message
 * fields. getMessage and getDetailsMessage then pick the richest text available: a Salesforce
 * error code first, then the HTTP status, and otherwise the superclass message. Known codes, such
 * as an over-long string or an Apex license failure, are reworded during parsing.
 */
package com.quatatia.confluence.kb.salesforce.exceptions;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.json.jsonorg.JSONTokener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class ZResponseErrorException extends Exception {

    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Default stored when a JSON error object has no "errorCode". The message builders treat it
     * like an empty code and fall back to the status.
     */
    private static final String NO_ERROR_CODE = "NO_ERROR_CODE";
    private static final String ERROR_CODE_STRING_TOO_LONG = "STRING_TOO_LONG";
    private static final String APEX_ERROR = "APEX_ERROR";
    private static final String LICENSE_EXCEPTION = "System.LicenseException";

    public static final String LICENSE_EXPIRED_MESSAGE = "Your quataTia Knowledge:Bridge license has expired";

    /**
     * -1 means no status was known. The message builders only use the status when it is above
     * zero.
     */
    private int statusCode = -1;
    private String rawResponse = "";
    private String sfErrorCode = "";
    private String sfErrorMessage = "";
    private String actionErrorMessage = "";
    private String msg = "";

    /**
     * httpResponse may be null. The status, the status-line text and the Content-Type check are
     * then skipped, and getMessage falls back to the superclass text "Salesforce request error".
     */
    public ZResponseErrorException(HttpResponse httpResponse, String responseContent, String errorMessage) {
        super("Salesforce request error");
        if (errorMessage != null && !errorMessage.isEmpty()) {
            actionErrorMessage = errorMessage + ". Request Error: ";
        } else {
            actionErrorMessage = "Request Error: ";
        }
        if (httpResponse != null && httpResponse.getStatusLine() != null) {
            statusCode = httpResponse.getStatusLine().getStatusCode();
            msg = "Request Error: " + httpResponse.getStatusLine();
        }
        if (responseContent != null) {
            rawResponse = responseContent;
        }

        Header contentTypeHeader = httpResponse != null ? httpResponse.getFirstHeader("Content-Type") : null;
        // The error body is either a JSON object or a JSON array of objects;
        // only "message" and "errorCode" are relevant for us.
        if (contentTypeHeader != null && contentTypeHeader.getValue().toLowerCase().startsWith("application/json") && !rawResponse.isEmpty()) {
            // The content-type check lowercases the value and matches its prefix, so
            // "application/json; charset=UTF-8" is parsed too.
            processRawResponse();
        }
    }
    
    /**
     * Unlike the response-based constructor, msg here holds only the number. For example, status
     * 404 gives "Request Error: 404".
     */
    public ZResponseErrorException(int statusCode, String responseContent, String errorMessage) {
        super("Salesforce request error");
        if (errorMessage != null && !errorMessage.isEmpty()) {
            actionErrorMessage = errorMessage + ". Request Error: ";
        } else {
            actionErrorMessage = "Request Error: ";
        }
        this.statusCode = statusCode;
        msg = "Request Error: " + statusCode;
        if (responseContent != null) {
            rawResponse = responseContent;
        }

        // The error body is either a JSON object or a JSON array of objects;
        // only "message" and "errorCode" are relevant for us.
        if (!rawResponse.isEmpty()) {
            // With only a status code there is no content type to check, so any non-empty body is
            // tried as JSON.
            processRawResponse();
        }
    }

    /**
     * The cause must be non-null because its message is read immediately. statusCode stays -1 and
     * no body is parsed, so getMessage always ends in the cause's message.
     */
    public ZResponseErrorException(String errorMessage, Throwable cause) {
        super(cause.getMessage(), cause);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            actionErrorMessage = errorMessage + ". Request Problem: ";
        } else {
            actionErrorMessage = "Request Problem: ";
        }
    }

    /**
     * Longer diagnostic text. It shows the Salesforce code and message when a real code was
     * parsed, otherwise the status line plus the raw body, and otherwise the superclass message.
     */
    public String getDetailsMessage() {
        if (!sfErrorCode.isEmpty() && !NO_ERROR_CODE.equals(sfErrorCode)) {
            return msg + " - Error Code: " + sfErrorCode + " with Message: " + sfErrorMessage;
        } else if (statusCode > 0) {
            return msg + " - Raw Response: " + rawResponse;
        } else {
            return "Salesforce Request failed: " + super.getMessage();
        }
    }

    /**
     * Throwable.toString uses getLocalizedMessage, so this makes printed exceptions show the built
     * message too.
     */
    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    /**
     * For example, errorMessage "Publish failed" with a body of {"errorCode":"X","message":"Y"}
     * gives "Publish failed. Request Error: Y (X)". The same call with no code and status 400
     * gives "Publish failed. Request Error: 400".
     */
    @Override
    public String getMessage() {
        if (!sfErrorCode.isEmpty() && !NO_ERROR_CODE.equals(sfErrorCode)) {
            return actionErrorMessage + sfErrorMessage + " (" + sfErrorCode + ")";
        } else if (statusCode > 0) {
            return actionErrorMessage + statusCode;
        } else {
            return actionErrorMessage + super.getMessage();
        }
    }

    /**
     * Only the first element is used. If it is not a JSON object, optJSONObject yields null and
     * the null check in processJsonObjError leaves the fields empty.
     */
    private void processJsonArrayError(JSONArray jsonArray) {
        if (jsonArray.length() > 1) {
            logger.warn("Error response array has more than 1 element. Ignoring other elements. Raw response: " + rawResponse);
        }
        if (jsonArray.length() > 0) {
            processJsonObjError(jsonArray.optJSONObject(0));
        }
    }

    /**
     * Reads the error out of the raw body when it is a JSON object or array. If parsing fails,
     * the exception keeps only the status and the raw body.
     */
    private void processRawResponse() {
        Object json = null;
        try {
            JSONTokener jsonToken = new JSONTokener(rawResponse);
            json = jsonToken.nextValue();
        } catch (Exception e) {
            logger.warn("Seems like response is not valid JSON", e);
        }
        // A parse failure leaves json null, and a bare string or number matches neither branch, so
        // in those cases the error fields stay empty.
        if (json instanceof JSONObject) {
            processJsonObjError((JSONObject) json);
        } else if (json instanceof JSONArray) {
            processJsonArrayError((JSONArray) json);
        }
    }

    /**
     * Missing keys fall back to NO_ERROR_CODE and a generic message. Because of this, an object
     * without "errorCode" still makes getMessage fall back to the status.
     */
    private void processJsonObjError(JSONObject jsonObj) {
        if (jsonObj != null) {
            sfErrorCode = jsonObj.optString("errorCode", NO_ERROR_CODE);
            sfErrorMessage = jsonObj.optString("message", "Unknown salesforce error");
            // Handling known codes for better messages
            if (sfErrorCode.equals(ERROR_CODE_STRING_TOO_LONG)) {
                String newErrorMessage = "Could not update Article. Body data value too large. ";
                // For example, "data value too large: x (max length=32768)" becomes "Could not
                // update Article. Body data value too large. (max length=32768)". Without the
                // marker, only the fixed sentence is kept.
                int startIndex = sfErrorMessage.indexOf("(max length=");
                int endIndex = sfErrorMessage.indexOf(")", startIndex) + 1;
                if (startIndex > 0 && endIndex > startIndex) {
                    newErrorMessage += sfErrorMessage.substring(startIndex, endIndex);
                }
                sfErrorMessage = newErrorMessage;
            } else if (sfErrorCode.equals(APEX_ERROR) && sfErrorMessage.startsWith(LICENSE_EXCEPTION)) {
                sfErrorMessage = LICENSE_EXPIRED_MESSAGE;
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getSfErrorCode() {
        return sfErrorCode;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
