/*
 * Decides space access from stored space settings: one method checks whether any of a user's group
 * names appears among the groups configured for a space, the other whether settings exist and are
 * enabled. Both return false on a null space key, missing settings or any exception, which is
 * printed and not rethrown.
 */
package com.quatatia.confluence.kb.permission;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.user.User;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

@ConfluenceComponent
public class ZPermissionManagerImpl implements ZPermissionManager{

	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	private final UserAccessor userAccessor;

	@Inject
	public ZPermissionManagerImpl(UserAccessor userAccessor, ZPropertyStorageAccessor zPropertyStorageAccessor) {
		this.userAccessor = userAccessor;
		this.zPropertyStorageAccessor=zPropertyStorageAccessor;
	}

	@Override
	public Boolean doesUserBelongsToSpaceGroups(User user, String spaceKey) {
		if(spaceKey!=null) {
			try {
				List<String> userGroups = userAccessor.getGroupNames(user);
				SpaceSettingsPropertyBean settingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(spaceKey);
				if (settingsPropertyBean == null) {
					return false;
				}
				Collection<String> groupsBean = settingsPropertyBean.getGroups();
				// One shared group is enough, and the loop returns at the first match: user groups
				// [a, b] against space groups [c, b] give true.
				for (String group : groupsBean) {
					if (userGroups.contains(group)) {
						return true;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public Boolean isSpaceSettingsConfigured(String spaceKey){
		if(spaceKey!=null) {
			try {
				SpaceSettingsPropertyBean settingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(spaceKey);
				// Settings that exist but are disabled count as not configured.
				if (settingsPropertyBean != null && settingsPropertyBean.isEnabled()) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
