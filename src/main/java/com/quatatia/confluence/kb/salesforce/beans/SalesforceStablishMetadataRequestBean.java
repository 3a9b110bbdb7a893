/*
 * JAXB request body for setting the same Salesforce metadata on several pages at once: a list of
 * page ids and one SalesforceMetadata value.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of a bulk metadata change: the pages and the metadata to give them.
 */
@XmlRootElement
public class SalesforceStablishMetadataRequestBean {
	/**
	 * Page ids arrive as strings and are kept as sent; nothing here parses or checks them, and
	 * duplicates are kept.
	 */
	@XmlElement
	private List<String> pageIds;
	@XmlElement
	private SalesforceMetadata salesforceMetadata;

	public List<String> getPageIds() {
		return pageIds;
	}

	public void setPageIds(List<String> pageIds) {
		this.pageIds = pageIds;
	}

	public SalesforceMetadata getSalesforceMetadata() {
		return salesforceMetadata;
	}

	public void setSalesforceMetadata(SalesforceMetadata salesforceMetadata) {
		this.salesforceMetadata = salesforceMetadata;
	}
}
