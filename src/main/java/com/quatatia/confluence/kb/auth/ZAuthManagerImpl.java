/*
 * Lazily builds one authentication service from the first target passed in, combining stored
 * settings with that target's request service, and returns that same instance on every later call.
 */
package com.quatatia.confluence.kb.auth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.target.Target;

import javax.inject.Inject;

@ConfluenceComponent
public class ZAuthManagerImpl implements ZAuthManager {
	private ZSettingsManager zSettingsManager;
	private ZRequestManager zRequestManager;
    /**
     * Static, so the cached service is shared by all instances of this class, not held per object.
     */
    private static ZAuthService zAuthService = null;
    
    @Inject
    public ZAuthManagerImpl(ZSettingsManager zSettingsManager, ZRequestManager zRequestManager) {
        this.zSettingsManager = zSettingsManager;   
        this.zRequestManager = zRequestManager;
    }
    
    @Override
	public ZAuthService getZAuthService(Target target) {
        if(zAuthService == null) {
        		zAuthService = target.getAuthService(zSettingsManager, zRequestManager.getZRequestService(target));
        }
        
        return zAuthService;
    }
}
