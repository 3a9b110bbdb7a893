/*
 * Hands out the request service used to talk to the publishing target, creating each service on
 * first use and reusing it afterwards. A Zendesk request gets a service cached on this manager
 * instance, and any other target shares one Salesforce service held in a static field.
 */
package com.quatatia.confluence.kb.request;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.target.Target;

import javax.inject.Inject;

@ConfluenceComponent
public class ZRequestManagerImpl implements ZRequestManager {
	
	private ZSettingsManager zsettingsManager;
	/**
	 * Static, so one Salesforce service is shared by every instance of this manager, and it is
	 * guarded by the class lock.
	 */
	private static ZRequestService zRequestService = null;
	private ZRequestService zendeskRequestService = null;

	@Inject
	public ZRequestManagerImpl(ZSettingsManager zsettingsManager) {
		this.zsettingsManager = zsettingsManager;
	}
	
	@Override
	public ZRequestService getZRequestService() {
		// Locks on the class rather than the instance because the cached field is static.
		synchronized (ZRequestManagerImpl.class) {
			if(zRequestService == null) {
				zRequestService = new SalesforceRequestService(this.zsettingsManager.getSettingsService());
			}
			return zRequestService;
		}
	}

	@Override
	public synchronized ZRequestService getZRequestService(Target target) {
		// Any other target, including null, falls back to the shared Salesforce service.
		if(target != Target.ZENDESK) {
			return getZRequestService();
		}
		if(zendeskRequestService == null) {
			// Built from the target-specific settings service while the instance lock is held; the
			// fallback path then also takes the class lock.
			zendeskRequestService = target.getZRequestService(this.zsettingsManager.getSettingsService(target));
		}
		return zendeskRequestService;
	}

}
