// Stand-in for the Confluence host API (com.atlassian.confluence.pages.Attachment): a file attached to a page.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Date;

public class Attachment extends ContentEntityObject {
	private final String fileName;
	private final String mediaType;
	private Date lastModificationDate = new Date();
	private boolean latestVersion = true;

	public Attachment(long id, String fileName, String mediaType) {
		setId(id);
		this.fileName = fileName;
		this.mediaType = mediaType;
	}

	public String getFileName() {
		return fileName;
	}

	public String getNameForComparison() {
		return fileName;
	}

	public String getMediaType() {
		return mediaType;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public void setLastModificationDate(Date lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}

	public boolean isLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(boolean latestVersion) {
		this.latestVersion = latestVersion;
	}

	/**
	 * Always "current" in this stub, whatever the attachment's state; Confluence reports its real
	 * status.
	 */
	public String getContentStatus() {
		return "current";
	}
}
