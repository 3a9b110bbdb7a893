/*
 * Space-admin action whose result depends only on whether the injected settings manager reports
 * itself configured: it returns "success" when configured and "error" otherwise.
 */
package com.quatatia.confluence.kb.actions;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.settings.ZSettingsManager;

import javax.inject.Inject;

public class ZBulkSpace extends SpaceAdminAction{
	
	private ZSettingsManager zSettingsManager;
	
	@Inject
	public ZBulkSpace(ZSettingsManager zSettingsManager) {
		super();
		this.zSettingsManager = zSettingsManager;
	}
	
	public String execute() throws ZGeneralSecurityException {
		if (this.zSettingsManager.isConfigured()) {
			return "success";
		} else {
			return "error";
		}
	}
}
