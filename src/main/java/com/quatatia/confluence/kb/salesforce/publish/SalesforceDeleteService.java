/*
 * Unpublishes a page's Salesforce knowledge article and then cleans up the page's stored plugin
 * properties. publicationDeleteTarget reads the stored article bean for the knowledge article id
 * and sends the delete request, while forceDelete first asks Salesforce whether the article still
 * exists and skips the remote delete when it is already gone. Local cleanup runs only after a null
 * delete response or a confirmed 404. It removes or blanks the article property, deletes
 * attachments and publications, and appends a history record.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.publish.ZDeleteService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;

import java.util.Date;
import java.util.UUID;

@ConfluenceComponent
public class SalesforceDeleteService extends ZDeleteService {
	/**
	 * Holds the same object passed to the superclass as ZRequestService; the constructor cast
	 * throws ClassCastException unless that object is a SalesforceRequestService.
	 */
	private final SalesforceRequestService salesforceRequestService;
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	
	public SalesforceDeleteService(ZRequestService zRequestService, PageManager pageManager, ZSettingsService zSettingsService, ZPropertyStorageAccessor zPropertyStorageAccessor) {
		super(zRequestService, pageManager, null, zSettingsService);
		
		this.salesforceRequestService = (SalesforceRequestService) zRequestService;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
	}
	
	/**
	 * Returns true only when retrieving the article fails with HTTP 404. Any other error status is
	 * rethrown, and a successful retrieval means the article still exists, so the result is false.
	 */
	private Boolean isArticleDeletedInSalesforceInternal(String knowledgeArticleId) throws Exception {
		try {
			this.salesforceRequestService.retieveKnowledgeArticle(knowledgeArticleId);
		} catch (ZResponseErrorException exe) {
			if (exe.getStatusCode() == 404) {
				return true;
			} else {
				throw exe;
			}
		}
		
		return false;
	}
	
	/**
	 * A missing article bean is reported as an exception rather than as "deleted", because without
	 * it there is no knowledge article id to query.
	 */
	public Boolean isKnowledgeArticleDeletedInSalesforce(String pageId) throws Exception {
		SalesforceArticlePropertyBean sfArticle = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(pageId);
		
		if (sfArticle == null) {
			throw new Exception("Page Metadata not found, it seems that the page is deleted.");
		}
		
		return this.isArticleDeletedInSalesforceInternal(sfArticle.getKnowledgeArticleId());
	}
	
	/**
	 * The history record written by this path uses the action FORCE_DELETE.
	 */
	public void forceDelete(Content content, String knowledgeArticleId) throws Exception {
		if (this.isArticleDeletedInSalesforceInternal(knowledgeArticleId)) {
			this.deleteEntityProperties(content, true);
		} else {
			// A non-null response leaves every local property in place, so the page still appears
			// linked to the article.
			JSONObject response = this.salesforceRequestService.deleteKnowledgeArticle(knowledgeArticleId);
			if (response == null) {
				this.deleteEntityProperties(content, true);
			}
		}
	}
	
	@Override
	public void publicationDeleteTarget(Page page) throws Exception {
		SalesforceArticlePropertyBean sfArticle = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(page.getIdAsString());

		if (sfArticle == null) {
			throw new Exception("Page Metadata not found, it seems that the page is already deleted.");
		}

		// Same rule as forceDelete: local cleanup, recorded as UNPUBLISH, happens only when the
		// delete call returns null.
		JSONObject response = this.salesforceRequestService.deleteKnowledgeArticle(sfArticle.getKnowledgeArticleId());
		if (response == null) {
			this.deleteEntityProperties(page, false);
		}
	}
	
	public void deleteEntityProperties(Page page, Boolean forceDelete) throws Exception {
		this.deleteEntityProperties(page.getIdAsString(), page.getVersion(), forceDelete);
	}
	
	public void deleteEntityProperties(Content content, Boolean forceDelete) throws Exception {
		this.deleteEntityProperties(content.getId().serialise(), content.getVersion().getNumber(), forceDelete);
	}
	
	/**
	 * Expects an article bean to exist for contentId, since its metadata is read without a null
	 * check.
	 */
	private void deleteEntityProperties(String contentId, int version, Boolean forceDelete) throws Exception {
		SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(contentId);
		// With no free-mode or descendants metadata left, the whole article property is removed.
		// Otherwise the metadata is kept and only the fields tying the page to the Salesforce
		// article are cleared.
		if (salesforceArticlePropertyBean.getDescendantsMetadata() == null && salesforceArticlePropertyBean.getFreeModeMetadata() == null) {
			this.zPropertyStorageAccessor.deleteArticle(contentId);
		} else {
			salesforceArticlePropertyBean.setKnowledgeArticleId(null);
			salesforceArticlePropertyBean.setMasterVersionId(null);
			salesforceArticlePropertyBean.setUrlName(null);
			salesforceArticlePropertyBean.setCurrentPageId(null);
			this.zPropertyStorageAccessor.setArticle(contentId, salesforceArticlePropertyBean);
		}
		
		// Attachments and publications are removed in both branches above.
		this.zPropertyStorageAccessor.deleteAttachments(contentId);
		this.zPropertyStorageAccessor.deletePublications(contentId);
		
		this.generateARecordInHistory(contentId, version, forceDelete);
	}
	
	/**
	 * Records the acting user's name, or "Anonymous" when no user is bound to the thread, plus a
	 * random transaction id. The record is appended to the existing history for the id passed in,
	 * or starts a new history when none is stored.
	 */
	private void generateARecordInHistory(String contentVersionId, int version, Boolean forceDelete) throws Exception {
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		
		UUID transactionId = UUID.randomUUID();
		
		HistoryRecordBean historyRecordBeanBuilder = new HistoryRecordBean.Builder().user(user != null ? user.getName() : "Anonymous").transactionId(transactionId).version(Integer.toString(version)).action(forceDelete ? "FORCE_DELETE" : "UNPUBLISH").actionDate(new Date()).build();
		
		HistoryPropertyBean historyPropertyBean = (HistoryPropertyBean) this.zPropertyStorageAccessor.getHistory(contentVersionId);
		if (historyPropertyBean == null) {
			historyPropertyBean = new HistoryPropertyBean.Builder().addHistoryRecord(historyRecordBeanBuilder).build();
		} else {
			historyPropertyBean.addHistoryRecord(historyRecordBeanBuilder);
		}

		this.zPropertyStorageAccessor.setHistory(contentVersionId, historyPropertyBean);
	}
	
}
