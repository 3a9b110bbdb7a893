/*
 * Deletes a page's Zendesk article and then removes every stored record for that page: article,
 * attachments, history and publications. Local records are cleared only after Zendesk confirms the
 * delete or reports the article as already missing. Any other outcome throws and leaves storage as
 * it was.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.quatatia.confluence.kb.publish.ZDeleteService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.util.EntityUtils;

public class ZendeskDeleteService extends ZDeleteService{
	
	/**
	 * The presence of this header on a 404 is what lets the delete treat a missing article as
	 * already removed.
	 */
	private final String ZENDESK_ORIGIN_SERVER_HEADER_NAME = "X-Zendesk-Origin-Server";
	
	public ZendeskDeleteService(ZRequestService zRequestService, PageManager pageManager, ZPropertyStorageManager zPropertyStorageManager, ZSettingsService zSettingsService) {
		super(zRequestService, pageManager, zPropertyStorageManager, zSettingsService);
	}

	@Override
	public void publicationDeleteTarget(Page page) throws Exception {
		ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(page.getIdAsString());
		// Without a stored article there is no remote id, so the call fails before sending any
		// request.
		if (articleBean == null) {
			throw new Exception("Page Metadata not found, it seems that the page is already deleted.");
		}
		
		HttpDelete delete = new HttpDelete();
		try{
			HttpResponse response = zRequestService.delete(delete, "/articles/" + articleBean.getArticleId() + ".json");
			int responseCode = response.getStatusLine().getStatusCode();
			String jsonString = (response.getEntity() != null ? EntityUtils.toString(response.getEntity()):"");
			logger.debug("Delete Article response code:" + responseCode);
			logger.debug("body:" + jsonString);
			
			// Accepts 200, 204, or a 404 that carries the origin header; any other status,
			// including a 404 without that header, throws with the reason phrase and code.
			if(responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_NO_CONTENT && !( responseCode == HttpStatus.SC_NOT_FOUND && response.getHeaders(ZENDESK_ORIGIN_SERVER_HEADER_NAME).length > 0)) {
				throw new Exception("Unable to delete article at this moment, " + response.getStatusLine().getReasonPhrase() + "(" + responseCode + ")");
			} else{
				if (responseCode == HttpStatus.SC_NOT_FOUND) {
					logger.warn("There is no Article with ID '" + articleBean.getArticleId() + "' in Zendesk. Maybe was manually removed from Zendesk's Server");
				}
				
				// If one of these deletes throws, the ones after it do not run.
				zPropertyStorageManager.getPropertyStorageAccessor().deleteArticle(page.getIdAsString());
				zPropertyStorageManager.getPropertyStorageAccessor().deleteAttachments(page.getIdAsString());
				zPropertyStorageManager.getPropertyStorageAccessor().deleteHistory(page.getIdAsString());
				zPropertyStorageManager.getPropertyStorageAccessor().deletePublications(page.getIdAsString());
			}
		} finally{
			delete.releaseConnection();
		}		
	}
}
