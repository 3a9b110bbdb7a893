/*
 * Supplies the ZLinkService by asking the target to build one from the page manager, the property
 * storage and that target's settings and request services. The service is built on the first call
 * and kept in a static field. Every later call, for any target and from any instance, returns that
 * first service.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.target.Target;

import javax.inject.Inject;

@ConfluenceComponent
public class ZLinkManagerImpl implements ZLinkManager {
	
	/**
	 * Static, so the cached service is shared by all instances and stays null until the first
	 * call.
	 */
	private static ZLinkService zLinkService = null;
	
	private PageManager pageManager;
	private ZPropertyStorageManager zPropertyStorageManager;
	private ZSettingsManager zSettingsManager;
	private ZRequestManager zRequestManager;

    @Inject
	public ZLinkManagerImpl(PageManager pageManager,
			ZPropertyStorageManager zPropertyStorageManager, ZSettingsManager zSettingsManager, ZRequestManager zRequestManager) {
		this.pageManager = pageManager;
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.zSettingsManager = zSettingsManager;
		this.zRequestManager = zRequestManager;
	}

	public ZLinkService getLinkService(Target target) {
		if(zLinkService == null) {
			// The target argument matters only on this first call; later targets are ignored.
			zLinkService = target.getLinkService(pageManager, zPropertyStorageManager, zSettingsManager.getSettingsService(target), zRequestManager.getZRequestService(target));
		}
		
		return zLinkService;
	}

}
