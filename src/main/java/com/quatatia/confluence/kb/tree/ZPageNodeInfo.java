/*
 * Carries per-page metadata attached to a tree node: the last activity as a string, the name, full
 * name and avatar of the user behind it, and a published flag. JAXB writes each field as an
 * element. The class has only the default constructor and setters, so unset strings stay null.
 */
package com.quatatia.confluence.kb.tree;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZPageNodeInfo {
	@XmlElement
	private String lastActivity;
	@XmlElement
	private String lastActivityUserName;
	@XmlElement
	private String lastActivityUserFullName;
	@XmlElement
	private String lastActivityUserAvatar;
	/**
	 * A primitive, so it is false unless set, including when it is absent from the input.
	 */
	@XmlElement
	private boolean published;
	
	public String getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(String lastActivity) {
		this.lastActivity = lastActivity;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}
	
	public String getLastActivityUserName() {
		return lastActivityUserName;
	}

	public void setLastActivityUserName(String lastActivityUserName) {
		this.lastActivityUserName = lastActivityUserName;
	}

	public String getLastActivityUserFullName() {
		return lastActivityUserFullName;
	}

	public void setLastActivityUserFullName(String lastActivityUserFullName) {
		this.lastActivityUserFullName = lastActivityUserFullName;
	}

	public String getLastActivityUserAvatar() {
		return lastActivityUserAvatar;
	}

	public void setLastActivityUserAvatar(String lastActivityUserAvatar) {
		this.lastActivityUserAvatar = lastActivityUserAvatar;
	}
}
