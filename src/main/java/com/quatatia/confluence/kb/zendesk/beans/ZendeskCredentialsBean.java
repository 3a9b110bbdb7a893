/*
 * Zendesk credentials: the URL and user are passed to the ZCredentialsBean constructor, and this
 * class adds an API token and optional locales.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import com.quatatia.confluence.kb.settings.beans.ZCredentialsBean;

public class ZendeskCredentialsBean extends ZCredentialsBean {

	private String apiToken;
	/**
	 * Null until setZendeskLocales is called; ZendeskAuthService sets it only after a successful
	 * locale pull.
	 */
	private ZendeskLocalesBean zendeskLocales;

	public ZendeskCredentialsBean(String url, String user, String apiToken) {
		super(url, user);
		this.apiToken = apiToken;
	}

	public ZendeskCredentialsBean() {
		super();
		// The no-arg form starts with an empty token rather than null.
		this.apiToken = "";
	}

	/**
	 * @return the apiToken
	 */
	public String getApiToken() {
		return apiToken;
	}

	/**
	 * @param apiToken
	 *            the apiToken to set
	 */
	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public ZendeskLocalesBean getZendeskLocales() {
		return zendeskLocales;
	}

	public void setZendeskLocales(ZendeskLocalesBean zendeskLocales) {
		this.zendeskLocales = zendeskLocales;
	}

}
