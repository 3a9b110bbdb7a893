package com.quatatia.confluence.kb.beans;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 * A Confluence page linked from a page body, with every URL form found for it there. Subclasses
 * add the target's article id.
 */
public abstract class ZPageLink {
	@XmlElement
	private long pageId;
	@XmlElement
	private String spaceKey;
	@XmlElement
	private String pageName;
	@XmlElement
	private Set<String> pageUrls = new HashSet<String>();

	public ZPageLink() {
	}

	public abstract String getExternalId();

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public Set<String> getPageUrls() {
		return pageUrls;
	}
}
