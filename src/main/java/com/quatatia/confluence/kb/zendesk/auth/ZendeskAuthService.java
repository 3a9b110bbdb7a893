/*
 * Checks and stores Zendesk credentials. Both working entry points go through testConnection,
 * which sends one authenticated GET to the current-user endpoint and writes the result into the
 * ZendeskAuthBean it was given: the connected flag, the HTTP code, and either the user's details
 * or error text. getStoredCredentialsAndTestConnection reads credentials from the Zendesk settings
 * service and only tests them. loginTestConnectionAndSave trims the URL and tests it; on success
 * it stores the credentials, pulls locales and stores them again with the locales attached.
 * testConnection reports failures through the bean's error fields and does not throw them.
 */
package com.quatatia.confluence.kb.zendesk.auth;

import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.beans.ZAuthBean;
import com.quatatia.confluence.kb.beans.ZAuthDeviceBean;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.credentials.ZendeskCredentials;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskAuthBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskLocalesResponse;
import com.quatatia.confluence.kb.zendesk.locales.ZendeskLocalesService;
import com.quatatia.confluence.kb.zendesk.locales.ZendeskLocalesServiceImpl;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ZendeskAuthService implements ZAuthService {

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Settings service for the Zendesk target, shared by the read path (getCredentials) and the
	 * save path (setCredentials).
	 */
	private ZSettingsService zdSettings = null;
	private ZRequestService zRequestService;
	private ZendeskLocalesService zdLocalesService;

	public ZendeskAuthService(ZSettingsManager zSettingsManager, ZRequestService zRequestService) {

		this.zRequestService = zRequestService;

		zdSettings = zSettingsManager.getSettingsService(Target.ZENDESK);
		// Built over the same request service; it is used only after a successful login, to attach
		// locales to the saved credentials.
		zdLocalesService = new ZendeskLocalesServiceImpl(this.zRequestService);
	}

	@Override
	public ZAuthBean getStoredCredentialsAndTestConnection() throws ZGeneralSecurityException {
		ZendeskAuthBean zdAuth = new ZendeskAuthBean();
		ZendeskCredentials zcb = (ZendeskCredentials) zdSettings.getCredentials();
		String url = zcb.getUrl();
		zdAuth.setUrl(url);
		if (url.compareTo("https://") != 0) {
			zdAuth.setUser(zcb.getUser());
			zdAuth.setApiToken(zcb.getApiToken());
			testConnection(zdAuth);
		}
		return zdAuth;
	}

	@Override
	public ZAuthBean loginTestConnectionAndSave(ZAuthBean input) throws GeneralSecurityException {
		ZendeskAuthBean zdAuth = (ZendeskAuthBean) input;
		String url = zdAuth.getUrl();
		// Only one trailing slash is removed, so a URL ending in "com/" becomes one ending in
		// "com", and the path that testConnection appends does not produce a double slash; a URL
		// ending in "//" would keep one slash.
		if (url.endsWith("/")) {
			// we remove the last slash symbol
			url = url.substring(0, url.length() - 1);
			zdAuth.setUrl(url);
		}
		testConnection(zdAuth);
		// Nothing is stored unless the test succeeded; on failure the caller gets the bean with
		// testConnection's HTTP code and error message.
		if (zdAuth.isConnected()) {
			ZendeskCredentialsBean zcb = new ZendeskCredentialsBean(zdAuth.getUrl(), zdAuth.getUser(),
					zdAuth.getApiToken());
			// The credentials are saved before the locale pull, so they stay stored even when that
			// pull then reports an error.
			zdSettings.setCredentials(new ZendeskCredentials(zcb));
			// Replaces the 200 left by testConnection with 0 once the credentials are saved.
			zdAuth.setHttpCode(0);
			ZendeskLocalesResponse zendeskLocalesResponse = zdLocalesService.pullZendeskLocales();
			// A locale error is copied into the bean while connected stays true, so the result is
			// a saved, connected login that also carries an error message.
			if (zendeskLocalesResponse.isError()) {
				zdAuth.setError(true);
				zdAuth.setErrorMessage(zendeskLocalesResponse.getErrorMessage());
			} else {
				// The same credentials bean, now holding the locales, is passed to setCredentials
				// a second time.
				zcb.setZendeskLocales(zendeskLocalesResponse.getZendeskLocales());
				zdSettings.setCredentials(new ZendeskCredentials(zcb));
			}
		}
		return zdAuth;
	}

	/**
	 * Call to Zendesk API to see if credentials are correct. This method doesn't save credentials. Every new credential
	 * request will be tested with this method
	 * 
	 * @param zdAuth
	 *            Connection credentials
	 */
	private void testConnection(ZendeskAuthBean zdAuth) {
		// Both flags are reset first, so a bean from an earlier test never keeps a stale connected
		// or error state.
		zdAuth.setConnected(false);
		zdAuth.setError(false);
		String eop = zdAuth.getUrl();
		eop += "/api/v2/users/me.json";
		HttpGet request = new HttpGet(eop);

		// Zendesk API-token Basic auth: user "u" and token "t" give "u/token:t", which is then
		// Base64-encoded. getBytes() uses the platform default charset.
		String token = zdAuth.getUser() + "/token:" + zdAuth.getApiToken();
		String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(token.getBytes());
		request.addHeader("Authorization", basicAuth);

		// A new client is built for each call and closed in the finally block, so no connection is
		// kept between tests.
		HttpClient client = HttpClientBuilder.create().build();
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			// The status code is recorded before the body is read, so it is kept even if reading
			// or parsing then throws.
			zdAuth.setHttpCode(code);
			String jsonString = EntityUtils.toString(response.getEntity());
			if (code == HttpStatus.SC_OK) {
				Map<String, Object> jsonObj = new HashMap<>();
				ObjectMapper mapper = new ObjectMapper();
				// A failure while parsing the body or reading the "user" fields, such as a missing
				// "user" object, happens before setConnected(true) and falls to the catch, which
				// leaves connected false and error set.
				jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {
				});
				@SuppressWarnings("unchecked")
				Map<String, Object> user = (Map<String, Object>) jsonObj.get("user");
				zdAuth.setUserName((String) user.get("name"));
				zdAuth.setUserRole((String) user.get("role"));
				zdAuth.setUserMail((String) user.get("email"));
				zdAuth.setConnected(true);

				String userPhotoUrl = null;
				// Without a photo, the photo URL is set to null, so no value from an earlier test
				// is kept.
				if (user.get("photo") != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> userPhoto = (Map<String, Object>) user.get("photo");
					userPhotoUrl = (String) userPhoto.get("content_url");
				}
				zdAuth.setUserPhotoUrl(userPhotoUrl);
			} else {
				// For a non-200 reply such as 401, the error message is the HTTP reason phrase and
				// connected stays false.
				zdAuth.setError(true);
				zdAuth.setErrorMessage(response.getStatusLine().getReasonPhrase());
			}
			logger.debug("Response Status: " + code);
			logger.debug("Response Body: " + jsonString);
		} catch (Exception e) {
			// Network, parsing and cast failures are reported as e.toString(), which includes the
			// exception class name, and are not propagated.
			zdAuth.setError(true);
			zdAuth.setErrorMessage(e.toString());
		} finally {
			request.releaseConnection();
			HttpClientUtils.closeQuietly(client);
		}
		logger.debug("Render error message: " + zdAuth.isError() + "(" + zdAuth.getErrorMessage() + ")");
	}

	@Override
	public ZAuthBean logout() {
		//no method yet
		return null;
	}

	@Override
	public ZAuthBean logout(boolean isPreview) {
		//no method yet
		return null;
	}

	@Override
	public ZAuthDeviceBean generateAndGetDeviceCode(boolean isSandbox, boolean isPreview) {
		//no method yet
		return null;
	}

	@Override
	public void authenticateAndAuthorizeDevice(boolean isSandbox, boolean isPreview, String userCode) {
		//no method yet		
	}

	@Override
	public ZAuthBean saveCredentials(ZAuthBean input) {
		//no method yet
		return null;
	}

	@Override
	public ZAuthBean getEncryptedStoredCredentials() throws ZGeneralSecurityException {
		//no method yet
		return null;
	}

	@Override
	public ZAuthBean saveEncryptedCredentials(ZAuthBean input) throws ZGeneralSecurityException {
		//no method yet
		return null;
	}

	@Override
	public ZAuthBean getPreviewUserStoreCredentialsAndTestConnection() {
		//no method yet
		return null;
	}

	@Override
	public List<String> getWarningMessagesAboutMissedRequisites() {
		// Always returns an empty, immutable list, so this service reports no missing-requisite
		// warnings.
		return Collections.emptyList();
	}

}
