/*
 * Uploads the Confluence attachments that a page body refers to into a Zendesk article and records
 * each upload on the publish bean. updateAttachments first lists the attachments already on the
 * article. It deletes a remote copy when its Confluence file is gone or was changed after upload,
 * and keeps the rest. It then clears the bean's list and reruns postAttachments with the kept
 * entries, so only new or outdated files are uploaded. Both the request service and the publish
 * bean are cast to their Zendesk types.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.request.ZendeskRequestService;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ZendeskAttachmentsService extends ZAttachmentsService {

	public ZendeskAttachmentsService(AttachmentManager attachmentManager, PageManager pageManager, ZRequestService zRequestService) {
		super(attachmentManager, pageManager, zRequestService);
	}
	
	/**
	 * Fresh publish: the map of already-posted attachments is empty, so every attachment found in
	 * the body is uploaded.
	 */
	public void postAttachments(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody) throws Exception {
		postAttachments(zPagePublishRequest, page, htmlBody, new HashMap<Long, ZPublishedAttachmentBean>());
	}

	/**
	 * postedAttachments is keyed by Confluence attachment id; an attachment found there is added
	 * back to the bean as it is, with no new upload.
	 */
	protected void postAttachments(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody, Map<Long, ZPublishedAttachmentBean> postedAttachments) throws Exception {
		ZendeskPublishBean zdPublish = (ZendeskPublishBean) zPagePublishRequest;

		// The base class collects the page attachments referenced by htmlBody, keyed by attachment
		// id, and reports which of them appear inside the body.
		ZFoundAttachmentsResponse relatedAttachments = super.getAttachments(page, htmlBody);
		
		ZendeskRequestService zReq = (ZendeskRequestService) zRequestService;
		for(Long attachmentId: relatedAttachments.keySet()){
			if(!postedAttachments.containsKey(attachmentId)){
				Attachment att = relatedAttachments.get(attachmentId);
				InputStream is = attachmentManager.getAttachmentData(att);
				
				// The final flag is true only for image files referenced inside the body, so
				// inline images are uploaded with a different flag from other files.
				ZendeskRequestService.ZUploadResponse zuploadResponse = zReq.uploadFileToZendeskHelpCenter("/articles/" + zdPublish.getArticleId() + "/attachments.json", is, att.getNameForComparison(), relatedAttachments.isInnerBody(attachmentId) && super.isImage(att.getNameForComparison()));
				logger.debug("Upoload response code: "+ zuploadResponse.getHttpCode());
				logger.debug("Upoload response body: "+ zuploadResponse.getHttpBody());
				
				// For any status other than 200 or 201 this attachment is left off the bean's
				// list, and the loop moves on to the next one.
				if(zuploadResponse.getHttpCode() == HttpStatus.SC_CREATED || zuploadResponse.getHttpCode() == HttpStatus.SC_OK ){
					String jsonString = zuploadResponse.getHttpBody();
					
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
					
					@SuppressWarnings("unchecked")
					Map<String, Object> createdAttachment = (Map<String, Object>) jsonObj.get("article_attachment");
					
					// The JSON id can be any numeric Java type, so it is turned into a string and
					// then parsed; e.g. Integer 42 becomes "42" and then 42L.
					String strZendeskAttachmentId = createdAttachment.get("id") + "";
					Long zendeskAttachmentId = Long.parseLong(strZendeskAttachmentId);
					String zendeskUrl = (String)createdAttachment.get("content_url");
					
					zdPublish.addAttachments(new ZPublishedAttachmentBean(Long.toString(zendeskAttachmentId), attachmentId, zendeskUrl));
				}
			} else{
				zdPublish.addAttachments(postedAttachments.get(attachmentId));
			}
		}
		
	}

	@Override
	public void updateAttachments(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody) throws Exception {
		ZendeskPublishBean zdPublish = (ZendeskPublishBean) zPagePublishRequest;
		
		Map<Long, ZPublishedAttachmentBean> publishedAttachments = new HashMap<Long, ZPublishedAttachmentBean>();
		for(ZPublishedAttachmentBean publishedAtt: zPagePublishRequest.getAttachments()){
			// Previously published entries are indexed by their Zendesk id, which must be a
			// numeric string or parseLong throws and the update stops.
			publishedAttachments.put(Long.parseLong(publishedAtt.getExternalAttachmentId()), publishedAtt);
		}
		
		Map<Long, ZPublishedAttachmentBean> postedAttachments = new HashMap<Long, ZPublishedAttachmentBean>();
		
		HttpGet get = new HttpGet();
		
		try{
			HttpResponse response = zRequestService.get(get, "/articles/" + zdPublish.getArticleId() + "/attachments.json");
			int responseCode = response.getStatusLine().getStatusCode();
			String jsonString = EntityUtils.toString(response.getEntity());
			logger.debug("List Attachments responseCode:" + responseCode);
			logger.debug("body:" + jsonString);
			
			// On any other status nothing is kept, so every referenced attachment is uploaded
			// again below.
			if(responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_CREATED){
				Map<String, Object> jsonObj = new HashMap<>();
				ObjectMapper mapper = new ObjectMapper();
				jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
				
				@SuppressWarnings("unchecked")
				List<Object> articleAttachments = (List<Object>) jsonObj.get("article_attachments");
				for(Object articleAttachment: articleAttachments){
					@SuppressWarnings("unchecked")
					Map<String, Object> mapArticleAttachment = (Map<String, Object>) articleAttachment;
					
					String fileName = (String)mapArticleAttachment.get("file_name");
					String zdUrl = (String)mapArticleAttachment.get("content_url");
					String strAttachmentId = mapArticleAttachment.get("id") + "";
					Long attachmentId = Long.parseLong(strAttachmentId);
					
					// Timestamps are read as UTC with second precision and a literal Z; any other
					// shape throws ParseException and stops the update.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date zdCreationDate = df.parse((String)mapArticleAttachment.get("created_at"));
					
					if(publishedAttachments.containsKey(attachmentId)){
						ZPublishedAttachmentBean publishedAtt = publishedAttachments.get(attachmentId);
						
						logger.debug("Resolved cfFile: " + publishedAtt.getConfluenceAttachmentId() + ", zdFileName: " + fileName + ", zdAttachmentId: " + publishedAtt.getExternalAttachmentId());
						Attachment confluenceAttachment = attachmentManager.getAttachment(publishedAtt.getConfluenceAttachmentId());
						if(confluenceAttachment != null){
							Date cnCreationDate = confluenceAttachment.getLastModificationDate();
							logger.debug("cfDate: " + cnCreationDate 
									+ ", zdDate: " + zdCreationDate);
							
							// If the Confluence file was modified after the Zendesk copy was
							// created, the copy is deleted; because it is then absent from
							// postedAttachments, it is uploaded again.
							if(cnCreationDate.compareTo(zdCreationDate) > 0){
								logger.info("Outdated attachment: " + attachmentId);
								deleteArticleAttachment(attachmentId);
							} else{
								// Current copies keep their stored record with a refreshed content
								// URL and are keyed by Confluence id so that postAttachments
								// reuses them.
								publishedAtt.setExternalAttachmentUrl(zdUrl);
								postedAttachments.put(confluenceAttachment.getId(), publishedAtt);
							}
						} else{
							// The Confluence attachment no longer exists, so its remote copy is
							// removed.
							deleteArticleAttachment(attachmentId);
						}
					}
				}
			}
		} finally{
			get.releaseConnection();
		}

		// Clearing first makes the final list exactly the kept entries plus the fresh uploads.
		zdPublish.getAttachments().clear();
		postAttachments(zPagePublishRequest, page, htmlBody, postedAttachments);
	}

	/**
	 * Deletes one article attachment by its Zendesk id. Errors are only printed, so a failed
	 * delete never stops the update, and the response code stays 0 when the request throws.
	 */
	private void deleteArticleAttachment(Long attachmentId) {
		HttpDelete delete = new HttpDelete();
		
		String jsonString = null;
		int responseCode = 0;
		try{
			HttpResponse response = zRequestService.delete(delete, "/articles/attachments/" + attachmentId + ".json");
			responseCode = response.getStatusLine().getStatusCode();
			
			logger.debug("Delete attachment response code: "+ responseCode);
			
			if(response != null && response.getEntity() != null){
				jsonString = EntityUtils.toString(response.getEntity());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			delete.releaseConnection();
		}
		
		logger.debug("body:" + jsonString);
		
		if(responseCode == HttpStatus.SC_NO_CONTENT || responseCode == HttpStatus.SC_OK){
			logger.debug("Deleted articleAttachmentEntity for Zendesk attachmentId: " + attachmentId);
		}
		
	}		
}
