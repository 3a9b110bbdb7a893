/*
 * Handles the form that edits the stored OAuth consumer key, consumer secret and custom domain.
 * Actions are matched case-insensitively: "return" leaves at once with the RETURN result, and
 * "save" builds a new credentials bean from the form and stores it. Every other request, and a
 * save that succeeds, reloads the stored credentials. Key and secret are then replaced by a
 * placeholder, so the form never receives the stored values; a placeholder submitted unchanged is
 * swapped back for the stored value when saving.
 */
package com.quatatia.confluence.kb.salesforce.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;

import java.security.GeneralSecurityException;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class SalesforceOAuthCredentialsAction extends ConfluenceActionSupport {

	private final ZAuthService zAuthService;

	private final static String SAVE_ACTION = "save";
	private final static String RETURN_ACTION = "return";
	private final static String RETURN = "return";

	// Oauth Variables
	private String consumerKey;
	private String consumerSecret;
	private String customDomain;
	
	private String action;
	private String message;
	
	/**
	 * Marker the form carries instead of a stored key or secret; it is "" when nothing is stored.
	 */
	private static String USE_STORED_VALUE="use_stored_value";

	@Inject
	public SalesforceOAuthCredentialsAction(ZAuthService zAuthService) {
		this.zAuthService = zAuthService;
	}

	public String execute() {
		if (!StringUtils.isEmpty(action) && action.equalsIgnoreCase(RETURN_ACTION)) {
			return RETURN;
		}

		if (!StringUtils.isEmpty(action) && action.equalsIgnoreCase(SAVE_ACTION)) {
			SalesforceAuthBean salesforceStoredAuthBean;
			try {
				// Loaded before saving so any field still holding the placeholder can be replaced
				// by its stored value.
				salesforceStoredAuthBean = (SalesforceAuthBean) zAuthService.getStoredCredentialsAndTestConnection();
			} catch (ZGeneralSecurityException e) {
				message = "Could not load auth credentials." +e.getMessage();
				return SUCCESS;
			}
			if(USE_STORED_VALUE.equals(consumerKey)) {
				consumerKey = salesforceStoredAuthBean.getConsumerKey();
			}
			if(USE_STORED_VALUE.equals(consumerSecret)) {
				consumerSecret = salesforceStoredAuthBean.getConsumerSecret();
			}
			// Only key, secret and domain are set on the new bean before it is saved.
			SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
			salesforceAuthBean.setConsumerKey(consumerKey.trim());
			salesforceAuthBean.setConsumerSecret(consumerSecret.trim());
			if (customDomain.endsWith("/")) {
				customDomain = customDomain.substring(0, customDomain.length()-1);
			}
			salesforceAuthBean.setCustomDomain(customDomain);
			try {
				zAuthService.saveCredentials(salesforceAuthBean);
			} catch (GeneralSecurityException | ZGeneralSecurityException e) {
				message = "Could not save auth credentials." +e.getMessage();
				return SUCCESS;
			}
			message = "OAuth Credentials saved successfully.";
		}
		// Reached both without an action and after a successful save, so the form always shows
		// what is now stored.
		SalesforceAuthBean salesforceAuthBean;
		try {
			salesforceAuthBean = (SalesforceAuthBean) zAuthService.getStoredCredentialsAndTestConnection();
		} catch (ZGeneralSecurityException e) {
			message = "Could not load auth credentials." +e.getMessage();
			return SUCCESS;
		}
		// Any non-empty stored value is shown as the placeholder, an empty or missing one as "".
		consumerKey = StringUtils.isEmpty(salesforceAuthBean.getConsumerKey()) ? "" : USE_STORED_VALUE;
		consumerSecret = StringUtils.isEmpty(salesforceAuthBean.getConsumerSecret()) ? "" : USE_STORED_VALUE;
		customDomain = salesforceAuthBean.getCustomDomain();

		return SUCCESS;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getCustomDomain() {
		return customDomain;
	}

	public void setCustomDomain(String customDomain) {
		this.customDomain = customDomain;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
