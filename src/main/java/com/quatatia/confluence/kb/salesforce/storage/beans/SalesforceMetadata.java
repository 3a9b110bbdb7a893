/*
 * Carries Salesforce publishing metadata for an article: channel names, a record type and data
 * categories. It is a plain holder marked for JAXB binding and has no logic. The getters return
 * the stored lists themselves, not copies, so changes made through them change this object.
 */
package com.quatatia.confluence.kb.salesforce.storage.beans;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceDataCategoryBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceRecordType;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforceMetadata {
    
    @XmlElement
    private List<String> channels;
    
    @XmlElement
    private SalesforceRecordType recordType;
    
    @XmlElement
    private List<SalesforceDataCategoryBean> categories;

    public List<String> getChannels() {
        return channels;
    }

    public void setChannels(List<String> channels) {
        this.channels = channels;
    }

    public SalesforceRecordType getRecordType() {
        return recordType;
    }

    public void setRecordType(SalesforceRecordType recordType) {
        this.recordType = recordType;
    }

    public List<SalesforceDataCategoryBean> getCategories() {
        return categories;
    }

    public void setCategories(List<SalesforceDataCategoryBean> categories) {
        this.categories = categories;
    }
    
}
