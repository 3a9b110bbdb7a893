/*
 * Shows a web item only when the current space has stored settings whose behavior is exactly
 * "free". A request without a space, a space without settings and any lookup failure all hide the
 * item.
 */
package com.quatatia.confluence.kb.zendesk.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

public class IsSpaceConfiguredFree extends BaseConfluenceCondition {

	private ZPropertyStorageManager zPropertyStorageManager;
	
	@Override
	public boolean shouldDisplay(WebInterfaceContext context) {
		if(context.getSpace() != null){
			try {
				Space space = context.getSpace();
				// Settings are looked up by space key; a null behavior makes equals throw, the
				// catch handles it, and the space counts as not free.
				SpaceSettingsPropertyBean zSpaceSettings = (SpaceSettingsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getSpaceSettings(space.getKey());
				if(zSpaceSettings != null && zSpaceSettings.getBehavior().equals("free")){
					return true;
				} else{
					return false;
				}
			} catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public ZPropertyStorageManager getzPropertyStorageManager() {return zPropertyStorageManager;}
	public void setzPropertyStorageManager(ZPropertyStorageManager zPropertyStorageManager) {
		this.zPropertyStorageManager = zPropertyStorageManager;
	}

	
}
