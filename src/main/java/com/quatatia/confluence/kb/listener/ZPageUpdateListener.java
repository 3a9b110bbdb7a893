/*
 * Handles every page update event by writing a fixed settings bean for space "TS" when the
 * property store has none for it. Each event builds the bean, gets an accessor from
 * ZPropertyStorageManager, reads the "TS" settings, and writes only if that read returns null.
 * Progress markers go to standard output. Exceptions from building or storage are caught and
 * printed, so they do not propagate to the event publisher.
 */
package com.quatatia.confluence.kb.listener;

import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listens for page updates and writes space settings while that space has none.
 */
@ConfluenceComponent
public class ZPageUpdateListener {

	/**
	 * The only route to property storage here; it is null-checked before use.
	 */
	private final ZPropertyStorageManager zPropertyStorageManager;

	@ComponentImport
	private final SpacePropertyService spacePropertyService;

	@Autowired
	public ZPageUpdateListener(ZPropertyStorageManager zPropertyStorageManager, SpacePropertyService spacePropertyService, SpaceManager spaceManager, SpaceService spaceService) {
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.spacePropertyService = spacePropertyService;
	}

	/**
	 * Invoked by the event system for each PageUpdateEvent; the updated page itself does not
	 * influence what is written.
	 */
	@EventListener
	public void onEvent(PageUpdateEvent pageUpdateEvent) {
		System.out.println("PAGE UPDATEDDDDDDDDDDDDDD");

		try {
			if (this.zPropertyStorageManager != null) {
				System.out.println("AAAAA");
				// Built on every event, even when the space already has settings and nothing is
				// written.
				SpaceSettingsPropertyBean spb = new SpaceSettingsPropertyBean.Builder()
					.setBehavior("freeForm")
					.setEnabled(true)
					.addGroup("conf-ssss")
					.addGroup("group2")
					.build();
				System.out.println("00000");
				// Gives space "TS", while it has no settings, these on any page update: free-form
				// behaviour, enabled, and the two groups above. Settings already saved are kept.
				ZPropertyStorageAccessor zPropertyStorageAccessor = this.zPropertyStorageManager.getPropertyStorageAccessor();
				if (zPropertyStorageAccessor.getSpaceSettings("TS") == null) {
					zPropertyStorageAccessor.setSpaceSettings("TS", spb);
				}
				System.out.println("BBBBB");
			} else {
				System.out.println("NNULL");
			}
			if (this.zPropertyStorageManager != null && this.zPropertyStorageManager.getPropertyStorageAccessor() != null) {
			}
			
		} catch (Exception e) {
			// Any exception from the accessor or the bean builder ends up here and is only
			// printed.
			e.printStackTrace();
		}
	}
}
