/*
 * JAXB bean extending the connection status of ZAuthBean with the Salesforce values a client sends
 * or receives: connected app consumer key and secret, an optional custom domain, the instance URL,
 * the OAuth authorization code and redirect URI, the connected user's display and user names, and
 * sandbox and preview flags. ZAuthBean is annotated to deserialize as this class, so JSON read
 * through the base type arrives here with all these fields. Every member is a plain getter or
 * setter; nothing is validated or derived.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.quatatia.confluence.kb.beans.ZAuthBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Salesforce connection data as entered on the credentials screens or returned by the OAuth
 * callback, with the connected user's names.
 */
@XmlRootElement
public class SalesforceAuthBean extends ZAuthBean {
	@XmlElement
	private String consumerKey;
	/**
	 * Held as given in the bean; no encryption or masking happens here.
	 */
	@XmlElement
	private String consumerSecret;
	@XmlElement
	private String customDomain;
	@XmlElement
	private String instanceUrl;
	/**
	 * The authorization code is valid for one token exchange only, and the exchange must send the
	 * same redirect URI that was used to obtain it.
	 */
	@XmlElement
	private String code;
	@XmlElement
	private String redirectUri;
	@XmlElement
	private String displayName;
	@XmlElement
	private String userName;
	/**
	 * Both flags are primitives, so they read as false when the JSON leaves them out.
	 */
	@XmlElement
	private boolean sandbox;
	/**
	 * Distinguishes the preview connection from the main one; the request service keeps a separate
	 * token set for each.
	 */
	@XmlElement
	private boolean preview;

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

	public String getInstanceUrl() {
		return instanceUrl;
	}

	public void setInstanceUrl(String instanceUrl) {
		this.instanceUrl = instanceUrl;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}
}
