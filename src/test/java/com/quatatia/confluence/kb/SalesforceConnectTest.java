/*
 * Exercises the Salesforce connection end to end through the plug-in's admin screens, OAuth
 * callback and auth REST endpoints, then reads the outcome from beans taken from host or from REST
 * answers. Signing in goes through the SalesforceTestBase helpers: credentials are saved, the
 * state is taken from the connection screen, and the authorize redirect is replayed to the
 * callback. The tests cover the web-server and device flows, a callback with an unknown state,
 * logout, the custom-domain check, the licence endpoint and the token refresh after an expired
 * session. Each test that needs a connection calls connect() itself rather than depending on
 * another test.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.salesforce.auth.SalesforceAuthService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;

import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

class SalesforceConnectTest extends SalesforceTestBase {

	@Test
	void webServerFlowConnectsMainAndPreviewUser() throws Exception {
		// connect() asserts that the callback's redirect carries message=, so a failed sign-in
		// stops the test here.
		connect();
		SalesforceAuthService auth = host.getBean(SalesforceAuthService.class);
		// Reads the main, non-preview credentials that the callback stored, and tests them against
		// the Salesforce server.
		SalesforceAuthBean main = (SalesforceAuthBean) auth.getStoredCredentialsAndTestConnection();
		assertTrue(main.isConnected());
		assertEquals("integration@example.org", main.getUserName());
		// The body field is expected to be Body__c right after connecting, although this test
		// never saves the general settings screen.
		assertEquals("Body__c", host.getBean(ZSettingsManager.class).getSettingsService().getGeneralSettings().getArticleBody().getName());
		// A state starting with "preview" becomes "preview_<session>", which sends the callback to
		// the preview user; there success shows as previewMessage= instead of message=.
		assertTrue(connect("preview").contains("previewMessage="));
		assertEquals("Integration User", ((SalesforceAuthBean) auth.getPreviewUserStoreCredentialsAndTestConnection()).getDisplayName());
	}

	@Test
	void callbackRefusesASignInThisSessionDidNotStart() throws Exception {
		saveCredentials();
		// Logout first, so that no earlier connection could make the configured check below pass.
		call("POST", "/rest/kb/1.0/auth/logout/?isPreview=false", null);
		// The bare state "production" lacks the session part that the connection screen hands out,
		// so the callback must answer with errorMessage= and store no tokens.
		assertTrue(signIn("production").contains("errorMessage="));
		assertFalse(host.getBean(ZSettingsManager.class).isConfigured());
	}

	@Test
	void deviceFlowConnectsOnceTheUserCodeIsApproved() throws Exception {
		connect();
		call("POST", "/rest/kb/1.0/auth/logout/?isPreview=false", null);
		JsonNode device = json(call("GET", "/rest/kb/1.0/auth/get-device-token", null));
		String userCode = device.path("userCode").getTextValue();
		// The verification URI is absolute on the Salesforce host, so its prefix is cut off for
		// sf(); the POST approves the user code the way the signed-in user would.
		assertEquals(200, sf("POST", device.path("verificationUri").getTextValue().substring(host.getSalesforceUrl().length()) + "?user_code=" + userCode).statusCode());
		// Once the code is approved, authenticate-device exchanges the same user code for tokens,
		// which makes the plug-in configured.
		assertEquals(200, call("POST", "/rest/kb/1.0/auth/authenticate-device?user_code=" + userCode, null).statusCode());
		assertTrue(host.getBean(ZSettingsManager.class).isConfigured());
	}

	@Test
	void logoutForgetsTheTokens() throws Exception {
		connect();
		call("POST", "/rest/kb/1.0/auth/logout/?isPreview=false", null);
		assertFalse(host.getBean(ZSettingsManager.class).isConfigured());
		connect();
		// Logout without the isPreview parameter also answers 200 and drops the main connection.
		assertEquals(200, call("POST", "/rest/kb/1.0/auth/logout/", null).statusCode());
		assertFalse(host.getBean(ZSettingsManager.class).isConfigured());
	}

	@Test
	void customDomainIsValidWhenItRedirectsToItsLogin() throws Exception {
		// The domain goes through enc() because it holds ':' and '/'; isValid is expected true
		// because this host redirects to its own login page.
		assertTrue(json(call("GET", "/rest/kb/1.0/auth/check-url?url=" + enc(host.getSalesforceUrl()), null)).path("isValid").getBooleanValue());
	}

	@Test
	void licenceStatusShowsTheRefusal() throws Exception {
		connect();
		HttpResponse<String> licence = call("GET", "/rest/kb/1.0/sfdc-utils/isSfdcLicensed", null);
		// A licence refusal from Salesforce must surface as a non-200 answer with the server's
		// message in the body.
		assertNotEquals(200, licence.statusCode());
		assertTrue(licence.body().contains("license has expired"), licence.body());
	}

	@Test
	void expiredSessionIsRefreshedAndTheCallRetried() throws Exception {
		connect();
		// Marks the current session expired on the Salesforce side, so the next API call fails
		// first; a 200 holding Hardware shows that the plug-in refreshed its token and retried the
		// call.
		sf("POST", "/standin/expire");
		HttpResponse<String> categories = call("GET", "/rest/kb/1.0/sfdc-utils/metadata/all-categories", null);
		assertEquals(200, categories.statusCode());
		assertTrue(categories.body().contains("Hardware"));
	}
}
