/*
 * Publishes the Confluence attachments referenced by a page's HTML to Salesforce and records each
 * one on the SalesforcePublishBean as a ZPublishedAttachmentBean. postAttachments walks the
 * attachments found by the inherited getAttachments. It inlines body images as base64 and uploads
 * other attachments, reusing or refreshing files uploaded earlier. updateAttachments first splits
 * the request's previously published attachments into those still present and those to delete, and
 * optionally deletes the latter in Salesforce. It then reruns postAttachments with the kept ones
 * so that unchanged files are not uploaded again.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.utils.AttachmentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@ConfluenceComponent
public class SalesforceAttachmentsService extends ZAttachmentsService {

	public SalesforceAttachmentsService(AttachmentManager attachmentManager,
	                                    PageManager pageManager,
	                                    ZRequestService zRequestService) {
		super(attachmentManager,pageManager, zRequestService);
	}

	@Override
	public void postAttachments(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody) throws Exception {
		// A first publish has nothing uploaded earlier, so the empty map sends every uploadable
		// attachment through a new upload.
		postAttachments(zPagePublishRequest, page, htmlBody, new HashMap<Long, ZPublishedAttachmentBean>());
	}

	@Override
    protected void postAttachments(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody, Map< Long, ZPublishedAttachmentBean> postedAttachments) throws Exception {     
        // These casts require the request to be a SalesforcePublishBean and the inherited request
        // service to be a SalesforceRequestService; otherwise a ClassCastException ends the
        // publish.
        SalesforcePublishBean zdPublish = (SalesforcePublishBean) zPagePublishRequest;
        ZFoundAttachmentsResponse relatedAttachments = super.getAttachments(page, htmlBody); 
        SalesforceRequestService sReq = (SalesforceRequestService) zRequestService; 
        
        JSONObject sUploadResponse;
        List<String> ids;

        for(Long cfAttachmentId : relatedAttachments.keySet()) {
        	Attachment att = relatedAttachments.get(cfAttachmentId);
        	String sfAttachmentId = null;
        	String salesforceUrl = null;
        	String base64Content = null;
        	ZPublishedAttachmentBean zPublishedAttachmentBean = null;
        	
        	// Only an image inside the body that is tagged IMAGE gets base64 content. The next
        	// test uploads anything outside the body, any non-image and anything tagged ANCHOR. So
        	// an inline image tagged both IMAGE and ANCHOR gets both, while one tagged only IMAGE
        	// is recorded with a null Salesforce id and URL.
        	if (relatedAttachments.isInnerBody(cfAttachmentId) && super.isImage(att.getFileName()) && relatedAttachments.getAttachmentTag(cfAttachmentId).contains(AttachmentTag.IMAGE)) {
				base64Content = convertAttachment(att);
        	}

			//If the attachment has anchor we need to upload it in salesforce
			if (!relatedAttachments.isInnerBody(cfAttachmentId) || !super.isImage(att.getFileName()) || relatedAttachments.getAttachmentTag(cfAttachmentId).contains(AttachmentTag.ANCHOR)) {
				// An attachment is uploaded as new when it was not published before or its stored
				// external id is empty. Null is passed where the outdated branch passes the
				// existing id.
				if (!postedAttachments.containsKey(cfAttachmentId) || StringUtils.isEmpty(postedAttachments.get(cfAttachmentId).getExternalAttachmentId())) {
					sUploadResponse = sReq.uploadFileToSalesforceFile(att, zdPublish.getKnowledgeArticleId(), null);        
					ids = getContentDocumentId(sUploadResponse);

					if (ids != null && ids.size() > 0) {
						// Only the first ContentDocumentId is used. An empty records array leaves
						// the id and URL null, which triggers the error check below.
						sfAttachmentId = ids.get(0);        
						// The URL is the id prefixed with a slash, so id "abc" gives "/abc".
						salesforceUrl = "/" + sfAttachmentId;
						logger.info("Attachment: " + att.getFileName() + " add content of sf id: " + sfAttachmentId);
					}
				} else {
					Date postedAttachmentDate = postedAttachments.get(cfAttachmentId).getLastModificationDate();
					Date currentAttachmentDate = att.getLastModificationDate();
					sfAttachmentId = postedAttachments.get(cfAttachmentId).getExternalAttachmentId();
					// Any difference in modification date, earlier or later, re-uploads the file
					// under the stored id. Equal dates reuse the id without any request.
					if (currentAttachmentDate.compareTo(postedAttachmentDate) != 0) {
						logger.info("Outdated attachment: " + sfAttachmentId);
						sReq.uploadFileToSalesforceFile(att, zdPublish.getKnowledgeArticleId(), sfAttachmentId);
						salesforceUrl = "/" + sfAttachmentId;
						logger.info("Attachment: " + att.getFileName() + " updated content of sf id: " + sfAttachmentId);
					} else {
						salesforceUrl = "/" + sfAttachmentId;
						logger.info("Attachment: " + att.getFileName() +  " doesn't have any modification: " + sfAttachmentId);
					}
				}

				// A failed upload marks the whole publish bean as errored and returns at once, so
				// attachments later in the iteration are never added to the bean.
				if (StringUtils.isEmpty(salesforceUrl) || StringUtils.isEmpty(sfAttachmentId)) {
					String errorMessage = "Unable to publish this attachment." + att.getFileName();
					zdPublish.setError(true);
					zdPublish.setErrorMessage(errorMessage);
					return;
				}
			}

			// The Confluence modification date is stored so that a later updateAttachments run can
			// compare it in the outdated-file branch above.
			zPublishedAttachmentBean = new ZPublishedAttachmentBean(sfAttachmentId, cfAttachmentId, salesforceUrl, base64Content);
			zPublishedAttachmentBean.setLastModificationDate(att.getLastModificationDate());
			zdPublish.addAttachments(zPublishedAttachmentBean);
        }
    }

	@Override
    public void updateAttachments(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody) throws Exception {
    	Map<Long, ZPublishedAttachmentBean> postedAttachments = new HashMap<Long, ZPublishedAttachmentBean>();

    	Set<String> deleteAttachmentIds = new HashSet<String>();
        ZFoundAttachmentsResponse currentAttachments = super.getAttachments(page, htmlBody);
        Collection<ZPublishedAttachmentBean> oldAttachments = zPagePublishRequest.getAttachments();
        ZPublishedAttachmentBean oldAtt;
        logger.debug("List Attachments sf " + oldAttachments.size() + " cf " + currentAttachments.keySet().size());
        Iterator<ZPublishedAttachmentBean> iterator = oldAttachments.iterator();
        
        while (iterator.hasNext()){
        	oldAtt = iterator.next();
            Long cfAttachmentId = oldAtt.getConfluenceAttachmentId();
            String sfAttachmentId = oldAtt.getExternalAttachmentId();
            Attachment attachment = currentAttachments.get(cfAttachmentId);         
            // An attachment that is still found and not in the "deleted" state is carried forward
            // with its old record. Anything else has its Salesforce id queued for deletion, and
            // the set drops duplicate ids.
            if (attachment != null && !attachment.getContentStatus().equals("deleted")) {
                postedAttachments.put(cfAttachmentId, oldAtt);  
            } else {
                deleteAttachmentIds.add(sfAttachmentId);
            }
        }  
        
        // Deletion happens only when the request asks for it. Otherwise the Salesforce files stay,
        // but their records are still dropped from the request below.
        if (zPagePublishRequest.isDeleteMissingAttachments() && deleteAttachmentIds.size() > 0) {
        	SalesforceRequestService sReq = (SalesforceRequestService) zRequestService; 
        	sReq.deleteArticleAttachments(deleteAttachmentIds);
        }
        // This runs only after the loop has read the request's old records. postAttachments then
        // re-adds records for the current attachments.
        zPagePublishRequest.getAttachments().clear();
        postAttachments(zPagePublishRequest, page, htmlBody, postedAttachments);
    }
	
	private List<String> getContentDocumentId(JSONObject object) {
		List<String> ids = new ArrayList<String>();
		// Expects an upload response shaped as NewContentDocument.records[].ContentDocumentId and
		// collects the ids in record order.
		JSONObject newContentDocument = object.getJSONObject("NewContentDocument");
		JSONArray records = newContentDocument.getJSONArray("records");
		
		for (int i = 0; i < records.length(); i++) {
			ids.add(records.getJSONObject(i).getString("ContentDocumentId"));
        }    
		return ids;
	}
	
	private String convertAttachment(Attachment att) {
		String attachmentUrl = null;
		InputStream is = null;
		
		try {
			is = attachmentManager.getAttachmentData(att);
			// A failure while reading or encoding is logged and yields null, so the image is
			// recorded without inline content instead of failing the publish.
			attachmentUrl = AttachmentUtils.attachmentUrlBase64Code(is, att.getMediaType());
		} catch (Exception e) {
			logger.warn("Cannot convert attachment " + att.getFileName(), e);
		} finally {
			// The stream is closed whether or not encoding succeeded; a close failure is only
			// logged.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn("Cannot close stream for attachment " + att.getFileName(), e);
				}
			}
		}
		
		return attachmentUrl;
	}
}
