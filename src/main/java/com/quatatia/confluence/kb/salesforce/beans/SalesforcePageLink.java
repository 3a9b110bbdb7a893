/*
 * JAXB link bean for a page tied to a Salesforce knowledge article. It adds the article id and a
 * list of publications to ZPageLink, and the list starts empty.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.quatatia.confluence.kb.beans.ZPageLink;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforcePageLink extends ZPageLink {
	@XmlElement
	private String knowledgeArticleId;
	@XmlElement
	private List<SalesforceTranslationBean> publications;

	public SalesforcePageLink()  {
		super();
		this.publications = new LinkedList<SalesforceTranslationBean>();
	}
	
	/**
	 * Reports the knowledge article id as the external id, so this returns null until
	 * setKnowledgeArticleId is called.
	 */
	@Override
	public String getExternalId() {
		return this.knowledgeArticleId;
	}
	
	public List<SalesforceTranslationBean> getPublications() {
		return publications;
	}
	public void setPublications(
			List<SalesforceTranslationBean> publications) {
		this.publications = publications;
	}

	public String getKnowledgeArticleId() {
		return knowledgeArticleId;
	}

	public void setKnowledgeArticleId(String knowledgeArticleId) {
		this.knowledgeArticleId = knowledgeArticleId;
	}
}
