/*
 * Space-admin wizard action whose execute always returns "success"; the page reads its data
 * through getters. The main data is a lazily built list of all group names from the group manager.
 * isEnabled and mode are plain strings bound by the view or request, and mode starts as an empty
 * string rather than null.
 */
package com.quatatia.confluence.kb.actions;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.settings.ZSettingsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZSpaceSettingsWizard extends SpaceAdminAction {

	private GroupManager groupManager;
	private List<String> groups;
	private String isEnabled;
	private String mode;

	private ZSettingsManager zSettingsManager;

	public ZSpaceSettingsWizard(GroupManager groupMgr, ZSettingsManager zSettingsManager) {
		groupManager = groupMgr;
		mode = "";
		this.zSettingsManager = zSettingsManager;
	}

	/**
	 * Appends each group name to the list. If the group manager throws EntityException, the trace
	 * is printed and the list keeps the names added so far. A null group manager leaves the list
	 * empty.
	 */
	private void initGroupsMap() throws ZGeneralSecurityException {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		
		if (groupManager != null) {
			Pager<Group> gs;
			try {
				gs = groupManager.getGroups();
				Iterator<Group> it = gs.iterator();
				while (it.hasNext()) {
					groups.add(((Group) it.next()).getName());
				}
			} catch (EntityException e) {
				e.printStackTrace();
			}
		}
	}

	public String execute() {
		return "success";
	}

	public List<String> getGroups() throws ZGeneralSecurityException {
		// Built only on first access; a list supplied through setGroups is returned unchanged and
		// never filled from the group manager.
		if (groups == null) {
			initGroupsMap();
		}
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public GroupManager getGroupManager() {
		return groupManager;
	}

	public void setGroupManager(GroupManager groupManager) {
		this.groupManager = groupManager;
	}

	public String getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(String isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

}
