/*
 * Runs a bulk publish of one Confluence space to Salesforce knowledge articles. perform() clears
 * the stored bulk status rows, loads the space's stored article records keyed by page id, and
 * picks the pages to send according to the space's behaviour setting. Both modes hand their
 * selection to doGenericPublish. It registers the scope and total with the shared services, builds
 * one publish request per page and passes it to the task handler, with the publish service for
 * records without an article id and the upgrade service otherwise. It then waits and removes the
 * task from the bulk manager.
 */
package com.quatatia.confluence.kb.salesforce.bulk;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;
import com.quatatia.confluence.kb.bulk.ZBulkPublishTask;
import com.quatatia.confluence.kb.publish.ZPublishService;
import com.quatatia.confluence.kb.publish.ZUpgradeService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesforceBulkPublishTask extends ZBulkPublishTask {
	/**
	 * Copied into every publish request built by doGenericPublish; held as Boolean, so a null is
	 * passed through unchanged.
	 */
	private Boolean bulkNotAllowConfluenceLinks;
	private Boolean bulkNotAllowUnsupportedMacros;
	
	public SalesforceBulkPublishTask(Space space, ConfluenceUser remoteUser,
			ZPropertyStorageAccessor zPropertyStorageAccessor, ZTaskHandler zTaskHandler,
			ZPublishService zPublishService, ZUpgradeService zUpgradeService, ZSettingsService zSettingsService,
			BulkPublicationStatusEntityService bulkPublicationStatusEntityService, ZBulkPublishManager zBulkPublishManager,
			TransactionTemplate transactionTemplate, String draftNewOption, String draftExistentOption,
			Boolean bulkNotAllowConfluenceLinks, Boolean bulkNotAllowUnsupportedMacros, PageManager pageManager, ZPageTreeService zPageTreeService) {
		super(
				space,
				remoteUser,
				zPropertyStorageAccessor,
				zTaskHandler,
				zPublishService,
				zUpgradeService,
				zSettingsService,
				bulkPublicationStatusEntityService,
				zBulkPublishManager,
				transactionTemplate,
				draftNewOption,
				draftExistentOption,
				pageManager,
				zPageTreeService
				);
		
		this.bulkNotAllowConfluenceLinks = bulkNotAllowConfluenceLinks;
		this.bulkNotAllowUnsupportedMacros = bulkNotAllowUnsupportedMacros;
	}
	

	@Override
	public void perform() throws Exception {
		Map<Long,SalesforceArticlePropertyBean> mapSalesforceArticles;

		SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(space.getKey());

		// Runs in its own transaction and completes before the page list is built, so this run
		// starts from an empty status store.
		transactionTemplate.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction() {
				bulkPublicationStatusEntityService.deleteAll();
				return null;
			}
		});

		List lstSalesforceArticlePropertyBean = zPropertyStorageAccessor.findArticlesBySpace(space.getKey());
		mapSalesforceArticles = new HashMap<Long, SalesforceArticlePropertyBean>();

		for (Object objArticle : lstSalesforceArticlePropertyBean) {
			SalesforceArticlePropertyBean articleBean = (SalesforceArticlePropertyBean) objArticle;
			// Stored page ids are strings; Long.parseLong throws NumberFormatException on a
			// non-numeric id and ends the run. Keys are Long to match Page.getId() lookups, and if
			// two records share a page id the later one wins.
			Long pageId = Long.parseLong(articleBean.getCurrentPageId());
			mapSalesforceArticles.put(pageId, articleBean);
		}
		
		// A null behaviour throws here. "free" and "descendants" each queue pages in their own mode.
		if (spaceSettingsPropertyBean.getBehavior().equals("free")) {
			bulkFreeMode(mapSalesforceArticles);
		} else if (spaceSettingsPropertyBean.getBehavior().equals("descendants")) {
			bulkDescendantsMode(mapSalesforceArticles);
		}
	}
	
	private void bulkDescendantsMode(Map<Long, SalesforceArticlePropertyBean> mapSalesforceArticles) throws Exception {
		SalesforceArticlePropertyBean aParentBean;

		Map<String, SalesforceArticlePropertyBean> allPages = new HashMap<String, SalesforceArticlePropertyBean>();

		List<Page> pages = pageManager.getPages(space, true);
		for (Page page : pages) {
			SalesforceArticlePropertyBean aBean = mapSalesforceArticles.get(page.getId());

			// Taken when the page has no record, or a record with neither an article id nor
			// descendants metadata; the else-if below is exactly the opposite case, so each page
			// lands in one of the two branches.
			if ((aBean == null) || ((aBean != null) && (aBean.getKnowledgeArticleId() == null) && (aBean.getDescendantsMetadata() == null))) {
				// Pages without their own article inherit metadata from the nearest ancestor in descendants mode
				Page pageParent = page.getParent();
				boolean found = false;
				aParentBean = null;

				// Walks up to the nearest ancestor whose record has descendants metadata; closer
				// ancestors win. Example: page C under B under A, where only A has descendants
				// metadata and B has no record; B and C both get A's metadata.
				while (pageParent != null) {
					aParentBean = mapSalesforceArticles.get(pageParent.getId());
					if ((aParentBean != null) && (aParentBean.getDescendantsMetadata() != null)) {
						found = true;
						break;
					}

					pageParent = pageParent.getParent();
				}

				if (found) {

					// The new record carries only the page id and the inherited metadata, with no
					// article id, so doGenericPublish sends it through the publish service. A page
					// with no such ancestor is left out.
					allPages.put(page.getIdAsString(), new SalesforceArticlePropertyBean.Builder().pageId(page.getIdAsString()).descendantsMetadata(aParentBean.getDescendantsMetadata()).build());
				}
			} else if ((aBean != null) && ((aBean.getKnowledgeArticleId() != null) || ((aBean.getKnowledgeArticleId() == null) && (aBean.getDescendantsMetadata() != null)))) {
				// A record with an article id is kept as stored and goes to the upgrade service,
				// even if it carries no metadata of its own.
				allPages.put(page.getIdAsString(), aBean);
			}
		}

		doGenericPublish(allPages);
	}

	private void bulkFreeMode(Map<Long, SalesforceArticlePropertyBean> mapSalesforceArticles) throws Exception {
		
		Map<String, SalesforceArticlePropertyBean> allPages = new HashMap<String, SalesforceArticlePropertyBean>();

		List<Page> pages = pageManager.getPages(space, true);
		for (Page page : pages) {
			SalesforceArticlePropertyBean articleBean = mapSalesforceArticles.get(page.getId());
			// In free mode only the page's own record counts: it is queued if it has an article id
			// or free-mode metadata, and ancestors are not consulted.
			if ((articleBean != null) && ((articleBean.getKnowledgeArticleId() != null) || ( articleBean.getFreeModeMetadata() != null))) {
				allPages.put(page.getIdAsString(), articleBean);
			}
		}
		doGenericPublish(allPages);
	}
	
	private void doGenericPublish(Map<String, SalesforceArticlePropertyBean> allPages) throws Exception {
		// Registers the set of page ids as the bulk scope, and its size as the total, before any
		// request is queued.
		zPublishService.setBulkScopePages(allPages.keySet());

		zBulkPublishManager.setTotal(allPages.size());
		
		SalesforceGeneralSettingsBean sgeneralSettings = zSettingsService.getGeneralSettings();
		String defaultLanguage = sgeneralSettings.getLanguages().getDefaultLanguage();

		// HashMap key order is unspecified, so pages are handed over in no set order.
		for (String strPageId : allPages.keySet()) {

			// Checked before each page, so a cancel stops further pages from being queued;
			// requests already passed to the handler are not withdrawn here.
			if (cancelled.get()) {
				break;
			}

			SalesforceArticlePropertyBean article = allPages.get(strPageId);

			SalesforcePublishBean sppb = new SalesforcePublishBean();
			sppb.setDoInTransaction(true);
			sppb.setPageId(strPageId);
			sppb.setFromBulk(true);
			sppb.setBulkNotAllowConfluenceLinks(bulkNotAllowConfluenceLinks);
			sppb.setBulkNotAllowUnsupportedMacros(bulkNotAllowUnsupportedMacros);
			
			// Each request gets exactly one translation, in the default language from the general
			// settings.
			SalesforceTranslationBean stb = new SalesforceTranslationBean();
			stb.setLanguage(defaultLanguage);
			sppb.addTranslation(stb);

			// Free-mode metadata is preferred over descendants metadata. A record with an article
			// id but neither kind leaves record type, channels and categories unset.
			SalesforceMetadata metadata = ((article.getFreeModeMetadata() != null) ? article.getFreeModeMetadata() : article.getDescendantsMetadata());
			if (metadata != null) {
				if (metadata.getRecordType() != null) {
					sppb.setRecordType(metadata.getRecordType().getId());
				}

				sppb.setChannels(metadata.getChannels());
				sppb.setCategories(metadata.getCategories());
			}

			// Without an article id the request goes to zPublishService and is a draft when the
			// new-page option equals "ND". Otherwise zUpgradeService handles it, and the draft
			// flag follows whether the existing-page option equals "ED".
			if (article.getKnowledgeArticleId() == null) {
				stb.setDraft(this.draftNewOption.equals("ND"));

				handler.process(zPublishService, sppb);
			} else {
				stb.setDraft(this.draftExistentOption.equals("ED"));

				handler.process(zUpgradeService, sppb);
			}
		}

		// Runs after the loop even when it ended on a cancel; only afterwards is the cancel
		// recorded on the manager and the task removed from it.
		waitTasks();

		if (cancelled.get()) {
			zBulkPublishManager.setFutureCancelled();
		}

		zBulkPublishManager.removeTask();
		
	}

}
