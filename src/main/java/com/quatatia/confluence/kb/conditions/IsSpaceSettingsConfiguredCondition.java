/*
 * Shows a Confluence web element only when ZPermissionManager reports that settings are configured
 * for the current space. The manager is supplied through its setter and must be set before
 * shouldDisplay is called.
 */
package com.quatatia.confluence.kb.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.permission.ZPermissionManager;

public class IsSpaceSettingsConfiguredCondition extends BaseConfluenceCondition {

    private ZPermissionManager zPermissionManager;

    public boolean shouldDisplay(WebInterfaceContext context) {
        // The space key is read straight from the context, so the context must have a space.
        return zPermissionManager.isSpaceSettingsConfigured(context.getSpace().getKey());
    }

    public ZPermissionManager getzPermissionManager() {
        return zPermissionManager;
    }

    public void setzPermissionManager(ZPermissionManager zPermissionManager) {
        this.zPermissionManager = zPermissionManager;
    }
}
