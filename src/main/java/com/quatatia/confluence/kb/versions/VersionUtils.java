/*
 * Looks up the default-language SalesforcePublicationBean for a page id; implementations may throw
 * any exception.
 */
package com.quatatia.confluence.kb.versions;

import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;

public interface VersionUtils {

    SalesforcePublicationBean getDefaultLanguagePublicationBeanFromPageId(String pageId) throws Exception;
}
