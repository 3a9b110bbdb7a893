// Stand-in for the Confluence host API (com.atlassian.confluence.spaces.actions.SpaceAdminAction): base of the space administration actions.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.SpaceManager;

public class SpaceAdminAction extends ConfluenceActionSupport {
	protected SpaceManager spaceManager;
	private String spaceKey;

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
}
