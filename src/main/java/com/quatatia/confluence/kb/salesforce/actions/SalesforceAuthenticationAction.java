/*
 * Drives the Salesforce connection settings page: each request reloads the stored credentials,
 * tests the connection and fills the getters the page reads. execute() derives display values
 * (signed-in user, default language, article type, joined warning text), builds the encoded OAuth
 * callback URL and keeps one random OAuth state per HTTP session. It then calls executePreview(),
 * which may first save preview credentials submitted with the form before reading and testing the
 * preview user's connection. A failure while loading the credentials or the warnings returns
 * early, leaving every later field unset, while a preview failure fills only previewErrorMessage.
 */
package com.quatatia.confluence.kb.salesforce.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.opensymphony.webwork.ServletActionContext;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.StringJoiner;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class SalesforceAuthenticationAction extends ConfluenceActionSupport {

	private final SettingsManager settingsManager;
	private final ZSettingsService zSettingsService;
	private final ZAuthService zAuthService;

	private final static String LOGOUT_ACTION = "logout";
	/**
	 * Session attribute holding the value that ends the OAuth state of this session's sign-in
	 * links; the callback accepts only a state that ends with it.
	 */
	public final static String OAUTH_STATE = "kb.salesforce.oauth.state";

	// Normal variables
	private String consumerKey;
	private String customDomain;
	private String redirectUri;
	private String oauthState;
	/**
	 * Default scope list shown to the page; the setter lets a request replace it.
	 */
	private String sfOAuthScope = "api refresh_token";
	private String loggedUser;
	private String instanceURL;
	private boolean connected;

	private String action;
	private String message;
	private String warningMessage;
	private String errorMessage;
	private String defaultLanguage;
	private String articleType;

	private boolean useTokenAuthentication;

	// Preview variables
	private final static String PREVIEW_SAVE_ACTION = "preview_save";
	private final static String PREVIEW_LOGOUT_ACTION = "preview_logout";
	private String previewMessage;
	private String previewErrorMessage;
	private String previewCustomDomain;
	private String previewConsumerKey;
	private String previewRedirectUri;
	private boolean previewConnected;
	private String previewloggedUser;
	private boolean previewIsSandbox;

	/**
	 * The settings service is fetched from ZSettingsManager once here and reused for every
	 * getGeneralSettings() call.
	 */
	@Inject
	public SalesforceAuthenticationAction(SettingsManager settingsManager, ZAuthService zAuthService, ZSettingsManager zSettingsManager) {
		this.settingsManager = settingsManager;
		this.zSettingsService = zSettingsManager.getSettingsService();
		this.zAuthService = zAuthService;
	}

	@Override
	public String execute() throws UnsupportedEncodingException {
		SalesforceAuthBean salesforceAuthBean;
		try {
			// Besides reading the credentials, this call tests them, so the page reflects the
			// connection as it stands now.
			salesforceAuthBean = (SalesforceAuthBean) zAuthService.getStoredCredentialsAndTestConnection();
		} catch (ZGeneralSecurityException e) {
			errorMessage = "Could not get auth credentials." +e.getMessage();
			// Returning here skips the redirect URI, the OAuth state and the preview, so those
			// getters stay null for the page.
			return SUCCESS;
		}
		consumerKey = salesforceAuthBean.getConsumerKey();
		customDomain = salesforceAuthBean.getCustomDomain();
		instanceURL = salesforceAuthBean.getInstanceUrl();
		connected = salesforceAuthBean.isConnected();
		// No stored consumer key (null or "") switches the page to token authentication; any
		// non-empty key means OAuth.
		useTokenAuthentication = StringUtils.isEmpty(consumerKey);

		if (connected) {
			SalesforceGeneralSettingsBean generalSettingsBean = this.zSettingsService.getGeneralSettings();
			// Both parts are required; if either the languages or the article type is missing,
			// both fields fall back to "" rather than showing half of the pair.
			if (generalSettingsBean.getLanguages()!=null && generalSettingsBean.getArticleType()!=null) {
				defaultLanguage = generalSettingsBean.getLanguages().getDefaultLanguage();
				articleType = generalSettingsBean.getArticleType().getObjectName();
			} else {
				defaultLanguage = "";
				articleType = "";
			}
		}
		else {
			defaultLanguage = "";
			articleType = "";
		}

		// Warnings are separated by an empty paragraph and later wrapped in one outer paragraph,
		// so warnings "A" and "B" become "<p>A<p></p>B</p>".
		StringJoiner warningMessages = new StringJoiner("<p></p>");
		if (connected) {
			// Shown as "Display Name (username)"; it stays null when there is no connection.
			loggedUser = salesforceAuthBean.getDisplayName()+" ("+salesforceAuthBean.getUserName()+")";
			try {
				for (String warningMessage : zAuthService.getWarningMessagesAboutMissedRequisites()) {
					warningMessages.add(warningMessage);
				}
			} catch (ZGeneralSecurityException e) {
				errorMessage = "Could not get warning messages about missing requisites." +e.getMessage();
				// As with the credential failure, this early return leaves the redirect URI, the
				// OAuth state and the preview fields unset.
				return SUCCESS;
			}
		}
		redirectUri = URLEncoder.encode(settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/servlet/oauth/_callback", StandardCharsets.UTF_8.name());
		HttpSession session = ServletActionContext.getRequest().getSession();
		// The UUID is created only on the first visit in a session, so every later page load in
		// that session reuses the same state.
		if (session.getAttribute(OAUTH_STATE) == null) {
			session.setAttribute(OAUTH_STATE, UUID.randomUUID().toString());
		}
		oauthState = (String) session.getAttribute(OAUTH_STATE);

		// Preview failures are reported in their own field and keep this message.
		if (salesforceAuthBean.isError()) {
			errorMessage = salesforceAuthBean.getErrorMessage();
		}
		// A StringJoiner with no added elements has length 0, so the warning stays null when there
		// are no warnings.
		if (warningMessages.length()>0) {
			this.warningMessage = "<p>" + warningMessages.toString() + "</p>";
		}

		// Preview failures only set the preview error; the main connection fields stay filled.
		try {
			executePreview();
		} catch (ZGeneralSecurityException | GeneralSecurityException e) {
			previewErrorMessage = "Could not execute preview authentication." + e.getMessage();
		}
		return SUCCESS;
		
	}
	
	/**
	 * On a case-insensitive "preview_save" action, the submitted preview key and domain are saved
	 * over the stored credentials, which keep their secret and tokens, before the preview user's
	 * credentials are read and tested.
	 */
	private void executePreview() throws UnsupportedEncodingException, ZGeneralSecurityException, GeneralSecurityException {
		if (!StringUtils.isEmpty(action) && action.equalsIgnoreCase(PREVIEW_SAVE_ACTION)) {
			SalesforceAuthBean salesforceAuthBean = (SalesforceAuthBean) zAuthService.getEncryptedStoredCredentials();
			salesforceAuthBean.setConsumerKey(previewConsumerKey);
			salesforceAuthBean.setCustomDomain(previewCustomDomain);
			zAuthService.saveEncryptedCredentials(salesforceAuthBean);
			previewMessage = "Preview OAuth Credentials saved successfully.";
		}
		// Runs on every request, not only after a save, so the preview fields always show the
		// stored preview state.
		SalesforceAuthBean salesforcePrevAuthBean = (SalesforceAuthBean) zAuthService.getPreviewUserStoreCredentialsAndTestConnection();
		previewConsumerKey = salesforcePrevAuthBean.getConsumerKey();
		previewCustomDomain = salesforcePrevAuthBean.getCustomDomain();
		previewIsSandbox = salesforcePrevAuthBean.isSandbox();
		// Whether the preview is connected is judged only by a non-empty user name, not by a
		// connection flag.
		previewConnected = !StringUtils.isEmpty(salesforcePrevAuthBean.getUserName());
		if (previewConnected) {
			// Left null when the preview user is not connected.
			previewloggedUser = salesforcePrevAuthBean.getDisplayName() + " (" + salesforcePrevAuthBean.getUserName() + ")";
		}
		// Same encoded callback URL as the main redirectUri.
		previewRedirectUri = URLEncoder.encode(settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/servlet/oauth/_callback", StandardCharsets.UTF_8.name());

	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getCustomDomain() {
		return customDomain;
	}

	public void setCustomDomain(String customDomain) {
		this.customDomain = customDomain;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getOauthState() {
		return oauthState;
	}

	public String getSfOAuthScope() {
		return sfOAuthScope;
	}

	public void setSfOAuthScope(String sfOAuthScope) {
		this.sfOAuthScope = sfOAuthScope;
	}

	public String getLoggedUser() {
		return loggedUser;
	}

	public void setLoggedUser(String loggedUser) {
		this.loggedUser = loggedUser;
	}

	public String getInstanceURL() {
		return instanceURL;
	}

	public void setInstanceURL(String instanceURL) {
		this.instanceURL = instanceURL;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public String getArticleType() {
		return articleType;
	}

	public void setArticleType(String articleType) {
		this.articleType = articleType;
	}

	public String getPreviewMessage() {
		return previewMessage;
	}

	public void setPreviewMessage(String previewMessage) {
		this.previewMessage = previewMessage;
	}

	public String getPreviewErrorMessage() {
		return previewErrorMessage;
	}

	public void setPreviewErrorMessage(String previewErrorMessage) {
		this.previewErrorMessage = previewErrorMessage;
	}

	public String getPreviewCustomDomain() {
		return previewCustomDomain;
	}

	public void setPreviewCustomDomain(String previewCustomDomain) {
		this.previewCustomDomain = previewCustomDomain;
	}

	public String getPreviewConsumerKey() {
		return previewConsumerKey;
	}

	public void setPreviewConsumerKey(String previewConsumerKey) {
		this.previewConsumerKey = previewConsumerKey;
	}

	public String getPreviewRedirectUri() {
		return previewRedirectUri;
	}

	public void setPreviewRedirectUri(String previewRedirectUri) {
		this.previewRedirectUri = previewRedirectUri;
	}

	public boolean isPreviewConnected() {
		return previewConnected;
	}

	public void setPreviewConnected(boolean previewConnected) {
		this.previewConnected = previewConnected;
	}

	public String getPreviewloggedUser() {
		return previewloggedUser;
	}

	public void setPreviewloggedUser(String previewloggedUser) {
		this.previewloggedUser = previewloggedUser;
	}

	public boolean isPreviewIsSandbox() {
		return previewIsSandbox;
	}

	public void setPreviewIsSandbox(boolean previewIsSandbox) {
		this.previewIsSandbox = previewIsSandbox;
	}

	public boolean isUseTokenAuthentication() {
		return useTokenAuthentication;
	}

	public void setUseTokenAuthentication(boolean useTokenAuthentication) {
		this.useTokenAuthentication = useTokenAuthentication;
	}

}
