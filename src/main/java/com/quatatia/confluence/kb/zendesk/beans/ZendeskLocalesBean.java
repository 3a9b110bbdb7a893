package com.quatatia.confluence.kb.zendesk.beans;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The Help Center locales as Zendesk answers them: the default locale and every enabled one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZendeskLocalesBean {

	private String default_locale;
	private List<String> locales;

	public String getDefault_locale() {
		return default_locale;
	}

	public void setDefault_locale(String default_locale) {
		this.default_locale = default_locale;
	}

	public List<String> getLocales() {
		return locales;
	}

	public void setLocales(List<String> locales) {
		this.locales = locales;
	}
}
