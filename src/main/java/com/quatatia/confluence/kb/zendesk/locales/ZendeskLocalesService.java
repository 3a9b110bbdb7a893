/*
 * Contract for fetching the Zendesk locale list as a response object.
 */
package com.quatatia.confluence.kb.zendesk.locales;

import com.quatatia.confluence.kb.zendesk.beans.ZendeskLocalesResponse;

public interface ZendeskLocalesService {

	ZendeskLocalesResponse pullZendeskLocales();
	
}
