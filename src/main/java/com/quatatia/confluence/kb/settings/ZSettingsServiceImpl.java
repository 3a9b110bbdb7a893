/*
 * Salesforce settings service that adds encryption on top of the property-backed storage in
 * ZSettingsStorage. Secret credential fields and device codes are encrypted on the way in and
 * decrypted on the way out through the security service, always with the same associated data,
 * while other fields pass through as stored. The Encrypted credential pair skips this step, so
 * credentials read with getEncryptedCredentials can be written back with setEncryptedCredentials
 * without being encrypted twice.
 */
package com.quatatia.confluence.kb.settings;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.properties.ZKBApplicationPropertiesUtil;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceCredentialsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.security.ZSecurityService;
import com.quatatia.confluence.kb.settings.beans.ZDeviceCodesBean;

import java.security.GeneralSecurityException;

@ConfluenceComponent
public class ZSettingsServiceImpl extends ZSettingsStorage implements ZSettingsService {

    public ZSettingsServiceImpl(ZSecurityService zSecurityService,
                                ZKBApplicationPropertiesUtil zkbAppPropertiesUtil) {
        super(zSecurityService, zkbAppPropertiesUtil);
    }

    @Override
    public ZCredentials getCredentials() throws ZGeneralSecurityException {
        SalesforceCredentialsBean salesforceCredentialsBean = super.getSalesforceCredentials();
        // Returns a new object on each call; the five secret fields come back decrypted,
        // everything else as stored.
        return getCredentialsFromBean(salesforceCredentialsBean, true);
    }

    @Override
    public ZCredentials getEncryptedCredentials() throws ZGeneralSecurityException {
        SalesforceCredentialsBean salesforceCredentialsBean = super.getSalesforceCredentials();
        return getCredentialsFromBean(salesforceCredentialsBean, false);
    }

    /**
     * With decrypt false the object holds only what the bean holds, which is the form
     * ZSettingsManagerImpl.isConfigured reads.
     */
    private ZCredentials getCredentialsFromBean(SalesforceCredentialsBean credentialsBean, boolean decrypt) throws ZGeneralSecurityException {
        SalesforceCredentials credentials = new SalesforceCredentials(credentialsBean);
        if (decrypt) {
            decryptSalesforceCredentials(credentials, credentialsBean);
        }
        return credentials;
    }

    /**
     * Only the access and refresh tokens, their preview counterparts and the consumer secret are
     * decrypted; other bean fields are left untouched.
     */
    private void decryptSalesforceCredentials(SalesforceCredentials credentials, SalesforceCredentialsBean credentialsBean) throws ZGeneralSecurityException {
        credentials.setDecryptedAuthAccessToken(decrypt(credentialsBean.getAccessToken()));
        credentials.setDecryptedPreviewAccessToken(decrypt(credentialsBean.getPreviewAccessToken()));
        credentials.setDecryptedAuthRefreshToken(decrypt(credentialsBean.getRefreshToken()));
        credentials.setDecryptedPreviewRefreshToken(decrypt(credentialsBean.getPreviewRefreshToken()));
        credentials.setDecryptedConsumerSecret(decrypt(credentialsBean.getConsumerSecret()));
    }

    private String decrypt(String encryptedText) throws ZGeneralSecurityException {
        return zSecurityService.decrypt(encryptedText, getAssociatedData());
    }

    /**
     * Fixed associated data passed to every encrypt and decrypt call here, so both directions use
     * the same value for all fields.
     */
    private String getAssociatedData() {
        return "YOUR_SALESFORCE_CONSUMER_KEY";
    }

    @Override
    public void setCredentials(ZCredentials credentials) throws GeneralSecurityException {
        // Order matters: asBean builds the bean first, then the five secret fields on it are
        // replaced with ciphertext of the decrypted values before anything is written, so if any
        // encryption throws, nothing is stored.
        SalesforceCredentials sfCredentials = (SalesforceCredentials) credentials;
        SalesforceCredentialsBean sfCredentialsBean = sfCredentials.asBean();
        encryptSalesforceCredentials(sfCredentials, sfCredentialsBean);
        super.setSalesforceCredentials(sfCredentialsBean);
    }

    @Override
    public void setEncryptedCredentials(ZCredentials credentials) {
        // Stores the bean exactly as asBean produces it, so the caller must supply secret fields
        // already in encrypted form.
        SalesforceCredentials sfCredentials = (SalesforceCredentials) credentials;
        SalesforceCredentialsBean credentialsBean = sfCredentials.asBean();
        super.setSalesforceCredentials(credentialsBean);
    }

    /**
     * Uses the same associated data as decrypt; an exception here propagates out of the calling
     * setter before storage is written.
     */
    private String encrypt(String clearText) throws GeneralSecurityException {
        return zSecurityService.encrypt(clearText, getAssociatedData());
    }

    private void encryptSalesforceCredentials(SalesforceCredentials credentials, SalesforceCredentialsBean credentialBean) throws GeneralSecurityException {
        credentialBean.setAccessToken(encrypt(credentials.getDecryptedAuthAccessToken()));
        credentialBean.setRefreshToken(encrypt(credentials.getDecryptedAuthRefreshToken()));
        credentialBean.setPreviewAccessToken(encrypt(credentials.getDecryptedPreviewAccessToken()));
        credentialBean.setPreviewRefreshToken(encrypt(credentials.getDecryptedPreviewRefreshToken()));
        credentialBean.setConsumerSecret(encrypt(credentials.getDecryptedConsumerSecret()));
    }

    @Override
    public String getLastSpace() {
        return super.getLastSpace();
    }

    @Override
    public void setLastSpace(String space) {
        super.setLastSpace(space);
    }

    @Override
    public SalesforceGeneralSettingsBean getGeneralSettings() {
        return super.getSalesforceGeneralSettings();
    }

    @Override
    public SalesforceGeneralSettingsBean saveGeneralSettings(SalesforceGeneralSettingsBean generalConfigurationBean) {
        super.setSalesforceGeneralSettings(generalConfigurationBean);
        return generalConfigurationBean;
    }

    @Override
    public ZDeviceCodesBean getDeviceCodes() throws ZGeneralSecurityException {
        // Storage builds a new bean on each read, so decrypting in place here does not touch the
        // stored values.
        ZDeviceCodesBean deviceCodes = super.getSalesforceDeviceCodes();
        if (deviceCodes != null) {
            deviceCodes.setUserCode(decrypt(deviceCodes.getUserCode()));
            deviceCodes.setDeviceCode(decrypt(deviceCodes.getDeviceCode()));
        }
        return deviceCodes;
    }

    @Override
    public void setDeviceCodes(ZDeviceCodesBean deviceCodes) throws GeneralSecurityException {
        if (deviceCodes != null) {
            deviceCodes.setUserCode(encrypt(deviceCodes.getUserCode()));
            deviceCodes.setDeviceCode(encrypt(deviceCodes.getDeviceCode()));
        } else {
            deviceCodes = new ZDeviceCodesBean();
            deviceCodes.setUserCode(null);
            deviceCodes.setDeviceCode(null);
        }
        super.setSalesforceDeviceCodes(deviceCodes);
    }

    @Override
    public ZDeviceCodesBean getDeviceCodesPreview() throws ZGeneralSecurityException {
        ZDeviceCodesBean deviceCodes = super.getSalesforceDeviceCodesPreview();
        if (deviceCodes != null) {
            deviceCodes.setUserCode(decrypt(deviceCodes.getUserCode()));
            deviceCodes.setDeviceCode(decrypt(deviceCodes.getDeviceCode()));
        }
        return deviceCodes;
    }

    @Override
    public void setDeviceCodesPreview(ZDeviceCodesBean deviceCodes) throws GeneralSecurityException {
        // Unlike setDeviceCodes, a null argument is forwarded to storage as it is rather than
        // replaced by an empty bean.
        if (deviceCodes != null) {
            deviceCodes.setUserCode(encrypt(deviceCodes.getUserCode()));
            deviceCodes.setDeviceCode(encrypt(deviceCodes.getDeviceCode()));
        }
        super.setSalesforceDeviceCodesPreview(deviceCodes);
    }
}
