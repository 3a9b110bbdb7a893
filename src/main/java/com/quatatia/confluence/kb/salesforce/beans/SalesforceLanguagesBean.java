package com.quatatia.confluence.kb.salesforce.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The org's default knowledge language and the languages it has active. The list stays null
 * until set or added to.
 */
public class SalesforceLanguagesBean {

	private String defaultLanguage;
	private List<String> languages;

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public List<String> getLanguages() {
		return languages;
	}

	public void setLanguages(List<String> languages) {
		this.languages = languages;
	}

	public void addLanguage(String language) {
		if (this.languages == null) {
			this.languages = new ArrayList<String>();
		}
		this.languages.add(language);
	}
}
