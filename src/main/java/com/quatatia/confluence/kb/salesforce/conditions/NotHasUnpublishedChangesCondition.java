/*
 * Shows a web item only when the page's current version equals the version last published for its
 * default language. This is the reverse of HasUnpublishedChangesCondition but not its strict
 * complement. Both conditions return false when there is no page or the lookup throws.
 */
package com.quatatia.confluence.kb.salesforce.conditions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.versions.SalesforceVersionsUtils;

public class NotHasUnpublishedChangesCondition extends BaseConfluenceCondition {

    private SalesforceVersionsUtils salesforceVersionsUtils;

    @Override
    public boolean shouldDisplay(WebInterfaceContext context) {
        if (context.getPage() != null) {
            final Page page = (Page) context.getPage();
            try {
                SalesforcePublicationBean salesforcePublicationBean = salesforceVersionsUtils.getDefaultLanguagePublicationBeanFromPageId(page.getIdAsString());
				// Version 5 against a stored "5" gives true. A null stored version gives false
				// here, while HasUnpublishedChangesCondition gives true for it.
				return String.valueOf(page.getVersion()).equals(salesforcePublicationBean.getLastPublishedVersion());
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
