/*
 * Maps settings beans to and from individual application properties through
 * ZKBApplicationPropertiesUtil, without any encryption; ZSettingsServiceImpl extends it and
 * encrypts secret values before they reach these setters. Credentials and general settings are
 * read back as whole beans from the util but written field by field, so each setter sets every
 * property it covers.
 */
package com.quatatia.confluence.kb.settings;

import com.quatatia.confluence.kb.properties.ZKBApplicationPropertiesUtil;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceCredentialsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.security.ZSecurityService;
import com.quatatia.confluence.kb.settings.beans.ZDeviceCodesBean;

public class ZSettingsStorage {

    private ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil;

    /**
     * Kept for subclasses, which use it to encrypt and decrypt values.
     */
    protected ZSecurityService zSecurityService;

    public ZSettingsStorage(ZSecurityService zSecurityService, ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil) {
        this.zSecurityService = zSecurityService;
        this.zkbApplicationPropertiesUtil = zkbApplicationPropertiesUtil;
    }

    protected SalesforceCredentialsBean getSalesforceCredentials() {
        return zkbApplicationPropertiesUtil.getSalesforceCredentialsBean();
    }

    /**
     * Writes eleven properties one call at a time, each taken from the bean including null values,
     * so nothing is merged with what was stored before; a failure partway leaves the earlier
     * properties already written.
     */
    protected void setSalesforceCredentials(SalesforceCredentialsBean salesforceCredentialsBean) {
        zkbApplicationPropertiesUtil.setConsumerKey(salesforceCredentialsBean.getConsumerKey());
        zkbApplicationPropertiesUtil.setConsumerSecret(salesforceCredentialsBean.getConsumerSecret());
        zkbApplicationPropertiesUtil.setCustomDomain(salesforceCredentialsBean.getCustomDomain());
        zkbApplicationPropertiesUtil.setRefreshToken(salesforceCredentialsBean.getRefreshToken());
        zkbApplicationPropertiesUtil.setAccessToken(salesforceCredentialsBean.getAccessToken());
        zkbApplicationPropertiesUtil.setInstanceUrl(salesforceCredentialsBean.getInstanceUrl());
        zkbApplicationPropertiesUtil.setIdentityUrl(salesforceCredentialsBean.getIdentityUrl());
        zkbApplicationPropertiesUtil.setSalesforceSandBox(salesforceCredentialsBean.isSandbox());
        zkbApplicationPropertiesUtil.setPreviewRefreshToken(salesforceCredentialsBean.getPreviewRefreshToken());
        zkbApplicationPropertiesUtil.setPreviewAccessToken(salesforceCredentialsBean.getPreviewAccessToken());
        zkbApplicationPropertiesUtil.setPreviewIdentityUrl(salesforceCredentialsBean.getPreviewIdentityUrl());
    }

    /**
     * Returns the util's bean directly; unlike the setter below, no per-field mapping happens
     * here.
     */
    protected SalesforceGeneralSettingsBean getSalesforceGeneralSettings() {
        return zkbApplicationPropertiesUtil.getSalesforceGeneralSettingsBean();
    }

    /**
     * Each of the four parts is optional: when one is missing both of its properties are set to
     * null, so saving a partial bean clears the parts it leaves out.
     */
    protected void setSalesforceGeneralSettings(SalesforceGeneralSettingsBean generalSettingsBean) {
        if (generalSettingsBean.getArticleType() != null) {
            zkbApplicationPropertiesUtil.setArticleTypeName(generalSettingsBean.getArticleType().getName());
            zkbApplicationPropertiesUtil.setArticleTypeObjectName(generalSettingsBean.getArticleType().getObjectName());
        } else {
            zkbApplicationPropertiesUtil.setArticleTypeName(null);
            zkbApplicationPropertiesUtil.setArticleTypeObjectName(null);
        }

        if (generalSettingsBean.getArticleBody() != null) {
            zkbApplicationPropertiesUtil.setArticleBodyName(generalSettingsBean.getArticleBody().getName());
            zkbApplicationPropertiesUtil.setArticleBodyLabel(generalSettingsBean.getArticleBody().getLabel());
        } else {
            zkbApplicationPropertiesUtil.setArticleBodyName(null);
            zkbApplicationPropertiesUtil.setArticleBodyLabel(null);
        }

        if (generalSettingsBean.getLanguages() != null) {
            zkbApplicationPropertiesUtil.setDefaultLanguage(generalSettingsBean.getLanguages().getDefaultLanguage());
            // Languages are stored as one string joined by ";", for example [en, de] becomes
            // "en;de"; an empty list gives "" and a null list gives null.
            zkbApplicationPropertiesUtil.setLanguages(generalSettingsBean.getLanguages().getLanguages() != null ? String.join(";", generalSettingsBean.getLanguages().getLanguages()) : null);
        } else {
            zkbApplicationPropertiesUtil.setDefaultLanguage(null);
            zkbApplicationPropertiesUtil.setLanguages(null);
        }

        if (generalSettingsBean.getRelatedPageId() != null) {
            zkbApplicationPropertiesUtil.setArticleRelatedPageName(generalSettingsBean.getRelatedPageId().getName());
            zkbApplicationPropertiesUtil.setArticleRelatedPageLabel(generalSettingsBean.getRelatedPageId().getLabel());
        } else {
            zkbApplicationPropertiesUtil.setArticleRelatedPageName(null);
            zkbApplicationPropertiesUtil.setArticleRelatedPageLabel(null);
        }
    }

    /**
     * Never returns null and always builds a new bean; the codes come back in stored form, which
     * is ciphertext when written through ZSettingsServiceImpl.
     */
    protected ZDeviceCodesBean getSalesforceDeviceCodes() {
        ZDeviceCodesBean zDeviceCodesBean = new ZDeviceCodesBean();
        zDeviceCodesBean.setUserCode(zkbApplicationPropertiesUtil.getSalesforceUserCode());
        zDeviceCodesBean.setDeviceCode(zkbApplicationPropertiesUtil.getSalesforceDeviceCode());
        return zDeviceCodesBean;
    }

    /**
     * Dereferences the bean, so callers must pass non-null; ZSettingsServiceImpl.setDeviceCodes
     * substitutes an empty bean for null.
     */
    protected void setSalesforceDeviceCodes(ZDeviceCodesBean deviceCodes) {
        zkbApplicationPropertiesUtil.setSalesforceUserCode(deviceCodes.getUserCode());
        zkbApplicationPropertiesUtil.setSalesforceDeviceCode(deviceCodes.getDeviceCode());
    }

    /**
     * Same as the regular device codes but read from the separate preview properties.
     */
    protected ZDeviceCodesBean getSalesforceDeviceCodesPreview() {
        ZDeviceCodesBean zDeviceCodesBean = new ZDeviceCodesBean();
        zDeviceCodesBean.setUserCode(zkbApplicationPropertiesUtil.getSalesforceUserCodePreview());
        zDeviceCodesBean.setDeviceCode(zkbApplicationPropertiesUtil.getSalesforceDeviceCodePreview());
        return zDeviceCodesBean;
    }

    /**
     * Also dereferences the bean; both preview codes are set from it.
     */
    protected void setSalesforceDeviceCodesPreview(ZDeviceCodesBean deviceCodes) {
        zkbApplicationPropertiesUtil.setSalesforceDeviceCodePreview(deviceCodes.getDeviceCode());
        zkbApplicationPropertiesUtil.setSalesforceUserCodePreview(deviceCodes.getUserCode());
    }

    /**
     * The last space is stored as a plain property with no encryption or conversion.
     */
    protected String getLastSpace() {
        return zkbApplicationPropertiesUtil.getLastSpace();
    }

    protected void setLastSpace(String lastSpaceKey) {
        zkbApplicationPropertiesUtil.setLastSpace(lastSpaceKey);
    }
}
