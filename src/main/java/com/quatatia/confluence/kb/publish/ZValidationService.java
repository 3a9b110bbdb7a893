/*
 * Checks a page before it is published. It renders the page and collects links to other wiki pages
 * through the Salesforce link service, and lists macros found in the raw stored body. validatePage
 * returns both results and also stores the link map on the request. validateForBulk runs only the
 * checks that the request's bulk flags enable, and turns a failed check into an exception.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZPageLink;
import com.quatatia.confluence.kb.beans.ZPageMacro;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZValidationBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceLinkService;

import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;

@ConfluenceComponent
public class ZValidationService {
	
	private ZConfluenceMacrosService zConfluenceMacrosService;
	private PageManager pageManager;
	private MacroBodyConversionService macroBodyConversionService;
	private SalesforceLinkService salesforceLinkService;
	
	@Inject
	public ZValidationService(ZConfluenceMacrosService zConfluenceMacrosService, 
			PageManager pageManager,
			MacroBodyConversionService macroBodyConversionService,
			SalesforceLinkService salesforceLinkService) {
		
		this.zConfluenceMacrosService = zConfluenceMacrosService;
		this.pageManager = pageManager;
		this.macroBodyConversionService = macroBodyConversionService;
		this.salesforceLinkService = salesforceLinkService;
	}
	
	public ZValidationBean validatePage(ZPagePublishBean zPagePublishRequest) throws Exception {
		return this.validatePage(zPagePublishRequest, true, true);
	}
	
	/**
	 * Each flag decides whether that part runs; a skipped part is left unset on the returned bean.
	 */
	private ZValidationBean validatePage(ZPagePublishBean zPagePublishRequest, boolean getLinks, boolean getMacros) throws Exception {
		Page page = pageManager.getPage(zPagePublishRequest.getPageId());
		if (page == null) {
			throw new Exception("Invalid page Id");
		}
		
		// Macros are read from this raw stored body, while links come from the rendered export
		// view.
		String rawBodyHtml = page.getBodyAsString();
		String bodyHtml = macroBodyConversionService.convertBodyToExportView(
				rawBodyHtml,
				page.toPageContext());
		
		ZValidationBean validation = new ZValidationBean();
		
		if (getLinks) {
			Map<Long,ZPageLink> pageLinks = salesforceLinkService.processBodyPageLinks(bodyHtml);
			validation.setPageLinks(pageLinks.values());
			// Side effect: the request carries the resolved link map after validation.
			zPagePublishRequest.setPageLinks(pageLinks);
		}
		
		if (getMacros) {
			Collection<ZPageMacro> pageMacros = zConfluenceMacrosService.getPageMacros(rawBodyHtml);
			validation.setPageMacros(pageMacros);
		}
		
		return validation;
	}
	
	public void validateForBulk(ZPagePublishBean zPagePublishRequest, Page page) throws Exception {
		// With neither flag set, nothing is checked and the page is not even loaded.
		if (zPagePublishRequest.getBulkNotAllowConfluenceLinks() || zPagePublishRequest.getBulkNotAllowUnsupportedMacros()) {

			ZValidationBean vBean = this.validatePage(
					zPagePublishRequest,
					zPagePublishRequest.getBulkNotAllowConfluenceLinks(),
					zPagePublishRequest.getBulkNotAllowUnsupportedMacros());

			if (zPagePublishRequest.getBulkNotAllowUnsupportedMacros()) {			
				boolean hasUnknown = false;
				// A blacklisted macro throws at once, while unknown macros are only noted, so
				// blacklisted macros are reported first.
				for (ZPageMacro pMacro : vBean.getPageMacros()) {
					if (pMacro.isBlackListed()) {
						throw new Exception("This page contains macros that are not supported and may not render properly in Salesforce.");
					}
					
					hasUnknown = hasUnknown || pMacro.isUnknown();
				}
			
				if (hasUnknown) {					
					throw new Exception("This page contains unknown macros that may not render properly in Salesforce.");
				}
			}
			
			if (zPagePublishRequest.getBulkNotAllowConfluenceLinks()) {			
				for (ZPageLink pLink : vBean.getPageLinks()) {
					// A link fails when it has no external id and its target is outside the bulk
					// scope; with no scope set, every such link fails.
					if (pLink.getExternalId() == null && !salesforceLinkService.isPageInScope((long)pLink.getPageId())) {
						throw new Exception("This page contains references (links) to other pages in the wiki that have not been published.");
					}
				}
			}
		}
	}	
}
