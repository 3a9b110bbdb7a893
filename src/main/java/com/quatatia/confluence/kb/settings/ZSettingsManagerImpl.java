/*
 * Chooses and builds settings services per target and derives configuration status from their
 * stored credentials. Every getSettingsService call constructs a new service over the injected
 * security service and property stores, so the services keep no state of their own between calls.
 * Configuration checks go through getEncryptedCredentials, which for Salesforce skips decryption,
 * so they test only that values are present.
 */
package com.quatatia.confluence.kb.settings;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.properties.ZKBApplicationProperties;
import com.quatatia.confluence.kb.properties.ZKBApplicationPropertiesUtil;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZendeskCredentials;
import com.quatatia.confluence.kb.security.ZSecurityService;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.settings.ZendeskSettingsService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@ConfluenceComponent
public class ZSettingsManagerImpl implements ZSettingsManager {

    private final ZSecurityService zSecurityService;

    private final ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil;

    private final ZKBApplicationProperties zkbApplicationProperties;

    @Inject
    public ZSettingsManagerImpl(ZSecurityService zSecurityService,
                                ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil, ZKBApplicationProperties zkbApplicationProperties) {
        this.zSecurityService = zSecurityService;
        this.zkbApplicationPropertiesUtil = zkbApplicationPropertiesUtil;
        this.zkbApplicationProperties = zkbApplicationProperties;
    }

    @Override
    public ZSettingsService getSettingsService() {
        return new ZSettingsServiceImpl(zSecurityService, zkbApplicationPropertiesUtil);
    }

    @Override
    public ZSettingsService getSettingsService(Target target) {
        // Only ZENDESK gets the Zendesk service; any other value, null included, falls back to the
        // Salesforce service.
        return target == Target.ZENDESK ? new ZendeskSettingsService(zSecurityService, zkbApplicationProperties) : getSettingsService();
    }

    @Override
    public List<Target> getConfiguredEnvironments() throws ZGeneralSecurityException {
        List<Target> targets = new ArrayList<Target>();
        if (isConfigured()) {
            targets.add(Target.SALESFORCE);
        }
        ZendeskCredentials zdCredentials = (ZendeskCredentials) getSettingsService(Target.ZENDESK).getEncryptedCredentials();
        // The Zendesk token is not trimmed, unlike the Salesforce checks, so a token made only of
        // spaces still counts as configured.
        if (!StringUtils.isEmpty(zdCredentials.getApiToken())) {
            targets.add(Target.ZENDESK);
        }
        return targets;
    }

    @Override
    public boolean isConfigured() throws ZGeneralSecurityException {
        ZSettingsService zSettingsService = getSettingsService();

        ZCredentials credentials = zSettingsService.getEncryptedCredentials();
        if (credentials == null) {
            return false;
        }
        // The cast holds because the no-argument settings service builds SalesforceCredentials.
        SalesforceCredentials sfCredentials = (SalesforceCredentials) credentials;
        String accessToken = sfCredentials.getRawAuthAccessToken();
        if (accessToken != null) {
            accessToken = accessToken.trim();
        }
        String instanceUrl = sfCredentials.getInstanceUrl();
        if (instanceUrl != null) {
            instanceUrl = instanceUrl.trim();
        }
        // Both trimmed values must be non-empty; for example an instance URL of "  " trims to ""
        // and makes the result false even when a token is set.
        return !StringUtils.isEmpty(instanceUrl) && !StringUtils.isEmpty(accessToken);
    }
}
