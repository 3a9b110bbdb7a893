/*
 * Holds the settings for a Salesforce connection as plain fields and converts them to and from
 * SalesforceCredentialsBean. loadValuesFromSalesforceBean copies in the raw token and secret
 * fields, the consumer key, the custom domain, both identity URLs, the sandbox flag and the
 * instance URL. asBean copies the same fields back out, so a bean-to-object-to-bean round trip
 * keeps them. The decrypted fields take part in neither copy: they start null, are filled only
 * through their setters and are never carried into a bean.
 */
package com.quatatia.confluence.kb.salesforce.credentials;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceCredentialsBean;

public class SalesforceCredentials implements ZCredentials {
	
	/**
	 * These hold the values exactly as read from the bean. asBean writes them back, so changing
	 * one through its setter changes what the next asBean call returns.
	 */
	private String 	rawAuthAccessToken;
	private String 	rawAuthRefreshToken;
	private String 	rawConsumerSecret;
	/**
	 * Null until a caller sets them. Neither constructor nor asBean touches these three fields or
	 * the two decrypted preview fields below.
	 */
	private String	decryptedAuthAccessToken;
	private String	decryptedAuthRefreshToken;
	private String 	decryptedConsumerSecret;
	/**
	 * The preview tokens are kept apart from the auth tokens above and map to the bean's preview
	 * getters and setters, not to its access and refresh token properties.
	 */
	private String 	rawPreviewAccessToken;
	private String 	rawPreviewRefreshToken;
	private String	decryptedPreviewAccessToken;
	private String	decryptedPreviewRefreshToken;
	private String 	consumerKey;
	private String	customDomain;
	private String 	identityUrl;
	private String 	previewIdentityUrl;
	/**
	 * Primitive, so unlike every other field it cannot be null; a bean that never set it yields
	 * false.
	 */
	private boolean sandbox;
	private String 	instanceUrl;
	

	/* * * * * * * * * * * * * * * * *
	 * 
	 * 			CONSTRUCTORS
	 * 
	 * * * * * * * * * * * * * * * * */
	public SalesforceCredentials(SalesforceCredentialsBean credentialsBean) {
		// Copies every non-decrypted field from the given bean. A null bean makes the first getter
		// call throw a NullPointerException.
		loadValuesFromSalesforceBean(credentialsBean);
	}
	
	public SalesforceCredentials() {
		// Loads from a freshly constructed bean, so the fields take whatever defaults
		// SalesforceCredentialsBean gives a new instance.
		loadValuesFromSalesforceBean(new SalesforceCredentialsBean());
	}
	
	/**
	 * Private and called only from the constructors. A new field must be added both here and in
	 * asBean, or it is lost in the round trip.
	 */
	private void loadValuesFromSalesforceBean(SalesforceCredentialsBean sfCredentialsBean) {
		this.rawAuthAccessToken = sfCredentialsBean.getAccessToken();
		this.rawAuthRefreshToken = sfCredentialsBean.getRefreshToken();
		this.rawConsumerSecret = sfCredentialsBean.getConsumerSecret();
		this.rawPreviewAccessToken = sfCredentialsBean.getPreviewAccessToken();
		this.rawPreviewRefreshToken = sfCredentialsBean.getPreviewRefreshToken();
		this.consumerKey = sfCredentialsBean.getConsumerKey();
		this.customDomain = sfCredentialsBean.getCustomDomain();
		this.identityUrl = sfCredentialsBean.getIdentityUrl();
		this.previewIdentityUrl = sfCredentialsBean.getPreviewIdentityUrl();
		this.sandbox = sfCredentialsBean.isSandbox();
		this.instanceUrl = sfCredentialsBean.getInstanceUrl();
	}
	
	public SalesforceCredentialsBean asBean() {
		// Builds a new bean on every call, so later setter calls on the returned bean do not flow
		// back into this object.
		SalesforceCredentialsBean credentialsBean = new SalesforceCredentialsBean();
		credentialsBean.setAccessToken(this.rawAuthAccessToken);
		credentialsBean.setRefreshToken(this.rawAuthRefreshToken);
		credentialsBean.setConsumerSecret(this.rawConsumerSecret);
		credentialsBean.setPreviewAccessToken(this.rawPreviewAccessToken);
		credentialsBean.setPreviewRefreshToken(this.rawPreviewRefreshToken);
		credentialsBean.setConsumerKey(this.consumerKey);
		credentialsBean.setCustomDomain(this.customDomain);
		credentialsBean.setIdentityUrl(this.identityUrl);
		credentialsBean.setPreviewIdentityUrl(this.previewIdentityUrl);
		credentialsBean.setSandbox(this.sandbox);
		credentialsBean.setInstanceUrl(this.instanceUrl);
		
		return credentialsBean;
	}
	
	
	
	/* * * * * * * * * * * * * * * *
	 * 
	 * 			GETTERS/SETTERS
	 * 
	 * * * * * * * * * * * * * * * */
	public String getRawAuthAccessToken() {
		return this.rawAuthAccessToken;
	}
	public void setRawAuthAccessToken(String authAccessToken) {
		this.rawAuthAccessToken = authAccessToken;
	}
	public String getRawAuthRefreshToken() {
		return this.rawAuthRefreshToken;
	}
	public void setRawAuthRefreshToken(String authRefreshToken) {
		this.rawAuthRefreshToken = authRefreshToken;
	}
	public String getRawConsumerSecret() {
		return this.rawConsumerSecret;
	}
	public void setRawConsumerSecret(String consumerSecret) {
		this.rawConsumerSecret = consumerSecret;
	}
	/**
	 * Returns null unless setDecryptedAuthAccessToken has been called, since loading from a bean
	 * never fills it. The same holds for every decrypted getter.
	 */
	public String getDecryptedAuthAccessToken() {
		return this.decryptedAuthAccessToken;
	}
	public void setDecryptedAuthAccessToken(String decryptedAuthAccessToken) {
		this.decryptedAuthAccessToken = decryptedAuthAccessToken;
	}
	public String getDecryptedAuthRefreshToken() {
		return this.decryptedAuthRefreshToken;
	}
	public void setDecryptedAuthRefreshToken(String decryptedAuthRefreshToken) {
		this.decryptedAuthRefreshToken = decryptedAuthRefreshToken;
	}
	public String getDecryptedConsumerSecret() {
		return this.decryptedConsumerSecret;
	}
	public void setDecryptedConsumerSecret(String decryptedConsumerSecret) {
		this.decryptedConsumerSecret = decryptedConsumerSecret;
	}
	public String getRawPreviewAccessToken() {
		return this.rawPreviewAccessToken;
	}
	public void setRawPreviewAccessToken(String rawPreviewAccessToken) {
		this.rawPreviewAccessToken = rawPreviewAccessToken;
	}
	public String getRawPreviewRefreshToken() {
		return this.rawPreviewRefreshToken;
	}
	public void setRawPreviewRefreshToken(String rawPreviewRefreshToken) {
		this.rawPreviewRefreshToken = rawPreviewRefreshToken;
	}
	public String getDecryptedPreviewAccessToken() {
		return this.decryptedPreviewAccessToken;
	}
	public void setDecryptedPreviewAccessToken(String decryptedPreviewAccessToken) {
		this.decryptedPreviewAccessToken = decryptedPreviewAccessToken;
	}
	public String getDecryptedPreviewRefreshToken() {
		return this.decryptedPreviewRefreshToken;
	}
	public void setDecryptedPreviewRefreshToken(String decryptedPreviewRefreshToken) {
		this.decryptedPreviewRefreshToken = decryptedPreviewRefreshToken;
	}
	public String getConsumerKey() {
		return this.consumerKey;
	}
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	public String getCustomDomain() {
		return this.customDomain;
	}
	public void setCustomDomain(String customDomain) {
		this.customDomain = customDomain;
	}
	public String getPreviewIdentityUrl() {
		return this.previewIdentityUrl;
	}
	public void setPreviewIdentityUrl(String previewIdentityUrl) {
		this.previewIdentityUrl = previewIdentityUrl;
	}
	public boolean isSandbox() {
		return this.sandbox;
	}
	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}
	public String getIdentityUrl() {
		return this.identityUrl;
	}
	public void setIdentityUrl(String identityUrl) {
		this.identityUrl = identityUrl;
	}
	public String getInstanceUrl() {
		return this.instanceUrl;
	}
	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}
}
