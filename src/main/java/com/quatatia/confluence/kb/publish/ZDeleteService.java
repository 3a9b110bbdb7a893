/*
 * Abstract base for removing a page's publication from a target. The three public entry points
 * take a page id as text, a numeric id or a Page, and all of them end in the one abstract
 * publicationDeleteTarget that subclasses implement. The constructor stores the shared
 * collaborators in protected fields for subclasses to use.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;

import org.apache.log4j.Logger;

public abstract class ZDeleteService {
	/**
	 * getClass() is evaluated on the concrete instance, so log lines carry the subclass name.
	 */
	protected Logger logger = Logger.getLogger(this.getClass());
	protected ZRequestService zRequestService;
	protected PageManager pageManager;
	protected ZPropertyStorageManager zPropertyStorageManager;
	protected ZSettingsService zSettingsService;
	
	public ZDeleteService(ZRequestService zRequestService, PageManager pageManager, ZPropertyStorageManager zPropertyStorageManager, ZSettingsService zSettingsService) {
		this.zRequestService = zRequestService;
		this.pageManager = pageManager;
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.zSettingsService = zSettingsService;
	}
	
	public final void publicationDelete(String pageId) throws Exception {
		// Long.parseLong throws NumberFormatException on null or non-numeric text, before any page
		// lookup.
		publicationDelete(Long.parseLong(pageId));
	}
	
	public final void publicationDelete(long pageId) throws Exception {
		Page page = this.pageManager.getPage(pageId);

		// An unknown id stops here, so subclasses never get null through the id overloads; the
		// Page overload passes its argument on unchecked.
		if(page == null) {
			throw new Exception("Invalid page Id");
		}
		
		publicationDeleteTarget(page);
	}
	
	public final void publicationDelete(Page page) throws Exception {
		publicationDeleteTarget(page);
	}

	public abstract void publicationDeleteTarget(Page page) throws Exception; 
	
}
