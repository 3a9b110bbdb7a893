/*
 * JAXB bean describing a page in a bulk publication listing, adding a list of
 * SalesforceTranslationBean publications to the ZPageBulkInfoBean fields. The static factory fills
 * the page id, title and URL path from a Confluence page.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.atlassian.confluence.pages.Page;
import com.quatatia.confluence.kb.beans.ZPageBulkInfoBean;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntity;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SalesforcePageBulkInfoBean extends ZPageBulkInfoBean {

        @XmlElement
        private List<SalesforceTranslationBean> publications;

        public SalesforcePageBulkInfoBean()  {
            super();
            // Starts with an empty list, so publications is null only if setPublications is passed
            // null.
            this.publications = new LinkedList<>();
        }

        /**
         * Builds a new bean from the page's id, title and URL path. The publications list of the
         * returned bean stays empty.
         */
        public static ZPageBulkInfoBean parsePage(Page page, BulkPublicationStatusEntity bulkPublication, ZSettingsService zSettingsService, ZRequestService zRequestService) {
            SalesforcePageBulkInfoBean spbib = new SalesforcePageBulkInfoBean();
            spbib.setPageId(page.getId());
            spbib.setPageTitle(page.getTitle());
            spbib.setPageUrl(page.getUrlPath());
            return spbib;
        }

    public List<SalesforceTranslationBean> getPublications() {
        return publications;
    }

    public void setPublications(
            List<SalesforceTranslationBean> publications) {
        this.publications = publications;
    }

}
