package com.quatatia.confluence.kb.settings;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.properties.ZKBApplicationPropertiesUtil;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.security.ZSecurityService;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@ConfluenceComponent
public class ZSettingsManagerImpl implements ZSettingsManager {

    private final ZSecurityService zSecurityService;

    private final ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil;

    @Inject
    public ZSettingsManagerImpl(ZSecurityService zSecurityService,
                                ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil) {
        this.zSecurityService = zSecurityService;
        this.zkbApplicationPropertiesUtil = zkbApplicationPropertiesUtil;
    }

    @Override
    public ZSettingsService getSettingsService() {
        return new ZSettingsServiceImpl(zSecurityService, zkbApplicationPropertiesUtil);
    }

    @Override
    public boolean isConfigured() throws ZGeneralSecurityException {
        ZSettingsService zSettingsService = getSettingsService();

        // Stored values are enough for a presence check, so nothing is decrypted here.
        ZCredentials credentials = zSettingsService.getEncryptedCredentials();
        if (credentials == null) {
            return false;
        }
        // getEncryptedCredentials always builds a SalesforceCredentials, so this cast holds.
        SalesforceCredentials sfCredentials = (SalesforceCredentials) credentials;
        String accessToken = sfCredentials.getRawAuthAccessToken();
        // Trimming makes whitespace-only values such as "  " count as unset.
        if (accessToken != null) {
            accessToken = accessToken.trim();
        }
        String instanceUrl = sfCredentials.getInstanceUrl();
        if (instanceUrl != null) {
            instanceUrl = instanceUrl.trim();
        }
        return !StringUtils.isEmpty(instanceUrl) && !StringUtils.isEmpty(accessToken);
    }
}
