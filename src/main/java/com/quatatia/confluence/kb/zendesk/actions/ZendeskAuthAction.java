package com.quatatia.confluence.kb.zendesk.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * Action behind the Zendesk authentication screen; it reads no input and always renders the view
 * mapped to "success".
 */
public class ZendeskAuthAction extends ConfluenceActionSupport {

	@Override
	public String execute() {
		return "success";
	}

}
