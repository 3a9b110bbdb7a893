// Stand-in for the Confluence host API (com.atlassian.confluence.servlet.download.AttachmentUrlParser): finds the attachment a download link names.
package com.atlassian.confluence.servlet.download;

import com.atlassian.confluence.pages.Attachment;

import java.util.Map;

public interface AttachmentUrlParser {
	Attachment getAttachment(String url, String context, Map params);
}
