/*
 * Holds OAuth client identifiers and the requested scope as shared constants.
 */
package com.quatatia.confluence.kb.constants;

public class PackagedConnectedAppCredentialsConstants {

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String PREVIEW_USER_CLIENT_ID = "YOUR_PREVIEW_USER_CLIENT_ID";
    /**
     * Scopes are separated by spaces, as the OAuth scope parameter expects.
     */
    public static final String OAUTH_SCOPE = "api refresh_token";
}
