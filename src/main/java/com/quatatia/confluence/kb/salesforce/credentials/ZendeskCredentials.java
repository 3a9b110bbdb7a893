package com.quatatia.confluence.kb.salesforce.credentials;

import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;

/**
 * Zendesk settings as held by the settings service: a copy of the bean, so callers may read it
 * as either type.
 */
public class ZendeskCredentials extends ZendeskCredentialsBean implements ZCredentials {

	public ZendeskCredentials(ZendeskCredentialsBean credentialsBean) {
		super(credentialsBean.getUrl(), credentialsBean.getUser(), credentialsBean.getApiToken());
		setZendeskLocales(credentialsBean.getZendeskLocales());
	}
}
