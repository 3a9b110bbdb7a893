/*
 * Builds a preview of what a bulk publish of a space would do, sorting each page into publish,
 * update or ignore lists with the same record lookups and ancestor walk as the bulk publish task.
 * Stored article records are keyed by numeric page id, and the space's behaviour setting picks
 * free or descendants rules. The resulting summary is stored in ZBulkSpaceSummaryManager under the
 * requested space key, also when the key matches no space.
 */
package com.quatatia.confluence.kb.salesforce.bulk;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZBulkSummaryRequest;
import com.quatatia.confluence.kb.beans.ZPageBulkInfoBean;
import com.quatatia.confluence.kb.beans.ZSpaceSummary;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryManager;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ConfluenceComponent
public class SalesforceBulkSpaceSummaryService extends ZBulkSpaceSummaryService {

	public SalesforceBulkSpaceSummaryService(SpaceManager spaceManager, PageManager pageManager,
			ZPropertyStorageAccessor zPropertyStorageAccessor, ZPageTreeService zPageTreeService) {
		super(spaceManager, pageManager, zPropertyStorageAccessor, zPageTreeService);
	}

	@Override
	public void executeTarget(ZBulkSummaryRequest zbsr) throws Exception {
		SalesforceArticlePropertyBean articleBean;
		SalesforceArticlePropertyBean aBean;
		SalesforceArticlePropertyBean aParentBean;

		// A null behaviour throws at the equals calls below; any behaviour other than "free" or
		// "descendants" stores a summary with no pages added.
		SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(zbsr.getSpaceKey());

		Space space = spaceManager.getSpace(zbsr.getSpaceKey());

		ZSpaceSummary spaceSummaryResults = new ZSpaceSummary();

		if (space != null) {
			List lstSalesforceArticlePropertyBean = zPropertyStorageAccessor.findArticlesBySpace(space.getKey());
			Map<Long, SalesforceArticlePropertyBean> mapSfArticles = new HashMap<Long, SalesforceArticlePropertyBean>();

			for (Object objArticle : lstSalesforceArticlePropertyBean) {
				SalesforceArticlePropertyBean storedArticle = (SalesforceArticlePropertyBean) objArticle;
				Long pageId = Long.parseLong(storedArticle.getCurrentPageId());
				mapSfArticles.put(pageId, storedArticle);
			}

			List<Page> pages = pageManager.getPages(space, true);

			if (spaceSettingsPropertyBean.getBehavior().equals("free")) {

				for (Page page : pages) {
					articleBean = mapSfArticles.get(page.getId());

					// Free mode: no article id with free-mode metadata is a new publish, any
					// article id is an update whatever the metadata, and everything else,
					// including pages without a record, is ignored, matching bulkFreeMode in the
					// publish task.
					if ((articleBean != null) && (articleBean.getKnowledgeArticleId() == null) && (articleBean.getFreeModeMetadata() != null)) {
						spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
					} else if ((articleBean != null) && (articleBean.getKnowledgeArticleId() != null)) {
						spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(page));
					} else {
						spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
					}
				}
			} else if (spaceSettingsPropertyBean.getBehavior().equals("descendants")) {

				for (Page page : pages) {
					aBean = mapSfArticles.get(page.getId());

					// Same test as the publish task: a page without its own usable record is
					// counted for publishing only if an ancestor carries descendants metadata, and
					// is otherwise ignored.
					if ((aBean == null) || ((aBean != null) && (aBean.getKnowledgeArticleId() == null) && (aBean.getDescendantsMetadata() == null))) {
						// A page without its own article is published if an ancestor defines descendants metadata
						Page pageParent = page.getParent();
						boolean found = false;
						aParentBean = null;

						while (pageParent != null) {
							aParentBean = mapSfArticles.get(pageParent.getId());
							if ((aParentBean != null) && (aParentBean.getDescendantsMetadata() != null)) {
								found = true;
								break;
							}

							pageParent = pageParent.getParent();
						}

						if (found) {
							spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
						} else {
							spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
						}
					} else if ((aBean != null) && ((aBean.getKnowledgeArticleId() != null) || ((aBean.getKnowledgeArticleId() == null) && (aBean.getDescendantsMetadata() != null)))) {
						// Own descendants metadata without an article id counts as a new publish;
						// an article id makes it an update.
						if ((aBean != null) && ((aBean.getKnowledgeArticleId() == null) && (aBean.getDescendantsMetadata() != null))) {
							spaceSummaryResults.addPageToPublish(ZPageBulkInfoBean.parsePage(page));
						} else if ((aBean != null) && (aBean.getKnowledgeArticleId() != null)) {
							spaceSummaryResults.addPageToUpdate(ZPageBulkInfoBean.parsePage(page));
						} else {
							spaceSummaryResults.addPagesToBeIgnored(ZPageBulkInfoBean.parsePage(page));
						}
					}
				}
			}

		} else {
			// The summary is still stored below with the error set, so a reader of the manager
			// finds the invalid key reported rather than no entry.
			spaceSummaryResults.setError(true);
			spaceSummaryResults.setErrorMessage("Invalid Space Key(" + zbsr.getSpaceKey() + ")");
		}

		// Replaces any summary already stored for this key; the result is shared through the
		// manager by space key rather than returned.
		ZBulkSpaceSummaryManager.putSpace(zbsr.getSpaceKey(), spaceSummaryResults);
	}

}
