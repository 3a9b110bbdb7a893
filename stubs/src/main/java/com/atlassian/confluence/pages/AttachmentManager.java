// Stand-in for the Confluence host API (com.atlassian.confluence.pages.AttachmentManager): finds attachments and their data.
package com.atlassian.confluence.pages;

import java.io.InputStream;

public interface AttachmentManager {
	Attachment getAttachment(long id);

	InputStream getAttachmentData(Attachment attachment);
}
