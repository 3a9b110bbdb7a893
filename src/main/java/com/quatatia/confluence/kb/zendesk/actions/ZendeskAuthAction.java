package com.quatatia.confluence.kb.zendesk.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.quatatia.confluence.kb.auth.ZAuthManager;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskAuthBean;

import javax.inject.Inject;

/**
 * Action behind the Zendesk authentication screen. With action "save" it logs in with the given
 * URL, user and API token, tests the connection and stores them; otherwise it tests the stored
 * ones. It always renders the view mapped to "success".
 */
public class ZendeskAuthAction extends ConfluenceActionSupport {

	private final static String SAVE_ACTION = "save";

	private final ZAuthManager zAuthManager;

	private String url;
	private String user;
	private String apiToken;
	private String action;
	private ZendeskAuthBean zendeskAuthBean;

	@Inject
	public ZendeskAuthAction(ZAuthManager zAuthManager) {
		this.zAuthManager = zAuthManager;
	}

	@Override
	public String execute() {
		ZAuthService zAuthService = zAuthManager.getZAuthService(Target.ZENDESK);
		try {
			if (SAVE_ACTION.equalsIgnoreCase(action)) {
				ZendeskAuthBean input = new ZendeskAuthBean();
				input.setUrl(url);
				input.setUser(user);
				input.setApiToken(apiToken);
				zendeskAuthBean = (ZendeskAuthBean) zAuthService.loginTestConnectionAndSave(input);
			} else {
				zendeskAuthBean = (ZendeskAuthBean) zAuthService.getStoredCredentialsAndTestConnection();
			}
		} catch (Exception e) {
			zendeskAuthBean = new ZendeskAuthBean();
			zendeskAuthBean.setError(true);
			zendeskAuthBean.setErrorMessage(e.getMessage());
		}
		return "success";
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public ZendeskAuthBean getZendeskAuthBean() {
		return zendeskAuthBean;
	}

}
