/*
 * Shows a web item only when the page's current version number differs from the version last
 * published for its default language, which is read through the versions utility set by the
 * setter. The version is compared as a string with the stored value. When there is no page or the
 * lookup throws, the item stays hidden.
 */
package com.quatatia.confluence.kb.salesforce.conditions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.versions.SalesforceVersionsUtils;

public class HasUnpublishedChangesCondition extends BaseConfluenceCondition {

    private SalesforceVersionsUtils salesforceVersionsUtils;

    @Override
    public boolean shouldDisplay(WebInterfaceContext context) {
        if (context.getPage() != null) {
            final Page page = (Page) context.getPage();
            try {
                SalesforcePublicationBean salesforcePublicationBean = salesforceVersionsUtils.getDefaultLanguagePublicationBeanFromPageId(page.getIdAsString());
                // For example, page version 5 against a stored "4" gives true. A null stored
                // version also gives true, since equals(null) is false.
                return !String.valueOf(page.getVersion()).equals(salesforcePublicationBean.getLastPublishedVersion());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public SalesforceVersionsUtils getSalesforceVersionsUtils() {
        return salesforceVersionsUtils;
    }

    public void setSalesforceVersionsUtils(SalesforceVersionsUtils salesforceVersionsUtils) {
        this.salesforceVersionsUtils = salesforceVersionsUtils;
    }

}
