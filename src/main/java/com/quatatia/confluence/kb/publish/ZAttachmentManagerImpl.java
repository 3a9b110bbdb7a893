/*
 * Hands out the attachment service for a publishing target. The target builds that service itself
 * from the injected Confluence page and attachment managers. It also receives the request service
 * that the request manager returns for that same target. The component keeps no state beyond these
 * three injected collaborators.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.target.Target;

import javax.inject.Inject;

@ConfluenceComponent
public class ZAttachmentManagerImpl implements ZAttachmentManager {

	private PageManager pageManager;
	private AttachmentManager attachmentManager;
	private ZRequestManager zRequestManager;
	
	@Inject
	public ZAttachmentManagerImpl(
			PageManager pageManager, 
			AttachmentManager attachmentManager,
			ZRequestManager zRequestManager) {
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.zRequestManager = zRequestManager;
	}

	@Override
	public ZAttachmentsService getAttachmentsService(Target target) {		
		return target.getAttachmentsService(this.attachmentManager, this.pageManager, this.zRequestManager.getZRequestService(target));
	}
}
