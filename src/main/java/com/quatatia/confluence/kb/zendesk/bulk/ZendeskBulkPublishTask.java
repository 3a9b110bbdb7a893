/*
 * Bulk-publishes the pages of one Confluence space to Zendesk. perform reads the space settings,
 * clears the stored bulk status rows for the Zendesk target, then runs one of three mode methods
 * chosen by the behavior string. Each mode fills a set of page ids that have no article yet and a
 * map from page id to section id, then passes both to doGenericPublish. That method first creates
 * draft blank articles, waits for the handler, then reloads the stored article records for every
 * mapped page and sends updates through the upgrade service. The inherited cancelled flag is
 * checked between items and ends the loops early.
 */
package com.quatatia.confluence.kb.zendesk.bulk;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;
import com.quatatia.confluence.kb.bulk.ZBulkPublishTask;
import com.quatatia.confluence.kb.mapper.ArticleLocation;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.publish.ZPublishService;
import com.quatatia.confluence.kb.publish.ZUpgradeService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZPageNode;
import com.quatatia.confluence.kb.tree.ZPageTree;
import com.quatatia.confluence.kb.tree.ZPageTreeService;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.tree.ZendeskNodeInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZendeskBulkPublishTask extends ZBulkPublishTask {

	private ZPropertyStorageManager zPropertyStorageManager;
	private LabelMapperManager labelMapperManager;

	public ZendeskBulkPublishTask(
			Space space,
			ConfluenceUser remoteUser,
			ZTaskHandler handler,
			ZPublishService zPublishService,
			ZUpgradeService zUpgradeService,
			ZSettingsService zSettingsService,
			ZPropertyStorageManager zPropertyStorageManager,
			BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
			ZBulkPublishManager zBulkPublishManager,
			TransactionTemplate transactionTemplate,
			String draftNewOption,
			String draftExistentOption,
			PageManager pageManager,
			ZPageTreeService zPageTreeService,
			LabelMapperManager labelMapperManager) {
		// The parent receives the Zendesk property storage accessor derived from the manager; the
		// manager itself is also kept because the mode methods call its accessor directly.
		super(
				space,
				remoteUser,
				Target.ZENDESK.getPropertyStorageAccessor(zPropertyStorageManager),
				handler,
				zPublishService,
				zUpgradeService,
				zSettingsService,
				bulkPublicationStatusEntityService,
				zBulkPublishManager,
				transactionTemplate,
				draftNewOption,
				draftExistentOption,
				pageManager,
				zPageTreeService);
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.labelMapperManager = labelMapperManager;
	}

	@Override
	public void perform() throws Exception {
		// The behavior field of these settings selects the mode below.
		SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getSpaceSettings(space.getKey());  
		
		final Target target = Target.ZENDESK;
		 // Old status rows for the Zendesk target are deleted through the transaction template
		 // before any mode runs, so the run starts from an empty status table.
		 transactionTemplate.execute(new TransactionCallback() {
	            @Override
	            public Object doInTransaction() {
	            	bulkPublicationStatusEntityService.deleteAllByTarget(target.getName());
	            	return null;
	            }
	        });

		// A behavior other than "free", "descendants" or "labels" publishes nothing after the
		// status rows are cleared; a null behavior throws a NullPointerException here.
		if ( spaceSettingsPropertyBean.getBehavior().equals("free") ) { 
			bulkFreeMode();
		} else if ( spaceSettingsPropertyBean.getBehavior().equals("descendants") ) {
			bulkDescendantsMode();
		} else if ( spaceSettingsPropertyBean.getBehavior().equals("labels") ) {
			bulkLabelsMode();
		}
	}

	/**
	 * Pages are taken only if the label mapper finds a location for them, and the location id is
	 * used as the section id. A page is blank when it has no stored record, or its record has no
	 * article id. For example, a page with id 42, a location with id "7" and no record gives
	 * allPages {42: "7"} and blankPages {42}.
	 */
	private void bulkLabelsMode() throws Exception {
		List lstZendeskArticlePropertyBean;
		lstZendeskArticlePropertyBean = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySpace(space.getKey());
		Map<String, ZendeskArticlePropertyBean> mapZendeskArticlePropertyBean = new HashMap<>();
		for ( Object objArticle : lstZendeskArticlePropertyBean ) {
			ZendeskArticlePropertyBean zapb = (ZendeskArticlePropertyBean) objArticle; 
			// Records are keyed by their current page id string; if two records share one, the
			// later one wins.
			mapZendeskArticlePropertyBean.put(zapb.getCurrentPageId(), zapb);
		}
		
		Set<String> blankPages = new HashSet<>();
		Map<String, String> allPages = new HashMap<>();
		List<Page> pages = pageManager.getPages(space, true);
		for ( Page page : pages ) {
			ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) mapZendeskArticlePropertyBean.get(page.getIdAsString());
			ArticleLocation location = labelMapperManager.findLocationForPage(page);
			if ( articleBean != null ) {
				if (location != null) {
					allPages.put(page.getIdAsString(), location.getId());
					if ( articleBean.getArticleId() == null ) 
						blankPages.add(page.getIdAsString());
					
				}
			} else {
				if ( location != null ) {
					allPages.put(page.getIdAsString(), location.getId());
					blankPages.add(page.getIdAsString());
				}
			}
		}
		
		doGenericPublish(blankPages, allPages);

	}
	
	/**
	 * The tree is built for the "descendants" behavior, and space pages are indexed by id string
	 * so the walk can skip tree nodes that are not pages of this space.
	 */
	private void bulkDescendantsMode() throws Exception {
		List<Page> pages = pageManager.getPages(space, true);
		Map<String, Page> mapPages = new HashMap<>();
		for ( Page page : pages ) {
			mapPages.put(page.getIdAsString(), page);
		}
 		ZPageTree zPageTree = zPageTreeService.getSpaceTree(space, Target.ZENDESK, true, "descendants");
 		
		Set<String> blankPages = new HashSet<>();
		Map<String, String> allPages = new HashMap<>();
 		
 		bulkDescendantsPublish (zPageTree, mapPages, blankPages, allPages);
 		doGenericPublish(blankPages, allPages);
	}


	/**
	 * Direct children of the root are never added themselves; only their descendants are examined
	 * by bulkDescendantsPublishChilds.
	 */
	private void bulkDescendantsPublish(ZPageTree zPageTree, Map<String, Page> mapPages, Set<String> blankPages, Map<String, String> allPages) {
		for ( ZPageNode zPageNode : zPageTree.getRoot().getChilds() ) {
			if ( cancelled.get() )
				break;
			bulkDescendantsPublishChilds(zPageNode, mapPages, blankPages, allPages);
		}
	}


	/**
	 * Recursive walk. Nodes at levels 1 and 2 are not published, but every node's children are
	 * still visited. A deeper node takes the section id of its nearest level-2 ancestor; without
	 * one it is left out. For example, a level-4 page whose level-2 ancestor has section id "12"
	 * gives allPages {page: "12"}, and it is blank if its node has no article id. A cancel breaks
	 * the current loop, and each enclosing loop then breaks at its next check.
	 */
	private void bulkDescendantsPublishChilds(ZPageNode currentPageNode, Map<String, Page> mapPages, Set<String> blankPages, Map<String, String> allPages) {
		for ( ZPageNode zPageNode : currentPageNode.getChilds() ) {
			if ( cancelled.get() )
				break;
			
			if ( zPageNode.getTreeLevel() != 1 && zPageNode.getTreeLevel() != 2 && mapPages.containsKey(zPageNode.getPageId()) ) {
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
				
				Page page = mapPages.get(zPageNode.getPageId());
				if ( sectionId != null ) {
					allPages.put(page.getIdAsString(), sectionId);
					if ( znodeInfo.getArticleId() == null )
						blankPages.add(page.getIdAsString());
				}
				
			}
			bulkDescendantsPublishChilds(zPageNode, mapPages, blankPages, allPages);
		}
	}

	
	/**
	 * Only pages with a stored record that has a section id are included. Records with an article
	 * id are updated, and records without one become blank. Pages without a record are skipped.
	 */
	private void bulkFreeMode() throws Exception {
		List lstZendeskArticlePropertyBean;
			
		Set<String> blankPageIds = new HashSet<>();
		Map<String, String> allPages = new HashMap<>();
		lstZendeskArticlePropertyBean = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySpace(space.getKey());
		Map<Long, ZendeskArticlePropertyBean> mapZendeskArticles = new HashMap<>();
		for ( Object objArticle : lstZendeskArticlePropertyBean ) {
			ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) objArticle; 
			// Long.parseLong throws NumberFormatException if a stored page id is not numeric,
			// which aborts the whole run.
			Long pageId = Long.parseLong(articleBean.getCurrentPageId());
			mapZendeskArticles.put(pageId, articleBean);
		}

		List<Page> pages = pageManager.getPages(space, true);
		for ( Page page : pages ) {
			// page.getId() returns a long, which is boxed to Long and so matches the map keys.
			ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) mapZendeskArticles.get(page.getId());
			if ( articleBean != null ) {
				if ( articleBean.getArticleId() == null && articleBean.getSectionId() != null) {
					allPages.put(page.getIdAsString(), articleBean.getSectionId());
					blankPageIds.add(page.getIdAsString());
				} else if ( articleBean.getArticleId() != null && articleBean.getSectionId() != null) {
					allPages.put(page.getIdAsString(), articleBean.getSectionId());
				}
			}
		}
		
		doGenericPublish(blankPageIds, allPages);
	}

	/**
	 * Every blank id is also a key of allPages in each of the three modes, so the section lookup
	 * below finds a value. The total reported to the manager is the size of allPages, blank and
	 * existing pages together.
	 */
	private void doGenericPublish(Set<String> blankPageIds, Map<String, String> allPages) throws Exception {
		ZendeskPublishBean zppb;
		ZendeskCredentialsBean zcredentials = (ZendeskCredentialsBean) zSettingsService.getCredentials();
		zBulkPublishManager.setTotal(allPages.size());

		for ( String strPageId : blankPageIds) {
			if ( cancelled.get() )
				break;
			
			String sectionId = allPages.get(strPageId);
			zppb = new ZendeskPublishBean();
			zppb.setSectionId(Long.parseLong(sectionId));
			zppb.setDoInTransaction(true);
			zppb.setAsBlank(true);
			zppb.setPageId(strPageId);
			zppb.setFromBulk(true);
			ZendeskTranslationBean ztb = new ZendeskTranslationBean();
			ztb.setDraft(true);
			ztb.setLocale(zcredentials.getZendeskLocales().getDefault_locale());
			zppb.addTranslation(ztb);
			// Each blank page is handed to the handler with the publish service as a draft in the
			// credentials' default locale.
			handler.process(zPublishService, zppb);
		}
		
		// The second pass only handles records that have an article id. A page from the first pass
		// therefore reaches it only if its blank publish has stored one by the time this wait
		// returns.
		waitTasks();
		
		List<String> allPageIds = new LinkedList<>(); 
		for ( String strPageId : allPages.keySet() ) {
			allPageIds.add(strPageId);
		}

		List<ZendeskArticlePropertyBean> lstZendeskArticlePropertyBean;
		// Records are reloaded here rather than reused from the mode method, so that data written
		// during the first pass is seen.
		lstZendeskArticlePropertyBean = zPropertyStorageManager.getPropertyStorageAccessor().findArticlesBySelectedContents(allPageIds);
		
		for ( ZendeskArticlePropertyBean articleBean : lstZendeskArticlePropertyBean ) {
			if ( cancelled.get() )
				break;
			if ( articleBean.getArticleId() != null && allPageIds.contains(articleBean.getCurrentPageId()) ) {
				String pageId = articleBean.getCurrentPageId();
				Long sectionId = Long.parseLong(allPages.get(articleBean.getCurrentPageId()));
				zppb = new ZendeskPublishBean();
				zppb.setDoInTransaction(true);
				zppb.setPageId(pageId);
				zppb.setSectionId(sectionId);

				// Forcing the publish state applies only to pages that were blank in this run.
				zppb.setForcePublishState(blankPageIds.contains(articleBean.getCurrentPageId()));
				zppb.setFromBulk(true);
				ZendeskTranslationBean ztb = new ZendeskTranslationBean();
				// New pages are drafts only if draftNewOption is "ND". For existing pages, "EK"
				// leaves the draft flag null, "ED" sets it true, and any other value sets it
				// false.
				if ( blankPageIds.contains(articleBean.getCurrentPageId()))
					ztb.setDraft(draftNewOption.equals("ND"));
				else if ( draftExistentOption.equals("EK") ) {
					ztb.setDraft(null);
				} else 
					ztb.setDraft(draftExistentOption.equals("ED"));
				ztb.setLocale(zcredentials.getZendeskLocales().getDefault_locale());
				zppb.addTranslation(ztb);
				handler.process(zUpgradeService, zppb);
			}
		}
		
		waitTasks();

		// The manager is told about a cancel only after both waits have finished.
		if ( cancelled.get() ) {
			zBulkPublishManager.setFutureCancelled();
		}
	}

}
