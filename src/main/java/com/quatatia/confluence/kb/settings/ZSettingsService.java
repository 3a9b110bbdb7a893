/*
 * Reads and writes one target's stored settings: credentials, the last space, general settings and
 * two sets of device codes, a regular and a preview one. Methods come in get/set pairs; in the
 * Salesforce implementation the plain credential and device-code calls work on decrypted values
 * and may throw security exceptions, while the Encrypted pair passes stored forms through
 * unchanged.
 */
package com.quatatia.confluence.kb.settings;

import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.settings.beans.ZDeviceCodesBean;

import java.security.GeneralSecurityException;

public interface ZSettingsService {

    ZCredentials getCredentials() throws ZGeneralSecurityException;

    ZCredentials getEncryptedCredentials() throws ZGeneralSecurityException;

    void setCredentials(ZCredentials credentials) throws GeneralSecurityException;

    void setEncryptedCredentials(ZCredentials credentials);

    String getLastSpace();

    void setLastSpace(String lastSpace);

    SalesforceGeneralSettingsBean getGeneralSettings();

    SalesforceGeneralSettingsBean saveGeneralSettings(SalesforceGeneralSettingsBean generalSettings);

    ZDeviceCodesBean getDeviceCodes() throws ZGeneralSecurityException;

    void setDeviceCodes(ZDeviceCodesBean deviceCodes) throws GeneralSecurityException;

    ZDeviceCodesBean getDeviceCodesPreview() throws ZGeneralSecurityException;

    void setDeviceCodesPreview(ZDeviceCodesBean deviceCodes) throws GeneralSecurityException;
}
