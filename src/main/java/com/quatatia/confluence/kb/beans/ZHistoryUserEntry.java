/*
 * JAXB bean for one history entry as shown to a reader: who acted (user, full name, avatar URL),
 * what was done, which version and page, when, the translations involved, and the metadata before
 * and after. Every field has a setter and none has a getter, so code elsewhere fills it and it is
 * read back only through serialization of its annotated fields.
 */
package com.quatatia.confluence.kb.beans;

import com.quatatia.confluence.kb.storage.beans.HistoryTranslationBean;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Display form of a stored HistoryRecordBean: dates already formatted for the reader, user resolved.
 */
@XmlRootElement
public class ZHistoryUserEntry {
	@XmlElement
	private String user;
	@XmlElement
	private String fullUserName;
	@XmlElement
	private String userAvatarUrl;
	@XmlElement
	private String action;
	@XmlElement
	private String version;
	@XmlElement
	private String versionPageId;
	/**
	 * Both dates are strings and are serialized exactly as set, so any formatting for the reader
	 * has to happen before the setter is called.
	 */
	@XmlElement
	private String actionDate;
	@XmlElement
	private String creationDate;
	/**
	 * Translations and both metadata maps are held by reference, not copied: a change to the
	 * caller's collection after the setter shows up in the serialized entry.
	 */
	@XmlElement
	private Collection<HistoryTranslationBean> translations;
	/**
	 * Set when this entry could not be built fully; errorMessage then carries the reason, and the
	 * other fields may stay null.
	 */
	@XmlElement
	private boolean error;
	@XmlElement
	private String errorMessage;
	/**
	 * Metadata after the action, keyed by name; oldMetadata holds the values before it, so the
	 * pair shows what the action changed.
	 */
	@XmlElement
	private Map<String, String> newMetadata;
	@XmlElement
	private Map<String, String> oldMetadata;

	public void setUser(String user) {
		this.user = user;
	}

	public void setFullUserName(String fullUserName) {
		this.fullUserName = fullUserName;
	}

	public void setUserAvatarUrl(String userAvatarUrl) {
		this.userAvatarUrl = userAvatarUrl;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVersionPageId(String versionPageId) {
		this.versionPageId = versionPageId;
	}

	public void setActionDate(String actionDate) {
		this.actionDate = actionDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public void setTranslations(Collection<HistoryTranslationBean> translations) {
		this.translations = translations;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setNewMetadata(Map<String, String> newMetadata) {
		this.newMetadata = newMetadata;
	}

	public void setOldMetadata(Map<String, String> oldMetadata) {
		this.oldMetadata = oldMetadata;
	}
}
