/*
 * Finds anchors in rendered page HTML that point at other wiki pages, and rewrites their hrefs.
 * processBodyPageLinks decodes each href and tries three link shapes in a fixed order. Each href
 * that resolves to an existing page is grouped under that page's latest version id, in a ZPageLink
 * that subclass hooks create and fill. replaceLinkOnBody later compares the raw, undecoded hrefs
 * gathered this way and swaps matching ones for a new URL. The bulk scope set is shared state
 * supplied from outside; isPageInScope reports false until it is set.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.quatatia.confluence.kb.beans.ZPageLink;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class ZLinkService {

	/**
	 * Uses getClass(), so messages are logged under the concrete subclass's name.
	 */
	protected Logger logger = Logger.getLogger(this.getClass());
	
	protected PageManager pageManager;
	protected ZPropertyStorageAccessor zPropertyStorageAccessor;
	protected ZSettingsService settingsService;
	protected ZRequestService requestService;

	private Pattern patternLink1; // Pattern.compile("/display/<space>/<pageTitle>")
	private Pattern patternLink2; // Pattern.compile("/pages/viewpage\\.action\\?pageId=(\\d+)") 
	private Pattern patternLink3; // Pattern.compile("/pages/viewpage\\.action\\?spaceKey=(.*)&title=(.*)") 
	private Pattern patternHtmlAnchors; 
	
	private Set<String> bulkScopePages;
	
	public ZLinkService(
			PageManager pageManager,
			ZPropertyStorageAccessor zPropertyStorageAccessor,
			ZSettingsService settingsService,			
			ZRequestService requestService
			) {
		this.pageManager  = pageManager;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
		this.settingsService = settingsService;
		this.requestService = requestService;
		
		// Both groups are greedy and find() is unanchored, so "/display/DOC/A/B" gives space
		// "DOC/A" and title "B", and any query string after the title stays in the title group.
		this.patternLink1 = Pattern.compile("/display/(.*)/(.*)");
		// Only the leading digits are captured, so "pageId=123&x=1" yields 123.
		this.patternLink2 = Pattern.compile("/pages/viewpage\\.action\\?pageId=(\\d+)");
		// The title group takes everything after "&title=", including any later parameters.
		this.patternLink3 = Pattern.compile("/pages/viewpage\\.action\\?spaceKey=(.*)&title=(.*)");
		// Groups 1 and 3 keep the attributes around href so a rebuilt tag preserves them; only
		// double-quoted href values are matched.
		this.patternHtmlAnchors = Pattern.compile("<a(.*?)href=\"(.*?)\"(.*?)>");
	}
	
	/*	
	 *	This function generates all necessary information about
	 *	Page references on a specific wiki page's body html.
	 */
	public final Map<Long,ZPageLink> processBodyPageLinks(String bodyHtml) {
		// Keyed by latest version id, so several hrefs to the same page collapse into one entry
		// with several URLs.
		Map<Long,ZPageLink> bodyPageLinks = new HashMap<Long,ZPageLink>();
		
		Matcher match = patternHtmlAnchors.matcher(bodyHtml);
		
		while(match.find()) {
			// The raw href is kept because replaceLinkOnBody matches against the undecoded text.
			String originalFoundRef = match.group(2);
			
			// If original link has special characters, it's encoded. So we have to decode it.
			String foundRef = ZPublishUtils.decodeURL(originalFoundRef);
			
			logger.debug("Found Reference: " + foundRef);
			
			// A pattern that matches but resolves to no page falls through to the next pattern;
			// continue skips the remaining patterns once a page is found.
			Matcher match1 = patternLink1.matcher(foundRef);
			if (match1.find()) {
				String pageTitle = match1.group(2);
				String spaceKey = match1.group(1);
				
				logger.debug("Found Page with pattern 1: " + spaceKey+"/"+pageTitle + "...");
				Page page = pageManager.getPage(spaceKey, pageTitle);
				if (page != null) {
					logger.debug("Page exists");
					this.includePage(bodyPageLinks, page, originalFoundRef);
					continue;
				}
			}
			
			Matcher match2 = patternLink2.matcher(foundRef);
			if (match2.find()) {
				logger.debug("Found Page with pattern 2: " + match2.group(1) + "...");
				
				try {
					// An id too long for a long throws NumberFormatException. That exception, and
					// any failure from the page lookup, is caught below, and the href then goes on
					// to pattern 3.
					Long lPageId = Long.parseLong(match2.group(1));
					Page page = pageManager.getPage(lPageId);
					if (page != null) {
						logger.debug("Page exists");
						this.includePage(bodyPageLinks, page, originalFoundRef);
						continue;
					}
				}
				catch (final Exception ex) {
					
					System.out.println("Unable to get pageId from src: " + match2.group(1));
				}
			}
			
			Matcher match3 = patternLink3.matcher(foundRef);
			if (match3.find()) {
				String pageTitle = match3.group(2);
				String spaceKey = match3.group(1);
				
				logger.debug("Found Page with pattern 3: " + spaceKey+"/"+pageTitle + "...");
				Page page = pageManager.getPage(spaceKey, pageTitle);
				if (page != null) {
					logger.debug("Page exists");
					this.includePage(bodyPageLinks, page, originalFoundRef);
					continue;
				}
			}
		}
		
		// Hrefs that match no pattern, or that resolve to no page, are dropped; a body with no
		// anchors gives an empty map.
		return bodyPageLinks;
	}
	
	/*
	 *	Replaces a set of link references for a specific new publication URL.
	 */
	protected final String replaceLinkOnBody(String bodyHtml, Set<String> confluenceUrls, String newUrl) {
		// StringBuffer is the type Matcher.appendReplacement accepts here.
		StringBuffer buffer = new StringBuffer();
		Matcher match = patternHtmlAnchors.matcher(bodyHtml);
		
		logger.debug("replacing " + confluenceUrls + " with " + newUrl + "...");
		
		while(match.find()) {
			String foundRef = match.group(2);
			
			// Exact string comparison, so confluenceUrls must hold hrefs as they appear in the
			// body, such as the pageUrls collected by processBodyPageLinks.
			if (confluenceUrls.contains(foundRef)) {
				String newTag = "<a" + match.group(1) + "href=\"" + newUrl + "\"" + match.group(3) + ">";
				// quoteReplacement stops '$' or '\' in the URL or attributes from being read as
				// group references.
				match.appendReplacement(buffer, Matcher.quoteReplacement(newTag));
				
				logger.debug("replacement performed.");
			}
		}
		
		// Copies the rest of the body, including anchors that were not replaced; with no matches
		// the body comes back unchanged.
		match.appendTail(buffer);
		
		return buffer.toString();
	}
	
	
	/**
	 *  Adds Links reference to the page references structure.
	 */
	private final void includePage(Map<Long,ZPageLink> bodyPageLinks, Page page, String originalFoundRef) {
		// The first href for a page builds its link; later hrefs for the same page only add a URL.
		if (!bodyPageLinks.containsKey(page.getLatestVersionId())) {
			ZPageLink pageLink = this.instanceTargetPageLink();
			pageLink.setPageId(page.getLatestVersionId());
			pageLink.setSpaceKey(page.getSpaceKey());
			pageLink.setPageName(page.getNameForComparison());
			pageLink.getPageUrls().add(originalFoundRef);
		
			// The subclass hook runs once per page, after the base fields are set and before the
			// entry is stored.
			this.targetPageLinkData(pageLink);
			
			bodyPageLinks.put(page.getLatestVersionId(), pageLink);
		} else {
			ZPageLink pageLink = bodyPageLinks.get(page.getLatestVersionId());
			pageLink.getPageUrls().add(originalFoundRef);
		}
	}	
	
	/*
	 *  Each specific implementation will have special access to page meta 
	 *  (like Keywords, Topic ID, etc...)
	 */
	public abstract ZPageLink instanceTargetPageLink();
	public abstract void targetPageLinkData(ZPageLink pageLink);
	public abstract String replaceLinks(Page page, String bodyHtml, String instanceUrl, String knowledgeObjectName,
			boolean bulkPublishing) throws ZGeneralSecurityException;
	public abstract String replaceLinks(
			Page page,
			String pageBody,
			String instanceUrl,
			String knowledgeObjectName,
			boolean performRemoteLinkSelection,
			Map<Long,ZPageLink> pageLinks
			) throws ZGeneralSecurityException;
	
	/**
	 * Stores the given set itself; passing null makes isPageInScope report false for every id.
	 */
	public void setBulkScopePages(Set<String> bulkScopePages) {
		this.bulkScopePages = bulkScopePages;
	}

	/**
	 * On Bulk publication, verifies if a PageId is part of the publish service scope.
	 	* @param pageId
	 	* @return true if pageId is on scope and false otherwise.
	 */	
	protected Boolean isPageInScope(String pageId) {
		// Without a scope set, no page counts as in scope.
		if (this.bulkScopePages != null) {
			return this.bulkScopePages.contains(pageId);
		}
		return false;
	}
	
	/**
	 * On Bulk publication, verifies if a PageId is part of the publish service scope.
	 	* @param pageId
	 	* @return true if pageId is on scope and false otherwise.
	 */	
	protected Boolean isPageInScope(Long pageId) {
		// Compares the decimal string form, so the scope set must hold ids such as "12345"; a null
		// Long fails when it is unboxed.
		return isPageInScope(Long.toString(pageId));
	}
}
