/*
 * Space-admin action that prepares one space's stored settings for display. On each execute it
 * rebuilds the list of all group names, loads the settings bean for the space key, and copies its
 * values into fields that the getters expose. It also checks whether the synchronization manager's
 * current export or removal targets this same space. When no settings are stored for the key, it
 * returns the wizard result instead of success. The key must be bound before execute runs, because
 * both the settings lookup and the space lookup depend on it.
 */
package com.quatatia.confluence.kb.actions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ZSpaceSettings extends SpaceAdminAction {
	
	private final Logger logger = Logger.getLogger(this.getClass());
	
	private KBSynchronizationManager synchro;
	private GroupManager groupManager;
	private ZPropertyStorageAccessor zPropertyStorageAccessor;
	
	/**
	 * Result name returned when the space has no stored settings yet, so the user is sent to the
	 * setup wizard.
	 */
	private final String WIZARD = "wizard";
	
	private String key;
	private boolean isEnabled;
	/**
	 * Written only by execute; true only when the current process is an export or removal and its
	 * space id equals this space's id.
	 */
	private boolean exportRunningForSpace;
	private boolean publishLabels;
	private Collection<String> groups;
	private List<String> availableGroups;
	private String behavior;
		
	@Inject
    public ZSpaceSettings(GroupManager groupManager, ZPropertyStorageAccessor zPropertyStorageAccessor, KBSynchronizationManager synchro, SpaceManager spaceManager) {
        this.groupManager = groupManager;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.synchro = synchro;
        this.spaceManager = spaceManager;
    }
	
	public String execute() {
		try {
			if( this.groupManager != null ){
				if( this.availableGroups == null ){
					this.availableGroups = new LinkedList<String> ();
				}
				
				// The list is reused across calls, so it is cleared first to keep repeated execute
				// calls from piling up duplicate group names.
				this.availableGroups.clear();
				Iterator<Group> groupsIterator = this.groupManager.getGroups().iterator();
				while( groupsIterator.hasNext() ){
					this.availableGroups.add( groupsIterator.next().getName() );
				}
			}
			
			// The cast expects the accessor to return a SpaceSettingsPropertyBean; a null result
			// means the space was never configured and leads to the wizard branch.
			SpaceSettingsPropertyBean spaceProperties = (SpaceSettingsPropertyBean)this.zPropertyStorageAccessor.getSpaceSettings(key);
			if( spaceProperties != null ){
				
				isEnabled = spaceProperties.isEnabled();
				groups = spaceProperties.getGroups();
				behavior = spaceProperties.getBehavior();
				publishLabels = spaceProperties.publishLabels();
				
				int processType = this.synchro.getCurrentProcessType();
	    		long spaceId = this.synchro.getCurrentSpaceId();
	    		// Reset before the check so a true value left over from an earlier call cannot
	    		// survive.
	    		exportRunningForSpace = false;
	    		
	    		// only an export or a removal is tied to a single space
	    		if( processType != ProcessType.EXPORTING_DATA && processType != ProcessType.REMOVING_DATA){
	    			return "success";
	    		}else{
	    			Space space = this.spaceManager.getSpace(this.key );
	    			// Compares the space resolved from the key with the id the synchronizer
	    			// reports; for example, a reported id of 42 and a space id of 42 flags the run
	    			// as this space's. If getSpace returns null, getId throws and control goes to
	    			// the catch below.
	    			if( space.getId() == spaceId ){
	    				exportRunningForSpace = true;
	    			}
	    		}
				
				return "success";
			}else{
				logger.info("Settings are not defined yet. You will be redirected to Space Settings Wizard.");
				return WIZARD; 
			}
		} catch (Exception e) {
			logger.debug("", e);
		}
		
		return "success";
	}

	public boolean isExportRunningForSpace() {
		return exportRunningForSpace;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Collection<String> getGroups() {
		return groups;
	}

	public void setGroups(Collection<String> groups) {
		this.groups = groups;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}
	
	public List<String> getAvailableGroups() {
		return availableGroups;
	}

	public void setAvailableGroups(List<String> availableGroups) {
		this.availableGroups = availableGroups;
	}

	public boolean publishLabels() {
		return publishLabels;
	}

	public void setPublishLabels(boolean publishLabels) {
		this.publishLabels = publishLabels;
	}
}
