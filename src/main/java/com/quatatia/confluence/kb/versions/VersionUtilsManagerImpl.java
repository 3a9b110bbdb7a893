/*
 * Hands out the single injected SalesforceVersionsUtils, either directly or when a caller asks for
 * the SALESFORCE target.
 */
package com.quatatia.confluence.kb.versions;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.target.Target;

import javax.inject.Inject;

@ConfluenceComponent
public class VersionUtilsManagerImpl implements VersionUtilsManager {
    private SalesforceVersionsUtils salesforceVersionsUtils;

    @Inject
    public VersionUtilsManagerImpl(SalesforceVersionsUtils salesforceVersionsUtils) {
        this.salesforceVersionsUtils = salesforceVersionsUtils;
    }

    @Override
    public VersionUtils getSalesforceVersionUtils() {
        return salesforceVersionsUtils;
    }

    @Override
    public VersionUtils getForTarget(Target target) {
        // Any other target, including null, yields null, so callers must check the result before
        // using it.
        return target == Target.SALESFORCE ? salesforceVersionsUtils : null;
    }
}
