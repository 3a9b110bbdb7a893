/*
 * Builds a preview of a bulk publish for one space. Each page is sorted into three lists on a
 * ZSpaceSummary: ignored, to publish, or to update. The choice follows the same three behavior
 * values as the publish task. Stored article records are indexed by numeric page id. The free and
 * labels modes classify each page from its record or label location, and the descendants mode
 * walks the page tree. The result is always stored in ZBulkSpaceSummaryManager under the requested
 * space key; an unknown key gives a summary marked as an error.
 */
package com.quatatia.confluence.kb.zendesk.bulk;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.quatatia.confluence.kb.beans.ZBulkSummaryRequest;
import com.quatatia.confluence.kb.beans.ZPageBulkInfoBean;
import com.quatatia.confluence.kb.beans.ZSpaceSummary;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryManager;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryService;
import com.quatatia.confluence.kb.mapper.ArticleLocation;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.tree.ZPageNode;
import com.quatatia.confluence.kb.tree.ZPageTree;
import com.quatatia.confluence.kb.tree.ZPageTreeService;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.tree.ZendeskNodeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZendeskBulkSpaceSummary extends ZBulkSpaceSummaryService {

    private ZPropertyStorageManager zPropertyStorageManager;
    private LabelMapperManager labelMapperManager;

    public ZendeskBulkSpaceSummary(SpaceManager spaceManager, PageManager pageManager,
            ZPropertyStorageManager zPropertyStorageManager, ZPageTreeService zPageTreeService,
            LabelMapperManager labelMapperManager) {
        // The parent receives the Zendesk storage accessor; the manager is kept for direct calls
        // to its accessor.
        super(spaceManager, pageManager, Target.ZENDESK.getPropertyStorageAccessor(zPropertyStorageManager), zPageTreeService);
        this.zPropertyStorageManager = zPropertyStorageManager;
        this.labelMapperManager = labelMapperManager;
    }

    @Override
    public void executeTarget(ZBulkSummaryRequest zbsr) throws Exception {
        // Settings are read before the space is checked, so a null settings bean throws even for
        // an invalid key.
        SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getSpaceSettings(zbsr.getSpaceKey());

        Space space = spaceManager.getSpace(zbsr.getSpaceKey());
        ZSpaceSummary spaceSummaryResults = new ZSpaceSummary();

        if ( space != null ) {
            List lstZendeskArticlePropertyBean;
            lstZendeskArticlePropertyBean = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySpace(space.getKey());
            Map<Long, ZendeskArticlePropertyBean> mapZendeskArticles = new HashMap<>();
            for ( Object objArticle : lstZendeskArticlePropertyBean ) {
                ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) objArticle; 
                // Long.parseLong throws on a non-numeric stored page id, and the whole request
                // fails before any summary is stored.
                Long pageId = Long.parseLong(articleBean.getCurrentPageId());
                mapZendeskArticles.put(pageId, articleBean);
            }

            // Free mode rules: no record or article without section means ignored, section without
            // article means publish, and both means update. A record with neither an article nor a
            // section is put in no list at all.
            if ( spaceSettingsPropertyBean.getBehavior().equals("free") ) { 
                List<Page> pages = pageManager.getPages(space, true);
                for ( Page page : pages ) {
                    ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) mapZendeskArticles.get(page.getId());
                    if ( articleBean == null )
                        spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
                    else {
                        if ( articleBean.getArticleId() != null && articleBean.getSectionId() == null) 
                            spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
                        else if ( articleBean.getArticleId() == null && articleBean.getSectionId() != null) 
                            spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
                        else if ( articleBean.getArticleId() != null && articleBean.getSectionId() != null) 
                            spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(page));
                    }
                }
            } else if ( spaceSettingsPropertyBean.getBehavior().equals("descendants") ) {
                List<Page> pages = pageManager.getPages(space, true);
                Map<String, Page> mapPages = new HashMap<>();
                for ( Page page : pages ) {
                    mapPages.put(page.getIdAsString(), page);
                }
                ZPageTree zPageTree = zPageTreeService.getSpaceTree(space, Target.ZENDESK, true, "descendants");
                buildDescendantsSummary(zPageTree, mapPages, spaceSummaryResults);
            } else if ( spaceSettingsPropertyBean.getBehavior().equals("labels") ) {
                // Labels mode: pages without a label location are ignored whether or not they have
                // a record. Pages with a location are updated if their record has an article id,
                // and published otherwise.
                List<Page> pages = pageManager.getPages(space, true);
                for ( Page page : pages ) {
                    ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) mapZendeskArticles.get(page.getId());
                    ArticleLocation location = labelMapperManager.findLocationForPage(page);
                    if ( articleBean != null ) {
                        if (location == null) {
                            spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
                            continue;
                        } else {
                            if ( articleBean.getArticleId() != null ) 
                                spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(page));
                            else
                                spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
                        }
                    } else {
                        if (location == null) {
                            spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
                            continue;
                        } else {
                            spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
                        }
                    }
                }
            }
        } else {
            // The error summary is still stored below, so a caller reading by space key sees the
            // error instead of nothing.
            spaceSummaryResults.setError(true);
            spaceSummaryResults.setErrorMessage("Invalid Space Key(" + zbsr.getSpaceKey() + ")");            
        }
        ZBulkSpaceSummaryManager.putSpace(zbsr.getSpaceKey(), spaceSummaryResults);
    }

    /**
     * Top-level nodes under the root are always listed as ignored when they are space pages, which
     * matches the publish task never sending them.
     */
    private void buildDescendantsSummary (ZPageTree zPageTree, Map<String, Page> mapPages, ZSpaceSummary spaceSummaryResults) throws Exception {

        for ( ZPageNode zPageNode : zPageTree.getRoot().getChilds() ) {
            if ( mapPages.containsKey(zPageNode.getPageId()) ) {
                spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(mapPages.get(zPageNode.getPageId())));
            }

            loopChilds(zPageNode, mapPages, spaceSummaryResults);
        }
    }

    /**
     * Levels 1 and 2 are ignored. A deeper page takes the section id of its nearest level-2
     * ancestor: no ancestor means ignored, no article id means publish, otherwise update. Nodes
     * whose page is not in this space are not listed, but their children are still visited.
     */
    private void loopChilds(ZPageNode currentPageNode, Map<String, Page> mapPages, ZSpaceSummary spaceSummaryResults) throws Exception{
        for ( ZPageNode zPageNode : currentPageNode.getChilds() ) {
            if ( zPageNode.getTreeLevel() == 1 || zPageNode.getTreeLevel() == 2) {
                if ( mapPages.containsKey(zPageNode.getPageId()) ) {
                    spaceSummaryResults.addPagesToBeIgnored( ZPageBulkInfoBean.parsePage( mapPages.get(zPageNode.getPageId())) );
                }
            } else if ( mapPages.containsKey(zPageNode.getPageId()) ) { 
                ZendeskNodeInfo znodeInfo = (ZendeskNodeInfo) zPageNode.getzPageNodeInfo();

                ZPageNode parent = zPageNode.getParent();
                String sectionId = null;
                while ( parent != null ) {
                    if ( parent.getTreeLevel() == 2 ) {
                        ZendeskNodeInfo zni = (ZendeskNodeInfo) parent.getzPageNodeInfo();
                        sectionId = zni.getSectionId();
                        break; 
                    }
                    parent = parent.getParent();
                }
                
                if ( sectionId == null)
                    spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(mapPages.get(zPageNode.getPageId())));
                else {
                    if ( znodeInfo.getArticleId() == null)
                        spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(mapPages.get(zPageNode.getPageId())));
                    else
                        spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(mapPages.get(zPageNode.getPageId())));
                }
            }

            loopChilds(zPageNode, mapPages, spaceSummaryResults);
        }

    }

    @Override
    public String getStatus() {
        // Returns the status field inherited from the parent service, unchanged.
        return status;
    }

}
