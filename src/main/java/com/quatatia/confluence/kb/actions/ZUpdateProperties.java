/*
 * Space-admin action that exposes the space's stored behavior setting as its mode. Execute reads
 * the settings bean for the current space key, copies its behavior into mode, and always returns
 * "success". If the lookup fails or finds nothing, mode keeps whatever value it already held.
 */
package com.quatatia.confluence.kb.actions;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import javax.inject.Inject;

public class ZUpdateProperties extends SpaceAdminAction {

	private String mode;
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;

	@Inject
	public ZUpdateProperties(ZPropertyStorageAccessor zPropertyStorageAccessor) {
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
	}

	 public String execute() throws ZGeneralSecurityException {
			SpaceSettingsPropertyBean spaceSettingsPropertyBean = null;
			try {
				spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(super.getSpaceKey());
			}catch(Exception e){
				// A failed lookup is printed and then treated the same as absent settings.
				e.printStackTrace();	
			}

			// mode is taken from the behavior stored in the space settings
			if(spaceSettingsPropertyBean != null){
				mode = spaceSettingsPropertyBean.getBehavior();
			}
		 
		 return "success";	
			
	}
	 
	/************************* Getters and setters */
	 
	 public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

}
