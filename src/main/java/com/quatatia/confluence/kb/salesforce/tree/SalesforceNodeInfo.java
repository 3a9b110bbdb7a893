/*
 * Holds the Salesforce-specific data for one page node in the tree, adding article metadata and a
 * list of translations to the fields inherited from ZPageNodeInfo, with plain getters and setters.
 */
package com.quatatia.confluence.kb.salesforce.tree;

import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;
import com.quatatia.confluence.kb.tree.ZPageNodeInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforceNodeInfo extends ZPageNodeInfo {

    /**
     * Both elements are optional and nillable, so JAXB writes a null value as an explicit nil
     * element instead of leaving it out.
     */
    @XmlElement (nillable=true, required=false)
	private SalesforceMetadata metadata;
    @XmlElement (nillable=true, required=false)
	private List<SalesforceTranslationBean> translations;

    public SalesforceMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(SalesforceMetadata metadata) {
        this.metadata = metadata;
    }

    public List<SalesforceTranslationBean> getTranslations() {
        return translations;
    }

    public void setTranslations(List<SalesforceTranslationBean> translations) {
        this.translations = translations;
    }
}
