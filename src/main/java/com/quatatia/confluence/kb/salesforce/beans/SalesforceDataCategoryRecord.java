/*
 * JAXB bean for one node of a data category tree: a label, a name and its child nodes, which nest
 * to any depth. A group sits at the top and categories below it.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A node of a data category tree: a group at the top, categories below.
 */
@XmlRootElement
public class SalesforceDataCategoryRecord {
	@XmlElement
	private String label;
	@XmlElement
	private String name;
	/**
	 * Starts as an empty list, so a fresh record serializes with no children and addCategory works
	 * at once; setCategories replaces the list by reference, and a null passed there makes a later
	 * addCategory throw NullPointerException.
	 */
	@XmlElement
	private List<SalesforceDataCategoryRecord> categories = new ArrayList<SalesforceDataCategoryRecord>();

	public SalesforceDataCategoryRecord() {
	}

	public SalesforceDataCategoryRecord(String label, String name) {
		this.label = label;
		this.name = name;
	}

	/**
	 * A null child is left out.
	 */
	public void addCategory(SalesforceDataCategoryRecord category) {
		// A null child is skipped quietly, so building a tree from lookups that can miss needs no
		// checks at the call site.
		if (category != null) {
			this.categories.add(category);
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SalesforceDataCategoryRecord> getCategories() {
		return categories;
	}

	public void setCategories(List<SalesforceDataCategoryRecord> categories) {
		this.categories = categories;
	}
}
