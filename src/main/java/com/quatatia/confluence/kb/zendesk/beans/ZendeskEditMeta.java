/*
 * JAXB-serialisable page metadata that extends ZPageMeta with translations, a default locale, a
 * section id and a mode. Here the section id is a String.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import com.quatatia.confluence.kb.beans.ZPageMeta;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZendeskEditMeta extends ZPageMeta {
	@XmlElement(nillable = true, required = false)
	private List<ZendeskTranslationBean> translations;
	@XmlElement(nillable = true, required = false)
    private String defaultLocale;
	@XmlElement(nillable = true, required = false)
    private String sectionId;
	@XmlElement(nillable = true, required = false)
	private String mode;
	
	public List<ZendeskTranslationBean> getTranslations() {
		return translations;
	}

	public void setTranslations(List<ZendeskTranslationBean> translations) {
		this.translations = translations;
	}

	public String getDefaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}
	
	/**
	 * Creates the list lazily as a LinkedList on the first add. A list given to setTranslations is
	 * used as it is, so a null passed there is replaced again on the next add.
	 */
	public void addTranslation(ZendeskTranslationBean translation) {
		if (translations == null) {
			translations = new LinkedList<ZendeskTranslationBean>();
		}
		translations.add(translation);
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

}
