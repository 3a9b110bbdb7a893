/*
 * Reads and writes the plugin's Salesforce settings through the injected ZKBApplicationProperties
 * store, addressing each value by one of the string keys declared here. Two bulk readers load
 * every property of one category and copy the values into beans by switching on the key name.
 * Paired getters and setters reach a single key through private helpers. Every write also files
 * the key under a category (SF_CREDENTIALS, SF_GENERAL_SETTINGS or TEMP_VALUES), and that category
 * decides which bulk reader, if any, will see it. The single-key helpers catch any exception from
 * the store, log it, and then either return the caller's default or do nothing.
 */
package com.quatatia.confluence.kb.properties;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleBodyBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleRelatedPageIdBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleTypeBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceCredentialsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceLanguagesBean;
import com.quatatia.confluence.kb.storage.ZKBAppPropertyCategory;
import com.quatatia.confluence.kb.storage.ao.ZKBAppProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZKBApplicationPropertiesUtil {
	
    /**
     * Built from getClass(), so log entries carry the runtime class name, including that of any
     * subclass.
     */
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Backing store for every read and write in this class; set once in the constructor and never
     * replaced.
     */
    private final ZKBApplicationProperties zkbApplicationProperties;

    //Article type
    public static final String ZKB_SF_ARTICLE_TYPE_NAME = "ZKB_SF_ARTICLE_TYPE_NAME";
    public static final String ZKB_SF_ARTICLE_TYPE_OBJECT_NAME = "ZKB_SF_ARTICLE_TYPE_OBJECT_NAME";
    
    //Article body
    public static final String ZKB_SF_ARTICLE_BODY_NAME = "ZKB_SF_ARTICLE_BODY_NAME";
    public static final String ZKB_SF_ARTICLE_BODY_LABEL = "ZKB_SF_ARTICLE_BODY_LABEL";
    
    //Default language
    public static final String ZKB_SF_DEFAULT_LANGUAGE = "ZKB_SF_DEFAULT_LANGUAGE";
    
    //Available languages
    public static final String ZKB_SF_LANGUAGES = "ZKB_SF_LANGUAGES";
    
    //Article related page Id
    public static final String ZKB_SF_ARTICLE_RELATED_PAGE_NAME = "ZKB_SF_ARTICLE_RELATED_PAGE_NAME";
    public static final String ZKB_SF_ARTICLE_RELATED_PAGE_LABEL = "ZKB_SF_ARTICLE_RELATED_PAGE_LABEL";
    
    //Salesforce credentials
    public static final String ZKB_SF_CONSUMER_KEY = "ZKB_SF_CONSUMER_KEY";
    public static final String ZKB_SF_CONSUMER_SECRET = "ZKB_SF_CONSUMER_SECRET";
    public static final String ZKB_SF_CUSTOM_DOMAIN = "ZKB_SF_CUSTOM_DOMAIN";
    public static final String ZKB_SF_REFRESH_TOKEN = "ZKB_SF_REFRESH_TOKEN";
    public static final String ZKB_SF_ACCESS_TOKEN = "ZKB_SF_ACCESS_TOKEN";
    public static final String ZKB_SF_INSTANCE_URL = "ZKB_SF_INSTANCE_URL";
    public static final String ZKB_SF_IDENTITY_URL = "ZKB_SF_IDENTITY_URL";
    public static final String ZKB_SF_SANDBOX = "ZKB_SF_SANDBOX";
    
    /**
     * Stored in the same SF_CREDENTIALS category as the non-preview tokens, but copied into
     * separate preview fields of the credentials bean.
     */
    public static final String ZKB_SF_PREVIEW_REFRESH_TOKEN = "ZKB_SF_PREVIEW_REFRESH_TOKEN";
    public static final String ZKB_SF_PREVIEW_ACCESS_TOKEN = "ZKB_SF_PREVIEW_ACCESS_TOKEN";
    public static final String ZKB_SF_PREVIEW_IDENTITY_URL = "ZKB_SF_PREVIEW_IDENTITY_URL";
    
    //Temporary properties
    public static final String ZKB_LAST_SPACE = "ZKB_LAST_SPACE";
    
    /**
     * These four code keys are also TEMP_VALUES entries, read and written one at a time and never
     * copied into a bean.
     */
    public static final String ZKB_SF_USER_CODE = "ZKB_SF_USER_CODE";
    public static final String ZKB_SF_DEVICE_CODE = "ZKB_SF_DEVICE_CODE";
    
    public static final String ZKB_SF_USER_CODE_PREVIEW = "ZKB_SF_USER_CODE_PREVIEW";
    public static final String ZKB_SF_DEVICE_CODE_PREVIEW = "ZKB_SF_DEVICE_CODE_PREVIEW";
	
    /**
     * Receives the store by constructor injection once this class is registered as a Confluence
     * component.
     */
    public ZKBApplicationPropertiesUtil(final ZKBApplicationProperties zkbApplicationProperties) {
        this.zkbApplicationProperties = zkbApplicationProperties;
    }
    
    /**
     * Builds a fresh credentials bean on every call from whatever SF_CREDENTIALS rows the store
     * returns. A key with no row leaves that bean field as the new bean's constructor set it.
     */
    public SalesforceCredentialsBean getSalesforceCredentialsBean() {
    	SalesforceCredentialsBean zCredentialsBean = new SalesforceCredentialsBean();

        List<ZKBAppProperty> appProperties = zkbApplicationProperties.getAppPropertiesByCategory(ZKBAppPropertyCategory.SF_CREDENTIALS);
        for (ZKBAppProperty appProperty : appProperties) {
        	// Switching on a String throws NullPointerException when the name is null, so every
        	// stored property in this category needs a name. If two rows share a name, the later
        	// one in the list overwrites the earlier.
        	switch (appProperty.getName()) {
            	case ZKB_SF_CONSUMER_KEY:
            		zCredentialsBean.setConsumerKey(appProperty.getValue());
            		break;
            	case ZKB_SF_CONSUMER_SECRET :
            		zCredentialsBean.setConsumerSecret(appProperty.getValue());
            		break;
            	case ZKB_SF_CUSTOM_DOMAIN:
            		zCredentialsBean.setCustomDomain(appProperty.getValue());
            		break;
            	case ZKB_SF_REFRESH_TOKEN:
            		zCredentialsBean.setRefreshToken(appProperty.getValue());
            		break;
            	case ZKB_SF_ACCESS_TOKEN:
            		zCredentialsBean.setAccessToken(appProperty.getValue());
            		break;
            	case ZKB_SF_INSTANCE_URL:
            		zCredentialsBean.setInstanceUrl(appProperty.getValue());
            		break;
            	case ZKB_SF_IDENTITY_URL:
            		zCredentialsBean.setIdentityUrl(appProperty.getValue());
            		break;
            	case ZKB_SF_SANDBOX:
            		// Boolean.parseBoolean returns true only for "true" in any letter case. For
            		// example, "TRUE" gives true, while "yes", "1" or a null value give false.
            		zCredentialsBean.setSandbox(Boolean.parseBoolean(appProperty.getValue()));
            		break;
            	case ZKB_SF_PREVIEW_ACCESS_TOKEN :
            		zCredentialsBean.setPreviewAccessToken(appProperty.getValue());
            		break;
            	case ZKB_SF_PREVIEW_REFRESH_TOKEN:
            		zCredentialsBean.setPreviewRefreshToken(appProperty.getValue());
            		break;
            	case ZKB_SF_PREVIEW_IDENTITY_URL:
            		zCredentialsBean.setPreviewIdentityUrl(appProperty.getValue());
            		break;
            	default:
            		// Rows in this category with an unrecognised name are skipped after a debug
            		// log, so an extra key does not stop the rest from loading.
            		logger.debug("Property name " + appProperty.getName() + " not supported");
        	}
        }
        return zCredentialsBean;
    }
    
    /**
     * Assembles the general settings from the SF_GENERAL_SETTINGS rows into four sub-beans and
     * returns a new object on each call.
     */
    public SalesforceGeneralSettingsBean getSalesforceGeneralSettingsBean() {
    	SalesforceGeneralSettingsBean generalSettingsBean = new SalesforceGeneralSettingsBean();
    	// The sub-beans are created before the loop, so they are attached even when the category
    	// has no rows. A caller then gets empty sub-beans rather than null ones.
    	SalesforceArticleTypeBean salesforceArticleTypeBean = new SalesforceArticleTypeBean();
    	SalesforceArticleBodyBean salesforceArticleBodyBean = new SalesforceArticleBodyBean();
    	SalesforceLanguagesBean salesforceLanguagesBean = new SalesforceLanguagesBean();
    	SalesforceArticleRelatedPageIdBean salesforceArticleRelatedPageIdBean = new SalesforceArticleRelatedPageIdBean();
    		
        List<ZKBAppProperty> appProperties = zkbApplicationProperties.getAppPropertiesByCategory(ZKBAppPropertyCategory.SF_GENERAL_SETTINGS);
        for (ZKBAppProperty appProperty : appProperties) {
        	switch (appProperty.getName()) {
            	case ZKB_SF_ARTICLE_TYPE_NAME:
            		salesforceArticleTypeBean.setName(appProperty.getValue());
            		break;
            	case ZKB_SF_ARTICLE_TYPE_OBJECT_NAME:
            		salesforceArticleTypeBean.setObjectName(appProperty.getValue());
            		break;
            	case ZKB_SF_ARTICLE_BODY_NAME:
            		salesforceArticleBodyBean.setName(appProperty.getValue());
            		break;
            	case ZKB_SF_ARTICLE_BODY_LABEL:
            		salesforceArticleBodyBean.setLabel(appProperty.getValue());
            		break;
            	case ZKB_SF_DEFAULT_LANGUAGE:
            		salesforceLanguagesBean.setDefaultLanguage(appProperty.getValue());
            		break;
            	case ZKB_SF_LANGUAGES:
            		// Guards the split, so a stored null leaves the languages list exactly as the
            		// bean created it.
            		if (appProperty.getValue() != null) {
            			// StringUtils.split drops empty tokens, so "en;de;;fr" becomes [en, de,
            			// fr] and "" becomes an empty list. Copying into an ArrayList yields a
            			// resizable list, unlike the fixed-size view returned by Arrays.asList.
            			salesforceLanguagesBean.setLanguages(new ArrayList<String>(Arrays.asList(StringUtils.split(appProperty.getValue(), ";"))));
            		}
            		break;
            	case ZKB_SF_ARTICLE_RELATED_PAGE_NAME:
            		salesforceArticleRelatedPageIdBean.setName(appProperty.getValue());
            		break;
            	case ZKB_SF_ARTICLE_RELATED_PAGE_LABEL:
            		salesforceArticleRelatedPageIdBean.setLabel(appProperty.getValue());
            		break;
            	// Unlike the credentials reader, unknown names here are skipped without any log
            	// entry.
            	default:
        	}
        }
        // Every sub-bean is attached whether or not any of its keys was found.
        generalSettingsBean.setArticleType(salesforceArticleTypeBean);
        generalSettingsBean.setArticleBody(salesforceArticleBodyBean);
        generalSettingsBean.setLanguages(salesforceLanguagesBean);
        generalSettingsBean.setRelatedPageId(salesforceArticleRelatedPageIdBean);
        return generalSettingsBean;
    }
    
    /**
     * The general-settings getters look a key up by name only and return "" when it is absent or
     * the lookup fails, so callers do not need a null check.
     */
    public String getArticleTypeName() {
        return getStringProperty(ZKB_SF_ARTICLE_TYPE_NAME, "");
    }
    
    /**
     * The general-settings setters file their key under SF_GENERAL_SETTINGS, which is what makes
     * the value appear in getSalesforceGeneralSettingsBean.
     */
    public void setArticleTypeName(String articleTypeName) {
        setStringProperty(ZKB_SF_ARTICLE_TYPE_NAME, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, articleTypeName);
    }
    
    public String getArticleTypeObjectName() {
        return getStringProperty(ZKB_SF_ARTICLE_TYPE_OBJECT_NAME, "");
    }
    
    public void setArticleTypeObjectName(String articleTypeObjectName) {
        setStringProperty(ZKB_SF_ARTICLE_TYPE_OBJECT_NAME, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, articleTypeObjectName);
    }
    
    public String getArticleBodyName() {
        return getStringProperty(ZKB_SF_ARTICLE_BODY_NAME, "");
    }
    
    public void setArticleBodyName(String articleBodyName) {
        setStringProperty(ZKB_SF_ARTICLE_BODY_NAME, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, articleBodyName);
    }
    
    public String getArticleBodyLabel() {
        return getStringProperty(ZKB_SF_ARTICLE_BODY_LABEL, "");
    }
    
    public void setArticleBodyLabel(String articleBodyLabel) {
        setStringProperty(ZKB_SF_ARTICLE_BODY_LABEL, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, articleBodyLabel);
    }
    
    public String getDefaultLanguage() {
        return getStringProperty(ZKB_SF_DEFAULT_LANGUAGE, "");
    }
    
    public void setDefaultLanguage(String defaultLanguage) {
        setStringProperty(ZKB_SF_DEFAULT_LANGUAGE, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, defaultLanguage);
    }
    
    public String getLanguages() {
        return getStringProperty(ZKB_SF_LANGUAGES, "");
    }
    
    public void setLanguages(String languages) {
        setStringProperty(ZKB_SF_LANGUAGES, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, languages);
    }
    
    public String getArticleRelatedPageName() {
        return getStringProperty(ZKB_SF_ARTICLE_RELATED_PAGE_NAME, "");
    }
    
    public void setArticleRelatedPageName(String articleRelatedPageName) {
        setStringProperty(ZKB_SF_ARTICLE_RELATED_PAGE_NAME, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, articleRelatedPageName);
    }
    
    public String getArticleRelatedPageLabel() {
        return getStringProperty(ZKB_SF_ARTICLE_RELATED_PAGE_LABEL, "");
    }
    
    public void setArticleRelatedPageLabel(String articleRelatedPageLabel) {
        setStringProperty(ZKB_SF_ARTICLE_RELATED_PAGE_LABEL, ZKBAppPropertyCategory.SF_GENERAL_SETTINGS, articleRelatedPageLabel);
    }
    
    /**
     * The credentials getters follow the same pattern, returning "" as the fallback.
     */
    public String getConsumerKey() {
        return getStringProperty(ZKB_SF_CONSUMER_KEY, "");
    }
    
    /**
     * Writing under SF_CREDENTIALS is what lets getSalesforceCredentialsBean pick this value up.
     */
    public void setConsumerKey(String consumerKey) {
    	setStringProperty(ZKB_SF_CONSUMER_KEY, ZKBAppPropertyCategory.SF_CREDENTIALS, consumerKey);
    }
    
    public String getConsumerSecret() {
        return getStringProperty(ZKB_SF_CONSUMER_SECRET, "");
    }
    
    public void setConsumerSecret(String consumerSecret) {
    	setStringProperty(ZKB_SF_CONSUMER_SECRET, ZKBAppPropertyCategory.SF_CREDENTIALS, consumerSecret);
    }
    
    public String getCustomDomain() {
        return getStringProperty(ZKB_SF_CUSTOM_DOMAIN, "");
    }
    
    public void setCustomDomain(String customDomain) {
    	setStringProperty(ZKB_SF_CUSTOM_DOMAIN, ZKBAppPropertyCategory.SF_CREDENTIALS, customDomain);
    }
    
    public String getRefreshToken() {
        return getStringProperty(ZKB_SF_REFRESH_TOKEN, "");
    }
    
    public void setRefreshToken(String refreshToken) {
    	setStringProperty(ZKB_SF_REFRESH_TOKEN, ZKBAppPropertyCategory.SF_CREDENTIALS, refreshToken);
    }
    
    public String getAccessToken() {
        return getStringProperty(ZKB_SF_ACCESS_TOKEN, "");
    }
    
    public void setAccessToken(String accessToken) {
    	setStringProperty(ZKB_SF_ACCESS_TOKEN, ZKBAppPropertyCategory.SF_CREDENTIALS, accessToken);
    }
    
    public String getInstanceUrl() {
        return getStringProperty(ZKB_SF_INSTANCE_URL, "");
    }
    
    public void setInstanceUrl(String instanceUrl) {
    	setStringProperty(ZKB_SF_INSTANCE_URL, ZKBAppPropertyCategory.SF_CREDENTIALS, instanceUrl);
    }
    
    public String getIdentityUrl() {
        return getStringProperty(ZKB_SF_IDENTITY_URL, "");
    }
    
    public void setIdentityUrl(String identityUrl) {
    	setStringProperty(ZKB_SF_IDENTITY_URL, ZKBAppPropertyCategory.SF_CREDENTIALS, identityUrl);
    }
    
    /**
     * Falls back to false when the key is missing or the store throws.
     */
    public boolean isSalesforceSandBox() {
        return getBooleanProperty(ZKB_SF_SANDBOX, false);
    }
    
    public void setSalesforceSandBox(boolean salesforceSandBox) {
    	// The primitive argument is autoboxed for setBooleanProperty, so the stored value is never
    	// null on this path.
    	setBooleanProperty(ZKB_SF_SANDBOX, ZKBAppPropertyCategory.SF_CREDENTIALS, salesforceSandBox);
    }
    
    public String getPreviewRefreshToken() {
        return getStringProperty(ZKB_SF_PREVIEW_REFRESH_TOKEN, "");
    }
    
    public void setPreviewRefreshToken(String previewRefreshToken) {
    	setStringProperty(ZKB_SF_PREVIEW_REFRESH_TOKEN, ZKBAppPropertyCategory.SF_CREDENTIALS, previewRefreshToken);
    }
    
    public String getPreviewAccessToken() {
        return getStringProperty(ZKB_SF_PREVIEW_ACCESS_TOKEN, "");
    }
    
    public void setPreviewAccessToken(String previewAccessToken) {
    	setStringProperty(ZKB_SF_PREVIEW_ACCESS_TOKEN, ZKBAppPropertyCategory.SF_CREDENTIALS, previewAccessToken);
    }
    
    public String getPreviewIdentityUrl() {
        return getStringProperty(ZKB_SF_PREVIEW_IDENTITY_URL, "");
    }
    
    public void setPreviewIdentityUrl(String previewIdentityUrl) {
    	setStringProperty(ZKB_SF_PREVIEW_IDENTITY_URL, ZKBAppPropertyCategory.SF_CREDENTIALS, previewIdentityUrl);
    }
    
    //Temporary properties
    public String getLastSpace() {
        // Unlike the other getters, the fallback here is null, so callers must handle null when no
        // last space has been saved or the read fails.
        return getStringProperty(ZKB_LAST_SPACE, null);
    }
    
    public void setLastSpace(String lastSpace) {
    	setStringProperty(ZKB_LAST_SPACE, ZKBAppPropertyCategory.TEMP_VALUES, lastSpace);
    }
    
    /**
     * The user-code and device-code getters return "" as their fallback.
     */
    public String getSalesforceUserCode() {
        return getStringProperty(ZKB_SF_USER_CODE, "");
    }
    
    public void setSalesforceUserCode(String salesforceUserCode) {
    	// The user-code and device-code setters write under TEMP_VALUES, keeping these values out
    	// of both bulk readers.
    	setStringProperty(ZKB_SF_USER_CODE, ZKBAppPropertyCategory.TEMP_VALUES, salesforceUserCode);
    }
    
    public String getSalesforceDeviceCode() {
        return getStringProperty(ZKB_SF_DEVICE_CODE, "");
    }
    
    public void setSalesforceDeviceCode(String salesforceDeviceCode) {
    	setStringProperty(ZKB_SF_DEVICE_CODE, ZKBAppPropertyCategory.TEMP_VALUES, salesforceDeviceCode);
    }
    
    public String getSalesforceUserCodePreview() {
        return getStringProperty(ZKB_SF_USER_CODE_PREVIEW, "");
    }
    
    public void setSalesforceUserCodePreview(String salesforcePreviewUserCode) {
    	setStringProperty(ZKB_SF_USER_CODE_PREVIEW, ZKBAppPropertyCategory.TEMP_VALUES, salesforcePreviewUserCode);
    }

    public String getSalesforceDeviceCodePreview() {
        return getStringProperty(ZKB_SF_DEVICE_CODE_PREVIEW, "");
    }
    
    public void setSalesforceDeviceCodePreview(String salesforcePreviewDeviceCode) {
    	setStringProperty(ZKB_SF_DEVICE_CODE_PREVIEW, ZKBAppPropertyCategory.TEMP_VALUES, salesforcePreviewDeviceCode);
    }    
    
    /**
     * Every String getter goes through this helper. Any exception from the store is logged with
     * the key and swallowed, and the caller receives defaultValue, the same value it would get for
     * a missing key.
     */
    private String getStringProperty(String propertyName, String defaultValue) {
        try {
            return zkbApplicationProperties.getStringValue(propertyName, defaultValue);
        } catch (Exception exception) {
            logger.error("Unable to get value for property=" + propertyName, exception);
            return defaultValue;
        }
    }

    /**
     * A failed write is logged and swallowed, so the public setters return normally and the caller
     * cannot tell that the value was not saved.
     */
    private void setStringProperty(String propertyName, ZKBAppPropertyCategory zkbAppPropertyCategory, String value) {
        try {
        	zkbApplicationProperties.setString(propertyName, zkbAppPropertyCategory, value);
        } catch (Exception exception) {
            // The value may be a secret or token, so it is not logged
            logger.error("Unable to set value for property=" + propertyName, exception);
        }
    }

    /**
     * Mirrors getStringProperty for booleans: on any exception, logs it and returns the caller's
     * default.
     */
    private boolean getBooleanProperty(String propertyName, boolean defaultValue) {
        try {
            return zkbApplicationProperties.getBooleanValue(propertyName, defaultValue);
        } catch (Exception exception) {
            logger.error("Unable to get value for property=" + propertyName, exception);
            return defaultValue;
        }
    }

    /**
     * Same swallow-and-log handling as setStringProperty.
     */
    private void setBooleanProperty(String propertyName, ZKBAppPropertyCategory zkbAppPropertyCategory, Boolean value) {
        try {
        	zkbApplicationProperties.setBoolean(propertyName, zkbAppPropertyCategory, value);
        } catch (Exception exception) {
            logger.error("Unable to set value=" + value + " for property=" + propertyName, exception);
        }
    }
    
    private Long getNumericProperty(String propertyName, Long defaultValue) {
        try {
            return zkbApplicationProperties.getLongValue(propertyName, defaultValue);
        } catch (Exception exception) {
            logger.error("Unable to get value for property=" + propertyName, exception);
            return defaultValue;
        }
    }

    private void setNumericProperty(String propertyName, ZKBAppPropertyCategory zkbAppPropertyCategory, Long value) {
        try {
        	zkbApplicationProperties.setLong(propertyName, zkbAppPropertyCategory, value);
        } catch (Exception exception) {
            logger.error("Unable to set value=" + value + " for property=" + propertyName, exception);
        }
    }
	
}
