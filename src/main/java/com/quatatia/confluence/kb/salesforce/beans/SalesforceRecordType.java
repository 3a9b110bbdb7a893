/*
 * JAXB bean for a record type of the knowledge article object: its id and name.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A record type of the knowledge article object.
 */
@XmlRootElement
public class SalesforceRecordType {
	@XmlElement
	private String id;
	@XmlElement
	private String name;

	public SalesforceRecordType() {
	}

	/**
	 * The id is what an article's RecordTypeId holds; the name is what a reader is shown.
	 */
	public SalesforceRecordType(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
