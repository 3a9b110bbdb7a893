/*
 * Builds a summary for a bulk Salesforce operation on one Confluence space, sorting each page of
 * the space into pages to publish, to update or to ignore. It reads the space's stored settings
 * and every stored article bean for the space, and indexes the beans by page ID. In "free"
 * behavior, each page is sorted only by its own bean. In "descendants" behavior, a page with no
 * article ID and no descendants metadata of its own is published when an ancestor carries
 * descendants metadata. The result goes to ZBulkSpaceSummaryManager under the space key, including
 * the error case of an unknown space.
 */
package com.quatatia.confluence.kb.salesforce.bulk;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.quatatia.confluence.kb.beans.ZBulkSummaryRequest;
import com.quatatia.confluence.kb.beans.ZPageBulkInfoBean;
import com.quatatia.confluence.kb.beans.ZSpaceSummary;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryManager;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryService;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesforceBulkSpaceSummary extends ZBulkSpaceSummaryService
{
    /**
     * Kept apart from the Target-specific accessor given to the superclass, because executeTarget
     * reads settings and articles through this manager's own accessor.
     */
    private ZPropertyStorageManager zPropertyStorageManager;

    /**
     * labelMapperManager is accepted but not stored or passed on.
     */
    public SalesforceBulkSpaceSummary(SpaceManager spaceManager, PageManager pageManager, ZPropertyStorageManager zPropertyStorageManager, 
    		ZPageTreeService zPageTreeService, LabelMapperManager labelMapperManager)
    {
        super(spaceManager, pageManager, Target.SALESFORCE.getPropertyStorageAccessor(zPropertyStorageManager), zPageTreeService);
        this.zPropertyStorageManager = zPropertyStorageManager;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void executeTarget(ZBulkSummaryRequest zbsr) throws Exception
    {   
        // Read before the space is looked up; its behavior value picks the sorting mode further
        // down.
        SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getSpaceSettings(zbsr.getSpaceKey());
        Space space = spaceManager.getSpace(zbsr.getSpaceKey());
        ZSpaceSummary spaceSummaryResults = new ZSpaceSummary();
        if (space != null)
        {
        	// The articles are loaded once per run and indexed by page ID, so the page loop uses
        	// map lookups instead of one query per page.
        	List<?> lstSalesforceArticlePropertyBean = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySpace(space.getKey());
    		Map<Long, SalesforceArticlePropertyBean> mapSfArticles = new HashMap<Long, SalesforceArticlePropertyBean>();
    		// First, we get all the salesforce snippets for the space (for all the page types, just pages);
    		for(Object objArticle : lstSalesforceArticlePropertyBean) {
    			SalesforceArticlePropertyBean articleBean = (SalesforceArticlePropertyBean) objArticle;
    			// Throws NumberFormatException if a stored page ID is not numeric; if two beans
    			// share a page ID, the later one replaces the earlier.
    			Long pageId = Long.parseLong(articleBean.getCurrentPageId());
    			mapSfArticles.put(pageId, articleBean);
    		}
        	List<Page> pages = pageManager.getPages(space, true);
            // A behavior other than "free" or "descendants" leaves the summary empty, but it is
            // still stored at the end.
            if (spaceSettingsPropertyBean.getBehavior().equals("free"))
            {
            	// Example: a bean with no article ID but with free-mode metadata means publish; a
            	// bean with an article ID means update; no bean, or a bean with neither, means
            	// ignore.
            	for (Page page : pages) {
        			SalesforceArticlePropertyBean articleBean = mapSfArticles.get(page.getId());
        			if(articleBean != null && articleBean.getKnowledgeArticleId() == null && articleBean.getFreeModeMetadata() != null) {
        				spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
        			} else if(articleBean != null && articleBean.getKnowledgeArticleId() != null) {
        				spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(page));
        			} else {
        				spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
        			}
            	}
            } else if (spaceSettingsPropertyBean.getBehavior().equals("descendants"))
            {
            	SalesforceArticlePropertyBean aBean = null;
            	for (Page page : pages) {
            		aBean = mapSfArticles.get(page.getId());
            		// In effect this is true when a bean exists and has either an article ID or
            		// descendants metadata.
            		if(aBean != null && (aBean != null && aBean.getKnowledgeArticleId() != null || (aBean.getKnowledgeArticleId() == null && aBean.getDescendantsMetadata() != null))) {
            			if (aBean != null && (aBean.getKnowledgeArticleId() == null) && (aBean.getDescendantsMetadata() != null)) {
            				spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
            			} else if (aBean != null && aBean.getKnowledgeArticleId() != null) {
            				spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(page));
            			} else {
            				spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
            			}
            		} else {
            			// Walks up from the parent to the root and stops at the first ancestor
            			// whose bean has descendants metadata; ancestors without a bean, or whose
            			// bean lacks that metadata, are skipped. Example: if C is under B and B is
            			// under A, and only A's bean has that metadata, C is published.
            			Page pageParent = page.getParent();
            			boolean found = false;
            			SalesforceArticlePropertyBean aParentBean = null; 
            			while(pageParent != null){
            				aParentBean = mapSfArticles.get(pageParent.getId());
            				if(aParentBean != null) {
            					if(aParentBean.getDescendantsMetadata() != null) {
            						found = true;
            						break;
            					}
            				}
            				pageParent = pageParent.getParent();
            			}
            			if(found) {
            				spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
            			} else {
            				spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
            			}
            		}
            	}
            }
        }
        else
        {
            // An unknown space key gives a summary that is flagged as an error and holds no pages.
            spaceSummaryResults.setError(true);
            spaceSummaryResults.setErrorMessage("Invalid Space Key("+zbsr.getSpaceKey()+")");
        }
        // Stored under the requested key in every case, so callers read success and error results
        // from the same place.
        ZBulkSpaceSummaryManager.putSpace(zbsr.getSpaceKey(), spaceSummaryResults);
    }
}
