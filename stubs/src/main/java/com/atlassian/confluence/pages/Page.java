// Stand-in for the Confluence host API (com.atlassian.confluence.pages.Page): a page with its body, version, place in the tree, labels and attachments.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public class Page extends ContentEntityObject {
	private String title;
	private Space space;
	private String bodyAsString = "";
	private int version = 1;
	private long latestVersionId;
	private Page parent;
	private final List<Page> children = new ArrayList<>();
	private final List<Label> labels = new ArrayList<>();
	private final List<Attachment> attachments = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNameForComparison() {
		return title;
	}

	public Space getSpace() {
		return space;
	}

	public void setSpace(Space space) {
		this.space = space;
	}

	public String getSpaceKey() {
		return space == null ? null : space.getKey();
	}

	public String getBodyAsString() {
		return bodyAsString;
	}

	public void setBodyAsString(String bodyAsString) {
		this.bodyAsString = bodyAsString;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/** Id of the current version; a page that is not an old version is its own latest version. */
	public long getLatestVersionId() {
		return latestVersionId != 0 ? latestVersionId : getId();
	}

	public void setLatestVersionId(long latestVersionId) {
		this.latestVersionId = latestVersionId;
	}

	public Page getParent() {
		return parent;
	}

	public void setParentPage(Page parent) {
		this.parent = parent;
	}

	public List<Page> getChildren() {
		return children;
	}

	public List<Label> getLabels() {
		return labels;
	}

	/**
	 * The user is ignored here and every label comes back; Confluence leaves out labels the user
	 * may not see.
	 */
	public List<Label> getLabelsForDisplay(ConfluenceUser user) {
		return labels;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public List<Attachment> getLatestVersionsOfAttachments() {
		List<Attachment> latest = new ArrayList<>();
		for (Attachment attachment : attachments) {
			if (attachment.isLatestVersion()) {
				latest.add(attachment);
			}
		}
		return latest;
	}

	public String getUrlPath() {
		return "/pages/viewpage.action?pageId=" + getId();
	}

	public PageContext toPageContext() {
		return new PageContext(this);
	}
}
