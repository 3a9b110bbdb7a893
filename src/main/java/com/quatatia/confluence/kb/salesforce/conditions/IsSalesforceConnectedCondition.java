/*
 * Shows a Confluence web item only when the injected settings manager reports that the integration
 * is configured; the page context is not consulted.
 */
package com.quatatia.confluence.kb.salesforce.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.settings.ZSettingsManager;

public class IsSalesforceConnectedCondition extends BaseConfluenceCondition {

    private ZSettingsManager zSettingsManager;
    
    public IsSalesforceConnectedCondition() {
        super();
    }

	public ZSettingsManager getzSettingsManager() {
		return zSettingsManager;
	}

	public void setzSettingsManager(ZSettingsManager zSettingsManager) {
		this.zSettingsManager = zSettingsManager;
	}

	@Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        try {
            return this.zSettingsManager.isConfigured();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
