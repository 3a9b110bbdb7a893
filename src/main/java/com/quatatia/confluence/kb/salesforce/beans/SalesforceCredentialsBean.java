/*
 * Holds the settings for a Salesforce connection: consumer key and secret, a custom domain, tokens
 * and URLs, a sandbox flag, and a second, separate set of refresh token, access token and identity
 * URL prefixed preview. It is a plain mutable bean with a getter and setter per field and no
 * validation. Callers decide which token set to read and when to overwrite it, and the bean does
 * not tie one set to the other.
 */
package com.quatatia.confluence.kb.salesforce.beans;

public class SalesforceCredentialsBean {
	private String consumerKey;
	private String consumerSecret;
	private String customDomain;
	private String refreshToken;
	private String accessToken;
	private String instanceUrl;
	private String identityUrl;
	private boolean sandbox;
	private String previewRefreshToken;
	private String previewAccessToken;
	private String previewIdentityUrl;

	/**
	 * Takes the three values a caller supplies up front; every token and URL begins as an empty
	 * string and sandbox as false, so the string getters return non-null values until a setter is
	 * given null.
	 */
	public SalesforceCredentialsBean(String consumerKey, String consumerSecret, String customDomain) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.customDomain = customDomain;
		this.refreshToken = "";
		this.accessToken = "";
		this.instanceUrl = "";
		this.identityUrl = "";
		this.sandbox = false;
		this.previewRefreshToken = "";
		this.previewAccessToken = "";
		this.previewIdentityUrl = "";
	}

	/**
	 * No-argument form: all strings start empty rather than null and sandbox false, matching the
	 * other constructor apart from the first three fields.
	 */
	public SalesforceCredentialsBean() {
		this.consumerKey = "";
		this.consumerSecret = "";
		this.customDomain = "";
		this.refreshToken = "";
		this.accessToken = "";
		this.instanceUrl = "";
		this.identityUrl = "";
		this.sandbox = false;
		this.previewRefreshToken = "";
		this.previewAccessToken = "";
		this.previewIdentityUrl = "";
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

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getInstanceUrl() {
		return instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	public String getIdentityUrl() {
		return identityUrl;
	}

	public void setIdentityUrl(String identityUrl) {
		this.identityUrl = identityUrl;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public String getPreviewRefreshToken() {
		return previewRefreshToken;
	}

	public void setPreviewRefreshToken(String previewRefreshToken) {
		this.previewRefreshToken = previewRefreshToken;
	}

	public String getPreviewAccessToken() {
		return previewAccessToken;
	}

	public void setPreviewAccessToken(String previewAccessToken) {
		this.previewAccessToken = previewAccessToken;
	}

	public String getPreviewIdentityUrl() {
		return previewIdentityUrl;
	}

	public void setPreviewIdentityUrl(String previewIdentityUrl) {
		this.previewIdentityUrl = previewIdentityUrl;
	}

}
