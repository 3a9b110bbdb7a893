/*
 * Holds the Salesforce-specific data for publishing a page as a knowledge article, on top of the
 * fields inherited from ZPagePublishBean, and is mapped to XML through its JAXB annotations. It
 * carries the article identifiers, type, record type, URL name, data categories and channels, plus
 * a list of per-language translations. Translations can be read or added without setting the list
 * first, because the list is created on demand.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.quatatia.confluence.kb.beans.ZPagePublishBean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforcePublishBean extends ZPagePublishBean
{

    private String articleType;

    /**
     * Marked nillable and optional, so a bean without an article ID still maps to XML.
     */
    @XmlElement(nillable=true, required=false)
    private String knowledgeArticleId;
    
    private String masterArticleId;

    private String recordType;
    
    private String urlName;

    @XmlElement(nillable=true, required=false)
    private List<SalesforceTranslationBean> translations;
    
    private List<SalesforceDataCategoryBean> categories; 
    
    private List<String> channels;
    
	public String getArticleType()
	{
		return articleType;
	}

	public void setArticleType(String articleType)
	{
		this.articleType = articleType;
	}

	public String getKnowledgeArticleId()
	{
		return knowledgeArticleId;
	}

	public void setKnowledgeArticleId(String knowledgeArticleId)
	{
		this.knowledgeArticleId = knowledgeArticleId;
	}
	
	public String getMasterArticleId()
    {
        return masterArticleId;
    }

    public void setMasterArticleId(String masterArticleId)
    {
        this.masterArticleId = masterArticleId;
    }

	/**
	 * Creates and stores an empty list on first access, so callers can add to the returned list
	 * and never get null.
	 */
	public List<SalesforceTranslationBean> getTranslations()
	{
		if (translations == null)
		{
			translations = new ArrayList<SalesforceTranslationBean>();
		}
		return translations;
	}

	public void setTranslations(List<SalesforceTranslationBean> translations)
	{
		this.translations = translations;
	}

	/**
	 * Unlike getTranslations, this returns null until setCategories has been called.
	 */
	public List<SalesforceDataCategoryBean> getCategories()
	{
		return categories;
	}

	public void setCategories(List<SalesforceDataCategoryBean> categories)
	{
		this.categories = categories;
	}

	public String getRecordType()
    {
        return recordType;
    }

    public void setRecordType(String recordType)
    {
        this.recordType = recordType;
    }
    
    public String getUrlName()
	{
		return urlName;
	}

	public void setUrlName(String urlName)
	{
		this.urlName = urlName;
	}

    /**
     * Returns null until setChannels has been called, since this list is not created on demand.
     */
    public List<String> getChannels()
    {
        return channels;
    }

    public void setChannels(List<String> channels)
    {
        this.channels = channels;
    }

    /**
     * Creates the list on first use, so the first translation can be added without calling
     * setTranslations; null and duplicate entries are appended as given.
     */
    public void addTranslation(SalesforceTranslationBean translation) {
		if(translations == null) {
			translations = new ArrayList<SalesforceTranslationBean>();
		}
		translations.add(translation);
	}
}
