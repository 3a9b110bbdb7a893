/*
 * JAXB-annotated page metadata for creating a Salesforce knowledge article, extending ZPageMeta
 * with article type, article and master ids, default language, URL name, data categories, record
 * types, a warning flag and message, a mode string and a SalesforceMetadata object. Each field is
 * an optional, nillable XML element. The two lists are filled in different ways: getCategories
 * creates an empty list on first read, while recordTypes stays null until addRecordTypes or
 * setRecordTypes is called.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforceCreateMeta extends ZPageMeta {

	@XmlElement(nillable=true,required=false)private String articleType;
	@XmlElement(nillable=true,required=false)private String knowledgeArticleId;
	@XmlElement(nillable=true,required=false)private String masterArticleId;
	@XmlElement(nillable=true,required=false)private String defaultLanguage;
	@XmlElement(nillable=true,required=false)private String urlName;
	@XmlElement(nillable=true,required=false)private List<SalesforceDataCategoryRecord> categories;
	@XmlElement(nillable=true,required=false)private List<SalesforceRecordType> recordTypes;
	@XmlElement(nillable=true,required=false)private String warningMessage;
	/**
	 * As a primitive, this holds false when the element is absent.
	 */
	@XmlElement(nillable=true,required=false)private boolean warning;
	@XmlElement(nillable=true,required=false)private String mode;
	@XmlElement(nillable=true,required=false)private SalesforceMetadata metadata;


	public String getArticleType() {
		return articleType;
	}
	public void setArticleType(String articleType) {
		this.articleType = articleType;
	}
	public String getKnowledgeArticleId() {
		return knowledgeArticleId;
	}
	public void setKnowledgeArticleId(String knowledgeArticleId) {
		this.knowledgeArticleId = knowledgeArticleId;
	}
	public String getMasterArticleId() {
		return masterArticleId;
	}
	public void setMasterArticleId(String masterArticleId) {
		this.masterArticleId = masterArticleId;
	}
	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public String getUrlName() {
		return urlName;
	}

	public void setUrlName(String urlName) {
		this.urlName = urlName;
	}

	/**
	 * Replaces a null list with an empty ArrayList and stores it, so callers can add to the
	 * returned list and the additions stay on this object. A list passed to setCategories is
	 * returned as it was given.
	 */
	public List<SalesforceDataCategoryRecord> getCategories() {
		if(categories == null) {
			categories = new ArrayList<SalesforceDataCategoryRecord>();
		}
		return categories;
	}
	public void setCategories(List<SalesforceDataCategoryRecord> categories) {
		this.categories = categories;
	}
	/**
	 * Unlike getCategories, this can return null when no record type has been added or set.
	 */
	public List<SalesforceRecordType> getRecordTypes() {
		return recordTypes;
	}
	public void setRecordTypes(List<SalesforceRecordType> recordTypes) {
		this.recordTypes = recordTypes;
	}
	/**
	 * Creates the list on first use, then appends; duplicate and null entries are accepted as
	 * given.
	 */
	public void addRecordTypes(SalesforceRecordType recordType) {
		if(recordTypes == null ) {
			recordTypes = new ArrayList<SalesforceRecordType>();
		}
		recordTypes.add(recordType);
	}
	public String getWarningMessage() {
		return warningMessage;
	}
	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}
	public boolean isWarning() {
		return warning;
	}
	public void setWarning(boolean warning) {
		this.warning = warning;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public SalesforceMetadata getMetadata() {
		return metadata;
	}
	public void setMetadata(SalesforceMetadata metadata) {
		this.metadata = metadata;
	}

}
