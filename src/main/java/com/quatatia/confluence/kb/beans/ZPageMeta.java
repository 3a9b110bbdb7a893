/*
 * Abstract JAXB base for page data shown next to target metadata: space key and name, page title
 * and version, each with a plain getter and setter. Subclasses add the target-specific fields.
 */
package com.quatatia.confluence.kb.beans;

import javax.xml.bind.annotation.XmlElement;

/**
 * Page data shown with the target metadata when publishing or editing.
 */
public abstract class ZPageMeta {
	@XmlElement(nillable=true,required=false)private String spaceKey;
	@XmlElement(nillable=true,required=false)private String spaceName;
	@XmlElement(nillable=true,required=false)private String pageTitle;
	/**
	 * The version is a primitive int, so an unset version serializes as 0, never as null.
	 */
	@XmlElement(nillable=true,required=false)private int pageVersion;

	public String getSpaceKey() {
		return spaceKey;
	}
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}
	public String getSpaceName() {
		return spaceName;
	}
	public void setSpaceName(String spaceName) {
		this.spaceName = spaceName;
	}
	public String getPageTitle() {
		return pageTitle;
	}
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	public int getPageVersion() {
		return pageVersion;
	}
	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}
}
