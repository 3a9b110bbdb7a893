/*
 * Stores and loads the Zendesk credentials and the last used space as application properties, with
 * every key prefixed by the Zendesk target name and an underscore. Credentials are kept as one
 * JSON string. setCredentials encrypts the API token before writing, getCredentials decrypts it
 * after reading, and the Encrypted variants move the token as stored. Property and JSON failures
 * are logged, not thrown, so a failed read gives an empty bean. Encryption and decryption errors
 * do reach the caller. The general-settings and device-code methods keep no state.
 */
package com.quatatia.confluence.kb.zendesk.settings;

import com.atlassian.confluence.api.model.JsonString;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.properties.ZKBApplicationProperties;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZendeskCredentials;
import com.quatatia.confluence.kb.security.ZSecurityService;
import com.quatatia.confluence.kb.settings.ZSettingsProperties;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.settings.beans.ZDeviceCodesBean;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyCategory;
import com.quatatia.confluence.kb.utils.BeanUtils;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;
import com.quatatia.confluence.kb.zendesk.target.ZendeskTarget;

import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

/**
 * Zendesk settings, kept apart from Salesforce's under keys prefixed with the target name. The API
 * token is stored encrypted. Zendesk has no general settings or device codes.
 */
public class ZendeskSettingsService implements ZSettingsService {

	/**
	 * For example, the CREDENTIALS key is stored as the target name, then "_", then that key's
	 * value, which keeps these entries apart from keys written without the prefix.
	 */
	private static final String PREFIX = ZendeskTarget.NAME + "_";

	private final Logger logger = Logger.getLogger(getClass());
	private final ZSecurityService zSecurityService;
	private final ZKBApplicationProperties zkbApplicationProperties;

	public ZendeskSettingsService(ZSecurityService zSecurityService, ZKBApplicationProperties zkbApplicationProperties) {
		this.zSecurityService = zSecurityService;
		this.zkbApplicationProperties = zkbApplicationProperties;
	}

	@Override
	public ZCredentials getCredentials() throws ZGeneralSecurityException {
		ZendeskCredentialsBean bean = readCredentials();
		// The stored token is ciphertext and is decrypted with the target name passed alongside
		// it. A decryption failure propagates to the caller.
		bean.setApiToken(zSecurityService.decrypt(bean.getApiToken(), ZendeskTarget.NAME));
		return new ZendeskCredentials(bean);
	}

	@Override
	public ZCredentials getEncryptedCredentials() throws ZGeneralSecurityException {
		return new ZendeskCredentials(readCredentials());
	}

	@Override
	public void setCredentials(ZCredentials credentials) throws GeneralSecurityException {
		// Any other ZCredentials type fails this cast with a ClassCastException.
		ZendeskCredentials zdCredentials = (ZendeskCredentials) credentials;
		// Only the token is encrypted; the URL and the user go into the JSON as given.
		ZendeskCredentialsBean bean = new ZendeskCredentialsBean(zdCredentials.getUrl(), zdCredentials.getUser(),
				zSecurityService.encrypt(zdCredentials.getApiToken(), ZendeskTarget.NAME));
		// The locales are not a constructor argument, so they must be copied here or they would be
		// dropped on save.
		bean.setZendeskLocales(zdCredentials.getZendeskLocales());
		writeCredentials(bean);
	}

	@Override
	public void setEncryptedCredentials(ZCredentials credentials) {
		// No encryption step happens here, so the token must already be in its stored form. The
		// compiler only accepts this call because ZendeskCredentials is a ZendeskCredentialsBean.
		writeCredentials((ZendeskCredentials) credentials);
	}

	/**
	 * Credentials never stored read as the defaults of a new bean.
	 */
	private ZendeskCredentialsBean readCredentials() {
		String json = get(ZSettingsProperties.CREDENTIALS);
		try {
			// A key that was never written reads as null and yields a fresh bean.
			return json == null ? new ZendeskCredentialsBean() : (ZendeskCredentialsBean) BeanUtils.jsonStringToBean(new JsonString(json), ZendeskCredentialsBean.class);
		} catch (Exception e) {
			logger.error("Unable to read the Zendesk credentials", e);
			// Unparsable JSON also falls back to an empty bean, so this method never returns null.
			return new ZendeskCredentialsBean();
		}
	}

	private void writeCredentials(ZendeskCredentialsBean bean) {
		try {
			set(ZSettingsProperties.CREDENTIALS, BeanUtils.beanToJsonString(bean).getValue());
		} catch (Exception e) {
			// A serialization or storage failure is only logged, and the calling setter still
			// returns normally.
			logger.error("Unable to store the Zendesk credentials", e);
		}
	}

	@Override
	public String getLastSpace() {
		return get(ZSettingsProperties.LAST_SPACE);
	}

	@Override
	public void setLastSpace(String lastSpace) {
		set(ZSettingsProperties.LAST_SPACE, lastSpace);
	}

	private String get(String key) {
		try {
			// An absent key and a failed lookup both give null, and callers cannot tell them
			// apart.
			return zkbApplicationProperties.getStringValue(PREFIX + key, null);
		} catch (Exception e) {
			logger.error("Unable to get value for property=" + PREFIX + key, e);
			return null;
		}
	}

	private void set(String key, String value) {
		try {
			// Both the credentials and the last space are filed under the SF_CREDENTIALS category.
			zkbApplicationProperties.setString(PREFIX + key, ZKBAppPropertyCategory.SF_CREDENTIALS, value);
		} catch (Exception e) {
			logger.error("Unable to set value for property=" + PREFIX + key, e);
		}
	}

	@Override
	public SalesforceGeneralSettingsBean getGeneralSettings() {
		return null;
	}

	@Override
	public SalesforceGeneralSettingsBean saveGeneralSettings(SalesforceGeneralSettingsBean generalSettings) {
		// Returns the input unchanged without storing anything.
		return generalSettings;
	}

	@Override
	public ZDeviceCodesBean getDeviceCodes() {
		return null;
	}

	@Override
	public void setDeviceCodes(ZDeviceCodesBean deviceCodes) {
	}

	@Override
	public ZDeviceCodesBean getDeviceCodesPreview() {
		return null;
	}

	@Override
	public void setDeviceCodesPreview(ZDeviceCodesBean deviceCodes) {
	}
}
