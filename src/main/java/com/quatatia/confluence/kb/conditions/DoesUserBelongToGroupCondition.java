/*
 * Decides whether a Confluence web element is shown, from whether the current user belongs to the
 * current space's groups. shouldDisplay reads the user and space from the web interface context
 * and hands the space key to ZPermissionManager. The managers arrive through setters, so
 * zPermissionManager must be set before shouldDisplay runs.
 */
package com.quatatia.confluence.kb.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.quatatia.confluence.kb.permission.ZPermissionManager;

public class DoesUserBelongToGroupCondition extends BaseConfluenceCondition {

    private GroupManager groupManager;
    private ZPermissionManager zPermissionManager;

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        User user = context.getCurrentUser();
        Space space = context.getSpace();
        // A space must be present in the context, because getKey() is called on the result of
        // getSpace() with no null check; the user is passed on as given.
        return zPermissionManager.doesUserBelongsToSpaceGroups(user, space.getKey());
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public ZPermissionManager getZPermissionManager() {
        return zPermissionManager;
    }

    public void setZPermissionManager(ZPermissionManager zPermissionManager) {
        this.zPermissionManager = zPermissionManager;
    }
}
