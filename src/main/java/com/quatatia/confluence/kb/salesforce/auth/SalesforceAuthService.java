/*
 * Connects the stored Salesforce credentials with the Salesforce request service. It copies
 * credentials from settings into auth beans and writes bean data back. It also runs the OAuth code
 * and device-code logins and revokes tokens on logout. After any login that is not a preview
 * login, it checks the org's prerequisites and fills the general settings in this order:
 * languages, the single article type, its HTML body field, then a save. Preview-user tokens are
 * stored and cleared apart from the main integration user's tokens. Both kinds live in the one
 * credentials object held by the settings service.
 */
package com.quatatia.confluence.kb.salesforce.auth;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.beans.ZAuthBean;
import com.quatatia.confluence.kb.beans.ZAuthDeviceBean;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleBodyBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleTypeBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceLanguagesBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.exceptions.ArticleTypeException;
import com.quatatia.confluence.kb.salesforce.exceptions.KnowledgeBridgeMissedRequisiteException;
import com.quatatia.confluence.kb.salesforce.exceptions.LanguageException;
import com.quatatia.confluence.kb.salesforce.exceptions.MissingArticleBodyFieldException;
import com.quatatia.confluence.kb.salesforce.exceptions.SeveralArticleBodyFieldsException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZTradeTokenException;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ConfluenceComponent
public class SalesforceAuthService implements ZAuthService {
	
	private final Logger logger = Logger.getLogger(getClass());
	/**
	 * Holds both the credentials and the general settings; every read here is followed by a
	 * matching set or save on this same service.
	 */
	private final ZSettingsService zdSettings;
	private final SalesforceRequestService salesforceRequestService;

	public SalesforceAuthService(ZSettingsManager zSettingsManager,
								 ZRequestService zRequestService) {
		this.zdSettings = zSettingsManager.getSettingsService();
		// The injected request service must be a SalesforceRequestService, because several calls
		// used below exist only there; any other implementation fails this cast when the component
		// is built.
		this.salesforceRequestService = (SalesforceRequestService) zRequestService;
	}
	
	@Override
	public ZAuthBean getStoredCredentialsAndTestConnection() throws ZGeneralSecurityException {
		final SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
		SalesforceCredentials credentials = (SalesforceCredentials) zdSettings.getCredentials();
		if(credentials != null) {
			salesforceAuthBean.setConsumerKey(credentials.getConsumerKey());
			salesforceAuthBean.setConsumerSecret(credentials.getDecryptedConsumerSecret());
			salesforceAuthBean.setCustomDomain(credentials.getCustomDomain());
			salesforceAuthBean.setInstanceUrl(credentials.getInstanceUrl());

			// logout() blanks the identity URL, so after a logout no identity request is sent and
			// the bean keeps its default not-connected state.
			if(!StringUtils.isEmpty(credentials.getIdentityUrl())) {
				getAndSetSalesforceUserInfo(salesforceAuthBean);
			}
		}
		return salesforceAuthBean;
	}
	
	@Override
	public ZAuthBean getEncryptedStoredCredentials() throws ZGeneralSecurityException {
		final SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
		SalesforceCredentials credentials = (SalesforceCredentials) zdSettings.getEncryptedCredentials();
		if(credentials != null) {
			salesforceAuthBean.setConsumerKey(credentials.getConsumerKey());
			salesforceAuthBean.setConsumerSecret(credentials.getRawConsumerSecret());
			salesforceAuthBean.setCustomDomain(credentials.getCustomDomain());
			salesforceAuthBean.setInstanceUrl(credentials.getInstanceUrl());
		}
		return salesforceAuthBean;
	}

	@Override
	public ZAuthBean getPreviewUserStoreCredentialsAndTestConnection() throws ZGeneralSecurityException {
		final SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
		SalesforceCredentials credentials = (SalesforceCredentials) zdSettings.getCredentials();
		if(credentials != null) {
			salesforceAuthBean.setConsumerKey(credentials.getConsumerKey());
			salesforceAuthBean.setConsumerSecret(credentials.getDecryptedConsumerSecret());
			salesforceAuthBean.setCustomDomain(credentials.getCustomDomain());
			salesforceAuthBean.setSandbox(credentials.isSandbox());

			getPreviewUserAndSetSalesforcePreviewUserInfo(salesforceAuthBean);
		}
		return salesforceAuthBean;
	}

	@Override
	public ZAuthBean saveCredentials(ZAuthBean zAuthBean) throws GeneralSecurityException, ZGeneralSecurityException {
		final SalesforceAuthBean salesforceAuthBean = (SalesforceAuthBean) zAuthBean;
		SalesforceCredentials credentials = (SalesforceCredentials) zdSettings.getCredentials();

		setCredentialsWithAuthBeanData(credentials, salesforceAuthBean, false);

		zdSettings.setCredentials(credentials);
		
		return salesforceAuthBean;
	}

	@Override
	public ZAuthBean saveEncryptedCredentials(ZAuthBean zAuthBean) throws ZGeneralSecurityException {
		final SalesforceAuthBean salesforceAuthBean = (SalesforceAuthBean) zAuthBean;
		SalesforceCredentials credentials = (SalesforceCredentials) zdSettings.getEncryptedCredentials();

		setCredentialsWithAuthBeanData(credentials, salesforceAuthBean, true);

		zdSettings.setEncryptedCredentials(credentials);

		return salesforceAuthBean;
	}

	@Override
	public ZAuthBean loginTestConnectionAndSave(ZAuthBean zAuthBean) throws Exception {
		final SalesforceAuthBean salesforceAuthBean = (SalesforceAuthBean) zAuthBean;
		salesforceRequestService.authorizeToken(
				salesforceAuthBean.getCode(),
				salesforceAuthBean.getRedirectUri(),
				salesforceAuthBean.isSandbox(),
				salesforceAuthBean.isPreview());
		
		logger.info("salesforceAuthBean.isPreview() " + salesforceAuthBean.isPreview());

		if (salesforceAuthBean.isPreview()) {
			return salesforceAuthBean;
		}

		postAuthenticationSettingsConfiguration();

		return salesforceAuthBean;
	}

	/**
	 * Any failure before the final save leaves the stored general settings unchanged, because the
	 * bean is only saved at the end or in the several-body-fields case.
	 */
	private void postAuthenticationSettingsConfiguration() throws Exception {
		// first validate requisites and throw exception when missed
		SalesforceGeneralSettingsBean generalSettingsBean = zdSettings.getGeneralSettings();
		// The requisite check must pass before languages and article types are fetched, since
		// those lookups depend on Knowledge being enabled and accessible.
		String error = validateRequisitesAndGetErrorMessage();
		if (error != null) {
			logger.error(error);
			throw new KnowledgeBridgeMissedRequisiteException(error);
		}

		// Each of these two calls can throw (LanguageException or ArticleTypeException), which
		// aborts the whole configuration before anything is saved.
		getAndSetSalesforceLanguages(generalSettingsBean);
		getAndSetTheArticleType(generalSettingsBean);

		//if article body not yet assigned in general settings
		if (generalSettingsBean.getArticleBody() == null ||
				StringUtils.isEmpty(generalSettingsBean.getArticleBody().getName())) {
			// try to get and set article body field
			int status = getAndSetArticleTypeBodyField(generalSettingsBean);
			// if we can't find any field that is html text area
			if (status == -1) {
				// Status -1 means no HTML-formatted text area was found, or the describe call
				// returned null; the languages and article type gathered so far are discarded.
				throw new MissingArticleBodyFieldException(
						generalSettingsBean.getArticleType().getObjectName());
			}
			// if we have selected that there are more than 1 html text area
			if (status == 1) {
				//save we salesforce general settings that we have
				zdSettings.saveGeneralSettings(generalSettingsBean);
				// Settings are saved before throwing, so the first matching field stays as the
				// article body. On the next login the body name is non-empty, detection is
				// skipped, and this exception is not raised again.
				throw new SeveralArticleBodyFieldsException(
						generalSettingsBean.getArticleType().getObjectName(),
						generalSettingsBean.getArticleBody().getLabel());
			}
		}
		// save we salesforce general settings that we have
		zdSettings.saveGeneralSettings(generalSettingsBean);
	}

	@Override
	public ZAuthBean logout(boolean isPreview) {
		return isPreview? logoutPreviewUser(): logout();
	}
	
	@Override
	public ZAuthBean logout() {
		logoutPreviewUser();
		SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
		try {
			salesforceRequestService.revokeToken(false);

			SalesforceCredentials credentials = (SalesforceCredentials) zdSettings.getCredentials();
			credentials.setDecryptedAuthRefreshToken("");
			credentials.setDecryptedAuthAccessToken("");
			credentials.setInstanceUrl("");
			credentials.setIdentityUrl("");
			credentials.setSandbox(false);

			zdSettings.setCredentials(credentials);
		} catch (Exception ex) {
			salesforceAuthBean.setError(true);
			salesforceAuthBean.setErrorMessage(ex.getMessage());
		}
		return salesforceAuthBean;
	}
	
	public ZAuthBean logoutPreviewUser() {
		// Revocation is attempted only when a preview refresh token exists; the local preview
		// fields are blanked either way, unless reading the credentials or the revoke itself
		// throws.
		SalesforceAuthBean salesforceAuthBean = new SalesforceAuthBean();
		try {
			SalesforceCredentials credentials = (SalesforceCredentials)
					zdSettings.getCredentials();
			if (!StringUtils.isEmpty(credentials.getDecryptedPreviewRefreshToken())) {
				salesforceRequestService.revokeToken(true);
			}
			credentials.setDecryptedPreviewRefreshToken("");
			credentials.setDecryptedPreviewAccessToken("");
			credentials.setPreviewIdentityUrl("");

			zdSettings.setCredentials(credentials);
		} catch (Exception ex) {
			salesforceAuthBean.setError(true);
			salesforceAuthBean.setErrorMessage(ex.getMessage());
		}
		return salesforceAuthBean;
	}

	/**
	 * If reading the identity fields throws, the error is only logged and the bean keeps its
	 * defaults; only a null identity marks the bean as a failed connection with a message.
	 */
	private void getAndSetSalesforceUserInfo(SalesforceAuthBean salesforceAuthBean) throws ZGeneralSecurityException {
		JSONObject user = salesforceRequestService.getUserIdentity();
		if (user != null) {
			try {
				salesforceAuthBean.setDisplayName(user.getString("display_name"));
				salesforceAuthBean.setUserName(user.getString("username"));
				salesforceAuthBean.setConnected(true);
				salesforceAuthBean.setError(false);
			}catch (Exception ex) {
				logger.error("It can't get Salesforce User info.", ex);
			}
		} else {
			salesforceAuthBean.setConnected(false);
			salesforceAuthBean.setError(true);
			salesforceAuthBean.setErrorMessage("Can't get Salesforce User info.");
		}
	}

	private void getPreviewUserAndSetSalesforcePreviewUserInfo(SalesforceAuthBean salesforceAuthBean) throws ZGeneralSecurityException{
		// A null identity leaves the bean untouched. There is no catch here, so an exception from
		// reading the fields reaches the caller.
		JSONObject previewUser = salesforceRequestService.getUserIdentity(true);
		if (previewUser == null) {
			return;
		}
		salesforceAuthBean.setDisplayName(previewUser.getString("display_name"));
		salesforceAuthBean.setUserName(previewUser.getString("username"));
	}

	@Override
	public ZAuthDeviceBean generateAndGetDeviceCode(boolean isSanbox, boolean isPreview)
			throws IOException, ZTradeTokenException, ZGeneralSecurityException, GeneralSecurityException {
		JSONObject responseGenerateSFCode = salesforceRequestService.getDeviceVerificationCodes(isSanbox, isPreview);
		ZAuthDeviceBean zDevicceAuthBean = new ZAuthDeviceBean();
		zDevicceAuthBean.setUserCode(responseGenerateSFCode.getString("user_code"));
		zDevicceAuthBean.setVerificationUri(responseGenerateSFCode.getString("verification_uri"));
		return zDevicceAuthBean;
	}

	@Override
	public void authenticateAndAuthorizeDevice(boolean isSandbox, boolean isPreview, String userCode) throws Exception {
		salesforceRequestService.authenticateAndAuthorizeDevice(isSandbox, isPreview, userCode);

		if (isPreview) {
			return;
		}

		postAuthenticationSettingsConfiguration();
	}

	/**
	 * Returns the message of the first failed check, or null when all pass. The checks run in
	 * order: knowledge user, Knowledge enabled, Lightning Knowledge, package access. Any exception
	 * other than the license failure is only logged and also yields null, so configuration
	 * proceeds.
	 */
	private String validateRequisitesAndGetErrorMessage() {
		try {
			// Integration User is a Salesforce Knowledge User
			JSONObject integrationUserData = salesforceRequestService.getIntegrationUserData();
			// Only the first record returned for the integration user is inspected.
			JSONObject integrationUserDataRecord = integrationUserData.getJSONArray("records")
					.getJSONObject(0);
			boolean isKnowledgeUser = integrationUserDataRecord
					.getBoolean("UserPermissionsKnowledgeUser");
			if (!isKnowledgeUser) {
				return "Integration User is not a Salesforce Knowledge User";
			}
			// Salesforce Knowledge is enabled
			JSONObject knowledgeSettings = salesforceRequestService.getKnowledgeSettings();
			JSONObject knowledgeSettingsMetadata = knowledgeSettings.getJSONArray("records")
					.getJSONObject(0)
					.getJSONObject("Metadata");

			boolean isKnowledgeEnabled =
					knowledgeSettingsMetadata.getBoolean("enableKnowledge");
			if (!isKnowledgeEnabled) {
				return "Salesforce Knowledge not enabled";
			}

			// Salesforce Lightning Knowledge is enabled
			boolean isLightningKnowledgeEnabled =
					knowledgeSettingsMetadata.getBoolean("enableLightningKnowledge");

			if (!isLightningKnowledgeEnabled) {
				return "Salesforce Lightning Knowledge not enabled";
			}

			// KB package is installed and valid can access it components
			try {
				// The return value is ignored; only whether a ZResponseErrorException is thrown
				// decides this check.
				salesforceRequestService.isSfdcLicensed();
			} catch (ZResponseErrorException e) {
				logger.error("Unable to get license", e);
				return "Unable to access Knowledge:Bridge package components in Salesforce. Make sure the package is installed and the Integration User has access to package components. "
						+ e.getMessage();
			}
		}catch (Exception e) {
			logger.error("Error validating Knowledge:Bridge requisites", e);
		}
		return null;
	}

	@Override
	public List<String> getWarningMessagesAboutMissedRequisites() throws ZGeneralSecurityException {
		List<String> warningMessages = new ArrayList<>();
		try {
			// getting integration user data
			JSONObject integrationUserData = salesforceRequestService.getIntegrationUserData();
			JSONObject integrationUserDataRecord = integrationUserData.getJSONArray("records")
					.getJSONObject(0);
			// getting integration user profile data
			String sfProfileId = integrationUserDataRecord.getString("ProfileId");

			JSONObject sfProfileData = salesforceRequestService.getSFProfileData(sfProfileId);

			JSONObject objectMetadata = sfProfileData.getJSONObject("Metadata");
			JSONArray objectPermissions = objectMetadata.getJSONArray("objectPermissions");

			// Both flags start true, so when the profile has no object ending in "__kav" no
			// warning is added for this group.
			boolean allowCreate = true;
			boolean modifyAllRecords = true;
			// checking Create and Modify All permissions on Knowledge Base Permissions
			for (JSONObject objectPermission : objectPermissions.objects()) {
				// Only the first object whose name ends with "__kav" is used; later matches are
				// ignored because of the break.
				if (objectPermission.getString("object").endsWith("__kav")) {
					allowCreate = objectPermission.getBoolean("allowCreate");
					modifyAllRecords = objectPermission.getBoolean("modifyAllRecords");
					break;
				}
			}
			if (!allowCreate || !modifyAllRecords) {
				warningMessages.add("Integration user should have: Create and Modify All " +
						"permissions on \"Profile Settings - Knowledge Base Permissions\". " +
						"It will not possible create new SF Knowledge Articles");
			}

			// Permission names missing from the profile default to false and so produce warnings.
			// For example, with EditKnowledge and PublishArticles true but ArchiveArticles absent,
			// the second warning is added.
			Map<String, Boolean> permissionsMap = new HashMap<>();
			JSONArray userPermissions = objectMetadata.getJSONArray("userPermissions");

			for (JSONObject userPermission : userPermissions.objects()) {
				permissionsMap.put(userPermission.getString("name"),
						userPermission.getBoolean("enabled"));
			}
			// checking Manage Articles, Archive Articles and Publish Articles permissions on
			// General User Permissions
			boolean enabledEditKnowledge = permissionsMap.getOrDefault("EditKnowledge", false);
			boolean enabledArchiveArticles = permissionsMap.getOrDefault("ArchiveArticles", false);
			boolean enabledPublishArticles = permissionsMap.getOrDefault("PublishArticles", false);
			if (!enabledEditKnowledge || !enabledArchiveArticles || !enabledPublishArticles) {
				warningMessages.add("Integration user should have: Manage Articles, " +
						"Archive Articles and Publish Articles permissions on " +
						"\"Profile Settings - General User Permissions\". " +
						"It will not possible publish/archive/edit SF Knowledge Articles");
			}

			// checking Modify All Data and Manage Promoted Search Terms permissions on
			// Administrative Permissions
			boolean enabledManageSearchPromotionRules = permissionsMap
					.getOrDefault("ManageSearchPromotionRules", false);
			boolean enabledModifyAllData = permissionsMap.getOrDefault("ModifyAllData", false);
			if (!enabledManageSearchPromotionRules || !enabledModifyAllData) {
				warningMessages.add("Integration user must have: Modify All Data and " +
						"Manage Promoted Search Terms permissions on " +
						"\"Profile Settings - Administrative Permissions\". " +
						"It will not possible to delete archived SF Knowledge Articles " +
						"and push promoted search terms to SF");
			}

		} catch (ZResponseErrorException e) {
			logger.error("Error validating requisites", e);
			warningMessages.add(e.getMessage());
		}
		return warningMessages;
	}



	private void getAndSetSalesforceLanguages(SalesforceGeneralSettingsBean generalSettingsBean)
			throws LanguageException, ZResponseErrorException, ZGeneralSecurityException {
		JSONObject languageSettings = salesforceRequestService.getLanguageSettings();
		if (!languageSettings.isNull("knowledgeEnabled") &&
				languageSettings.getBoolean("knowledgeEnabled")) {
			if (!languageSettings.isNull("defaultLanguage") && !languageSettings.getString("defaultLanguage").isEmpty()) {
				if (!languageSettings.isNull("languages") && languageSettings.getJSONArray("languages").length() >= 1) {
					SalesforceLanguagesBean salesforceLanguagesBean = new SalesforceLanguagesBean();
                    salesforceLanguagesBean.setDefaultLanguage(languageSettings.getString("defaultLanguage"));
                    JSONArray languages = languageSettings.getJSONArray("languages");
                    for (int i = 0; languages != null && i < languages.length(); i++) {
                        salesforceLanguagesBean.addLanguage(languages.getJSONObject(i).getString("name"));
                    }
                    generalSettingsBean.setLanguages(salesforceLanguagesBean);
				} else {
					String message = "There are not any language defined";
					logger.error(message);
					throw new LanguageException(message);
				}
			} else {
				String message = "There is not a default language";
				logger.error(message);
				throw new LanguageException(message);
			}
		} else {
			String message = "Salesforce Knowledge is not enabled";
			logger.error(message);
			throw new LanguageException(message);
		}
	}


	private void getAndSetTheArticleType(SalesforceGeneralSettingsBean generalSettingsBean)
			throws ArticleTypeException, ZResponseErrorException, ZGeneralSecurityException {
		List<SalesforceArticleTypeBean> articleTypes = salesforceRequestService.getArticleTypes();
		if (articleTypes.size() != 1) {
			if (articleTypes.isEmpty()) {
				throw new ArticleTypeException("Article type object is not found. " +
						"Integration user must have: Create and Modify All permissions " +
						"on \"Profile Settings - Knowledge Base Permissions\"");
			}
			else {
				throw new ArticleTypeException("Several articles types were found. " +
						"You need to check the Enable Lightning Knowledge option in the Knowledge " +
						"Settings section.");
			}
		} else {
			generalSettingsBean.setArticleType(articleTypes.get(0));
		}
	}

	private int getAndSetArticleTypeBodyField(SalesforceGeneralSettingsBean generalSettingsBean)
			throws Exception {
		JSONObject articleTypeDescribe = salesforceRequestService
				.getArticleTypeDescribe(generalSettingsBean.getArticleType().getName());
		int status = -1;
		if (articleTypeDescribe != null) {
			JSONArray fields = articleTypeDescribe.getJSONArray("fields");
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				// A field qualifies only if all four keys are present, its type equals "textarea"
				// ignoring case, and htmlFormatted is true.
				if (field.has("type") && field.has("htmlFormatted") && field.has("name") &&
					field.has("label") &&
					field.getString("type").equalsIgnoreCase("textarea") &&
					field.getBoolean("htmlFormatted")) {
					// if we have already selected one field, then we will abandon the loop
					if (status != -1) {
						status = 1;
						return status;
					}
					String articleBodyName = field.getString("name");
					String articleBodyLabel = field.getString("label");
					generalSettingsBean.setArticleBody(
							new SalesforceArticleBodyBean(articleBodyName, articleBodyLabel));
					status = 0;
				}
			}
		}
		return status;
	}

	private void setCredentialsWithAuthBeanData(SalesforceCredentials credentials,
		SalesforceAuthBean salesforceAuthBean, boolean encrypted) {
		credentials.setConsumerKey(salesforceAuthBean.getConsumerKey());
		credentials.setCustomDomain(salesforceAuthBean.getCustomDomain());
		if (encrypted) {
			credentials.setRawConsumerSecret(salesforceAuthBean.getConsumerSecret());
		} else {
			credentials.setDecryptedConsumerSecret(salesforceAuthBean.getConsumerSecret());
		}
	}
}
