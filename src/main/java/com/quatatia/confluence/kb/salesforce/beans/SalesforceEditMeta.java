/*
 * JAXB-annotated metadata for editing a page, extending ZPageMeta with a list of
 * SalesforceTranslationBean entries and a default language, both optional nillable elements.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.quatatia.confluence.kb.beans.ZPageMeta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforceEditMeta extends ZPageMeta {

	@XmlElement(nillable=true,required=false)private List<SalesforceTranslationBean> translations;
	@XmlElement(nillable=true,required=false)private String defaultLanguage;
	
	public List<SalesforceTranslationBean> getTranslations() {
		return translations;
	}
	public void setTranslations(List<SalesforceTranslationBean> translations) {
		this.translations = translations;
	}
	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
	
	/**
	 * Creates the list on the first add, so getTranslations returns null until a translation is
	 * added or a list is set.
	 */
	public void addTranslation(SalesforceTranslationBean translation) {
		if(this.translations == null ) {
			this.translations = new ArrayList<SalesforceTranslationBean>();
		}
		this.translations.add(translation);
	}
}
