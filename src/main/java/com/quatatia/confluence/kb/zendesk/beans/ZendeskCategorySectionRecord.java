/*
 * Mirrors a Help Center category or section with one field per element. JAXB takes each element
 * name from its field name, so the snake-case names and their matching getters and setters must
 * stay as they are for the data to line up.
 */
package com.quatatia.confluence.kb.zendesk.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Help Center category or section, with the field names Zendesk gives them.
 */
@XmlRootElement
public class ZendeskCategorySectionRecord {
	/**
	 * This is a primitive long, so a record that has no id reads 0 rather than null.
	 */
	@XmlElement
	private long id;
	@XmlElement
	private String name;
	@XmlElement
	private String description;
	@XmlElement
	private String locale;
	@XmlElement
	private String source_locale;
	@XmlElement
	private String url;
	@XmlElement
	private String html_url;
	/**
	 * outdated and position are boxed, so null marks an absent value, which is distinct from false
	 * or 0.
	 */
	@XmlElement
	private Boolean outdated;
	@XmlElement
	private Integer position;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * The underscore is kept in the getter name so it pairs with source_locale as a single bean
	 * property.
	 */
	public String getSource_locale() {
		return source_locale;
	}

	public void setSource_locale(String source_locale) {
		this.source_locale = source_locale;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHtml_url() {
		return html_url;
	}

	public void setHtml_url(String html_url) {
		this.html_url = html_url;
	}

	public Boolean getOutdated() {
		return outdated;
	}

	public void setOutdated(Boolean outdated) {
		this.outdated = outdated;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}
}
