/*
 * Shows a web item only when the settings manager lists a configured environment whose name equals
 * the Zendesk target's name. A null or empty list, no matching name, or any exception hides the
 * item.
 */
package com.quatatia.confluence.kb.zendesk.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.target.Target;

import java.util.List;

public class IsZendeskConnectedCondition extends BaseConfluenceCondition{

    private ZSettingsManager zSettingsManager;
	
    
	
	public ZSettingsManager getzSettingsManager() {
		return zSettingsManager;
	}

	public void setzSettingsManager(ZSettingsManager zSettingsManager) {
		this.zSettingsManager = zSettingsManager;
	}

	@Override
	protected boolean shouldDisplay(WebInterfaceContext context) {
		try {
		    List<Target> clients = zSettingsManager.getConfiguredEnvironments();
			if(clients == null || clients.isEmpty()){
				return false;
			}
			
			for(Target target: clients){
				// Targets are matched by name, not by identity, so any entry that carries the
				// Zendesk name counts as connected.
				if(target.getName().equals(Target.ZENDESK.getName())){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
    

}
