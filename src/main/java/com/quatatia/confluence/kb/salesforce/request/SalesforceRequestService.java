/*
 * Salesforce client for one org, reading credentials and general settings from the injected
 * ZSettingsService on every call, so stored changes take effect at once. The OAuth methods post
 * forms through token() to the login host and keep the returned tokens through storeTokens or
 * refresh. Every other method builds its request through call, query or composite, which run
 * prepare to resolve relative paths against the stored instance URL and then sendRequest to add
 * the bearer token. A 401 on a signed request brings one refresh of the main token and a single
 * resend. The preview flag picks between two separate token sets, main and preview.
 */
package com.quatatia.confluence.kb.salesforce.request;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.DefaultAttachmentManager;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;
import com.quatatia.confluence.kb.constants.PackagedConnectedAppCredentialsConstants;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleTypeBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceDataCategoryBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.exceptions.ZTradeTokenException;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.settings.beans.ZDeviceCodesBean;
import com.quatatia.confluence.kb.utils.ZStringUtils;
import com.quatatia.confluence.kb.utils.articlemetadata.UpdateArticleMetadataUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Salesforce REST client: OAuth 2 (web server, device, refresh, revoke) against the login host of the
 * stored settings, and the data, tooling, composite and knowledge-management resources on the instance.
 */
@ConfluenceComponent
public class SalesforceRequestService extends ZRequestService {

	/**
	 * Every relative data path hangs off this API version, so changing it moves all sobject,
	 * query, tooling, composite and knowledgeManagement calls together.
	 */
	private static final String API = "/services/data/v59.0";
	private static final String TOKEN = "/services/oauth2/token";
	private static final String LICENSE = "/services/apexrest/kb/license";
	/**
	 * Master-version resource: a POST creates a draft from an article, a PATCH of publishStatus
	 * changes its state, and a DELETE removes a draft.
	 */
	private static final String MASTER_VERSIONS = API + "/knowledgeManagement/articleVersions/masterVersions";
	/**
	 * Keys in the knowledgeManagement article response that hold the draft and online master
	 * version ids; getArticleMetadata turns a missing or null value into "", so callers test
	 * isEmpty().
	 */
	private static final String DRAFT = "draftArticleMasterVersionId";
	private static final String ONLINE = "onlineArticleMasterVersionId";
	/**
	 * Visibility checkbox fields of the article version; whenever channels are written, all three
	 * are sent, true only for the channels listed in the request.
	 */
	private static final String[] CHANNELS = {"IsVisibleInPkb", "IsVisibleInCsp", "IsVisibleInPrm"};

	@Inject
	public SalesforceRequestService(ZSettingsService zdSettings) {
		super(zdSettings);
	}

	// ---- OAuth

	public void authorizeToken(String code, String redirectUri, boolean sandbox, boolean preview) throws ZResponseErrorException, GeneralSecurityException, ZGeneralSecurityException {
		// Exchanges the authorization code for tokens. The client secret and the redirect URI must
		// match those used to get the code; storeTokens then saves the result under the main or
		// preview set.
		SalesforceCredentials c = credentials();
		storeTokens(token(sandbox, "Could not get the access token", "grant_type", "authorization_code", "code", code,
				"client_id", c.getConsumerKey(), "client_secret", c.getDecryptedConsumerSecret(), "redirect_uri", redirectUri), sandbox, preview);
	}

	public JSONObject getDeviceVerificationCodes(boolean sandbox, boolean preview) throws ZTradeTokenException, ZGeneralSecurityException, GeneralSecurityException {
		JSONObject codes;
		try {
			// Starts the device flow: the response carries user_code for the person to enter and
			// device_code, which the follow-up call redeems.
			codes = token(sandbox, "Could not get the device code", "response_type", "device_code",
					"client_id", credentials().getConsumerKey(), "scope", PackagedConnectedAppCredentialsConstants.OAUTH_SCOPE);
		} catch (ZResponseErrorException e) {
			// Rewrapped as a token error; only the message is kept, and the cause and status code
			// are lost.
			throw new ZTradeTokenException(e.getMessage());
		}
		ZDeviceCodesBean bean = new ZDeviceCodesBean();
		bean.setUserCode(codes.getString("user_code"));
		bean.setDeviceCode(codes.getString("device_code"));
		// Stored per token set, so authenticateAndAuthorizeDevice must be called with the same
		// preview flag to find them.
		if (preview) {
			zdSettings.setDeviceCodesPreview(bean);
		} else {
			zdSettings.setDeviceCodes(bean);
		}
		return codes;
	}

	public void authenticateAndAuthorizeDevice(boolean sandbox, boolean preview, String userCode) throws Exception {
		ZDeviceCodesBean codes = preview ? zdSettings.getDeviceCodesPreview() : zdSettings.getDeviceCodes();
		// Fails fast when getDeviceVerificationCodes has not run for this preview flag, so no
		// token request is sent with an empty code.
		if (codes == null || StringUtils.isEmpty(codes.getDeviceCode())) {
			throw new ZTradeTokenException("No device code was requested");
		}
		// Redeems the stored device code; a Salesforce error, such as authorization still pending,
		// surfaces as ZResponseErrorException and nothing is stored.
		storeTokens(token(sandbox, "Could not authorize the device", "grant_type", "device",
				"client_id", credentials().getConsumerKey(), "code", codes.getDeviceCode()), sandbox, preview);
	}

	public void revokeToken(boolean preview) throws Exception {
		SalesforceCredentials c = credentials();
		String refreshToken = preview ? c.getDecryptedPreviewRefreshToken() : c.getDecryptedAuthRefreshToken();
		// No request is sent when the chosen set has no refresh token, which storeTokens leaves as
		// "" when a grant returned none.
		if (!StringUtils.isEmpty(refreshToken)) {
			// Odd-length form: the first element is the path, so this posts token=<refresh token>
			// to the revoke endpoint instead of the token endpoint, on the login host chosen by
			// the stored sandbox flag.
			token(c.isSandbox(), "Could not revoke the token", "/services/oauth2/revoke", "token", refreshToken);
		}
	}

	public String getPreviewAccessToken() throws ZGeneralSecurityException {
		// An empty stored token reads as null, so callers need only a null check.
		return StringUtils.defaultIfEmpty(credentials().getDecryptedPreviewAccessToken(), null);
	}

	public JSONObject getUserIdentity() throws ZGeneralSecurityException {
		return getUserIdentity(false);
	}

	/**
	 * Null when no identity is stored or Salesforce refuses it (after one token refresh).
	 */
	public JSONObject getUserIdentity(boolean preview) throws ZGeneralSecurityException {
		SalesforceCredentials c = credentials();
		String url = preview ? c.getPreviewIdentityUrl() : c.getIdentityUrl();
		// No identity URL means that set was never connected; the method returns null without
		// sending anything.
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		String accessToken = preview ? c.getDecryptedPreviewAccessToken() : c.getDecryptedAuthAccessToken();
		// Two passes at most: the first uses the stored token and the second a freshly refreshed
		// one after a 401.
		for (int attempt = 0; attempt < 2; attempt++) {
			HttpGet get = new HttpGet(url);
			get.setHeader("Authorization", "Bearer " + accessToken);
			try {
				return new ZRequest(get, this).errorMessage("Could not get the user identity").execute();
			} catch (ZResponseErrorException e) {
				logger.warn("Identity request failed: " + e.getMessage());
				// Any status other than 401, or a failure on the second pass, gives up with null;
				// only an expired-token answer is worth a refresh.
				if (e.getStatusCode() != 401 || attempt > 0) {
					return null;
				}
				try {
					// refresh also saves the new token in settings, so later calls reuse it.
					accessToken = refresh(preview);
				} catch (Exception ex) {
					logger.warn("Token refresh failed: " + ex.getMessage());
					return null;
				}
			}
		}
		// Not reached: each pass either returns or refreshes and goes on, and the second pass
		// always returns; the statement is needed for compilation.
		return null;
	}

	// ---- requisites and org set-up

	public JSONObject getIntegrationUserData() throws ZResponseErrorException, ZGeneralSecurityException {
		String identityUrl = credentials().getIdentityUrl();
		// The user id is the last segment of the identity URL, e.g. one ending /id/A/B gives B.
		// Throws NullPointerException when no identity URL is stored.
		return query("SELECT Id, ProfileId, UserPermissionsKnowledgeUser FROM User WHERE Id = '"
				+ identityUrl.substring(identityUrl.lastIndexOf('/') + 1) + "'");
	}

	public JSONObject getKnowledgeSettings() throws ZResponseErrorException, ZGeneralSecurityException {
		// Goes through the tooling endpoint, which serves KnowledgeSettings; the SOQL is
		// URL-encoded into q.
		return call("GET", API + "/tooling/query?q=" + encode("SELECT Metadata FROM KnowledgeSettings"), null, "Could not read the Knowledge settings");
	}

	public JSONObject getSFProfileData(String profileId) throws ZResponseErrorException, ZGeneralSecurityException {
		// Takes the first record without checking, so a profile id matching nothing throws from
		// getJSONObject(0).
		return call("GET", API + "/tooling/query?q=" + encode("SELECT Id, Metadata FROM Profile WHERE Id = '" + profileId + "'"), null,
				"Could not read the user profile").getJSONArray("records").getJSONObject(0);
	}

	public JSONObject isSfdcLicensed() throws ZResponseErrorException, ZGeneralSecurityException {
		// Path with no /services/data prefix: an Apex REST resource on the instance, resolved by
		// prepare like any relative URL.
		return call("GET", LICENSE, null, "Could not read the license status");
	}

	public JSONObject getLanguageSettings() throws ZResponseErrorException, ZGeneralSecurityException {
		return call("GET", API + "/knowledgeManagement/settings", null, "Could not read the Knowledge language settings");
	}

	public List<SalesforceArticleTypeBean> getArticleTypes() throws ZResponseErrorException, ZGeneralSecurityException {
		List<SalesforceArticleTypeBean> types = new ArrayList<>();
		for (JSONObject sobject : call("GET", API + "/sobjects", null, "Could not list the objects").getJSONArray("sobjects").objects()) {
			// Article version objects are recognised by the __kav suffix; each becomes a bean
			// holding just that name.
			if (sobject.getString("name").endsWith("__kav")) {
				types.add(new SalesforceArticleTypeBean(sobject.getString("name")));
			}
		}
		return types;
	}

	public JSONObject getArticleTypeDescribe(String articleTypeName) throws ZResponseErrorException, ZGeneralSecurityException {
		return call("GET", API + "/sobjects/" + articleTypeName + "/describe", null, "Could not describe " + articleTypeName);
	}

	public JSONObject getGroupsAndCategories() throws ZResponseErrorException, ZGeneralSecurityException {
		// topCategoriesOnly=false asks for the whole category tree of each group, not just its top
		// level.
		return call("GET", API + "/support/dataCategoryGroups?sObjectName=KnowledgeArticleVersion&topCategoriesOnly=false", null, "Could not read the data categories");
	}

	public JSONObject getRecordTypes() throws ZResponseErrorException, ZGeneralSecurityException {
		// Limited to the configured article type, so only record types usable by its articles are
		// listed.
		return query("SELECT Id, Name, SobjectType FROM RecordType WHERE SobjectType = '" + type() + "'");
	}

	// ---- articles

	/**
	 * Creates the draft article and reads it back in one composite request: referenceIds
	 * CreateArticle (the version id) and ArticleMetadata (its KnowledgeArticleId).
	 */
	public JSONObject publishArticle(String title, String urlName, String body, String pageId, SalesforcePublishBean bean) throws ZResponseErrorException, ZGeneralSecurityException {
		SalesforceGeneralSettingsBean settings = zdSettings.getGeneralSettings();
		// map keeps insertion order; the body goes under whichever field the general settings name
		// as article body, so those settings must hold one before publishing.
		Map<String, Object> fields = map("Title", title, "UrlName", urlName, settings.getArticleBody().getName(), body);
		// The related page id is written only when a field is configured for it; otherwise the
		// page id is dropped.
		if (settings.getRelatedPageId() != null && !StringUtils.isEmpty(settings.getRelatedPageId().getName())) {
			fields.put(settings.getRelatedPageId().getName(), pageId);
		}
		if (settings.getLanguages() != null && settings.getLanguages().getDefaultLanguage() != null) {
			fields.put("Language", settings.getLanguages().getDefaultLanguage());
		}
		if (!StringUtils.isEmpty(bean.getRecordType())) {
			fields.put("RecordTypeId", bean.getRecordType());
		}
		// A null channel list sends no visibility field at all; a non-null one sets all three
		// explicitly, e.g. ["IsVisibleInPkb"] gives true, false, false.
		if (bean.getChannels() != null) {
			for (String channel : CHANNELS) {
				fields.put(channel, bean.getChannels().contains(channel));
			}
		}
		List<Object> requests = new ArrayList<>();
		// CreateArticle must come first: the later sub-requests refer to the new version id
		// through @{CreateArticle.id}.
		requests.add(map("method", "POST", "url", API + "/sobjects/" + type(), "referenceId", "CreateArticle", "body", fields));
		// Only the SOQL prefix is encoded; the reference is appended raw so the composite resolver
		// can substitute it, giving WHERE Id = '<new version id>'.
		requests.add(map("method", "GET", "referenceId", "ArticleMetadata", "url", API + "/query?q="
				+ encode("SELECT KnowledgeArticleId, ArticleNumber FROM " + type() + " WHERE Id = ") + "'@{CreateArticle.id}'"));
		if (bean.getCategories() != null) {
			// Each selection gets its own reference id, Category0, Category1 and so on, since
			// reference ids within one composite request must be unique.
			int i = 0;
			for (SalesforceDataCategoryBean category : bean.getCategories()) {
				requests.add(map("method", "POST", "url", API + "/sobjects/" + selectionType(), "referenceId", "Category" + i++,
						"body", map("ParentId", "@{CreateArticle.id}", "DataCategoryGroupName", category.getCategoryGroup(), "DataCategoryName", category.getCategory())));
			}
		}
		// composite sends allOrNone true, so a rejected category selection rolls back the new
		// article as well.
		return composite(requests, "Could not create the article");
	}

	/**
	 * Writes title, body (and the related page id when given) on the draft, creating the draft
	 * from the online version when there is none, then reads the draft back.
	 */
	public JSONObject updateArticle(String title, String html, String pageId, SalesforcePublishBean bean) throws Exception {
		SalesforceGeneralSettingsBean settings = zdSettings.getGeneralSettings();
		String bodyField = settings.getArticleBody().getName();
		// Reuses the current draft or creates one from the online version, so the PATCH below
		// always targets a draft.
		String draftId = getKnowledgeArticleDraftId(bean.getKnowledgeArticleId());
		Map<String, Object> fields = map("Title", title, bodyField, html);
		// Unlike publishArticle, a null page id leaves the related field as it is.
		if (pageId != null && settings.getRelatedPageId() != null && !StringUtils.isEmpty(settings.getRelatedPageId().getName())) {
			fields.put(settings.getRelatedPageId().getName(), pageId);
		}
		call("PATCH", API + "/sobjects/" + type() + "/" + draftId, fields, "Could not update Article");
		// Reads the draft back after the PATCH, so the returned record and its body reflect what
		// Salesforce stored.
		JSONObject article = query("SELECT Id, ArticleNumber, CreatedDate, CreatedById, LastModifiedDate, LastModifiedById, OwnerId, "
				+ bodyField + " FROM " + type() + " WHERE Id = '" + draftId + "'").getJSONArray("records").getJSONObject(0);
		JSONObject result = new JSONObject();
		// MD5 of the body as stored after the update, or of the empty string when the field is
		// absent from the record.
		result.put("contentMd5", ZStringUtils.getHashMD5(article.optString(bodyField, "")));
		result.put("updatedArticle", article);
		result.put("knowledgeArticleDraftId", draftId);
		return result;
	}

	public void publishArticleAsOnline(String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
		String draftId = getArticleMetadata(knowledgeArticleId).getString(DRAFT);
		// Without a draft there is nothing to publish, and the call returns without error.
		if (!draftId.isEmpty()) {
			call("PATCH", MASTER_VERSIONS + "/" + draftId, map("publishStatus", "Online"), "Could not publish the article as online");
		}
	}

	public String getKnowledgeArticleDraftId(String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
		String draftId = getArticleMetadata(knowledgeArticleId).getString(DRAFT);
		if (draftId.isEmpty()) {
			// POSTing the article id to masterVersions creates a draft from the current version
			// and returns its id.
			draftId = call("POST", MASTER_VERSIONS, map("articleId", knowledgeArticleId), "Could not create a draft").getString("id");
		}
		return draftId;
	}

	/**
	 * Article details; an absent master version reads as "".
	 */
	public JSONObject getArticleMetadata(String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
		JSONObject article = call("GET", API + "/knowledgeManagement/articles/" + knowledgeArticleId, null, "Could not read the article");
		for (String key : new String[] {DRAFT, ONLINE}) {
			// isNull is true for a missing key as well as a JSON null, so both end up as "".
			if (article.isNull(key)) {
				article.put(key, "");
			}
		}
		return article;
	}

	public JSONObject retieveKnowledgeArticle(String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
		// Same result as getArticleMetadata.
		return getArticleMetadata(knowledgeArticleId);
	}

	/**
	 * Archives the online version, deletes the draft, then deletes the archived article. Null on
	 * success.
	 */
	public JSONObject deleteKnowledgeArticle(String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
		JSONObject article = getArticleMetadata(knowledgeArticleId);
		String draftId = article.getString(DRAFT), onlineId = article.getString(ONLINE);
		JSONObject response = null;
		// The online version is archived first, before any delete is sent.
		if (!onlineId.isEmpty()) {
			call("PATCH", MASTER_VERSIONS + "/" + onlineId, map("publishStatus", "Archived"), "Could not archive the article");
		}
		if (!draftId.isEmpty()) {
			response = call("DELETE", MASTER_VERSIONS + "/" + draftId, null, "Could not delete the draft");
		}
		// Cases: online only, archive then delete the article; draft only, delete the draft and
		// stop; both, archive, delete the draft, then delete the article; neither, delete the
		// article. The response returned is the last one sent.
		if (!onlineId.isEmpty() || draftId.isEmpty()) {
			response = call("DELETE", API + "/sobjects/KnowledgeArticle/" + knowledgeArticleId, null, "Could not delete the article");
		}
		return response;
	}

	public JSONObject queryKnowledgeArticleVersion(String kavId) throws ZResponseErrorException, ZGeneralSecurityException {
		// Returns the raw query result; an empty records array means the version id is unknown.
		return query("SELECT Id FROM " + type() + " WHERE Id = '" + kavId + "'");
	}

	public JSONObject queryKnowledgeArticleVersionWithBody(String kavId) throws ZResponseErrorException, ZGeneralSecurityException {
		String bodyField = zdSettings.getGeneralSettings().getArticleBody().getName();
		JSONObject result = query("SELECT Id, " + bodyField + " FROM " + type() + " WHERE Id = '" + kavId + "'");
		// Records which field holds the body, since it depends on settings and callers need it to
		// read the record.
		result.put("fieldBody", bodyField);
		return result;
	}

	public JSONObject getArticleBody(String kavId) throws ZResponseErrorException, ZGeneralSecurityException {
		// First matching record, or an empty object when the id matches nothing.
		return first(query("SELECT Id, " + zdSettings.getGeneralSettings().getArticleBody().getName() + " FROM " + type() + " WHERE Id = '" + kavId + "'"));
	}

	// ---- metadata and feedback

	public JSONObject getMetadata(String draftVersionId) throws ZResponseErrorException, ZGeneralSecurityException {
		// Three parts under fixed keys: article (title, record type, channel flags and body of
		// this version), record-types (all of the article type) and categories (its data category
		// selections).
		JSONObject metadata = new JSONObject();
		metadata.put("article", first(query("SELECT Id, Title, RecordTypeId, IsVisibleInApp, IsVisibleInPkb, IsVisibleInCsp, IsVisibleInPrm, "
				+ zdSettings.getGeneralSettings().getArticleBody().getName() + " FROM " + type() + " WHERE Id = '" + draftVersionId + "'")));
		metadata.put("record-types", getRecordTypes());
		metadata.put("categories", query("SELECT Id, DataCategoryGroupName, DataCategoryName FROM " + selectionType() + " WHERE ParentId = '" + draftVersionId + "'"));
		return metadata;
	}

	/**
	 * Patches channels and record type, replaces the data category selections, and reports the
	 * delta against the values read before.
	 */
	public JSONObject setArticleMetadata(String draftVersionId, SalesforceMetadata request) throws ZResponseErrorException, ZGeneralSecurityException {
		// Read before any write, so the delta compares against the state as it was before this
		// call.
		JSONObject original = getMetadata(draftVersionId);
		Map<String, Object> fields = new HashMap<>();
		// All three channels are always sent; a null channel list turns every one off.
		for (String channel : CHANNELS) {
			fields.put(channel, request.getChannels() != null && request.getChannels().contains(channel));
		}
		// A null record type leaves RecordTypeId unchanged.
		if (request.getRecordType() != null) {
			fields.put("RecordTypeId", request.getRecordType().getId());
		}
		call("PATCH", API + "/sobjects/" + type() + "/" + draftVersionId, fields, "Could not update the article metadata");
		// Categories are replaced, not merged: every existing selection is deleted and then the
		// requested ones are created.
		List<String> oldIds = new ArrayList<>();
		for (JSONObject selection : original.getJSONObject("categories").getJSONArray("records").objects()) {
			oldIds.add(selection.getString("Id"));
		}
		// Skipped when empty, so no delete goes out with an empty ids parameter.
		if (!oldIds.isEmpty()) {
			deleteRecords(oldIds);
		}
		List<Object> records = new ArrayList<>();
		if (request.getCategories() != null) {
			for (SalesforceDataCategoryBean category : request.getCategories()) {
				records.add(map("attributes", map("type", selectionType()), "ParentId", draftVersionId,
						"DataCategoryGroupName", category.getCategoryGroup(), "DataCategoryName", category.getCategory()));
			}
		}
		JSONObject writeResponse = new JSONObject();
		// add-response is an empty array when no categories were requested, so the delta code
		// always finds the key.
		writeResponse.put("add-response", records.isEmpty() ? new JSONArray() : createRecords(records));
		JSONObject result = new JSONObject();
		// Fixed true: a failed PATCH throws before this point is reached.
		result.put("patchResult", true);
		result.put("updateCategoriesResult", writeResponse);
		result.put("delta", new UpdateArticleMetadataUtils().createUpdateMetadataDelta(original.getJSONObject("article"),
				original.getJSONObject("record-types"), request, original.getJSONObject("categories"), writeResponse));
		return result;
	}

	public JSONObject getSalesforceFeedback(String knowledgeArticleId, String currentKavId) throws ZResponseErrorException, ZGeneralSecurityException {
		// Builds on getMetadata of the current version and adds view and vote statistics of the
		// whole article, counted across all channels.
		JSONObject feedback = getMetadata(currentKavId);
		feedback.put("views", query("SELECT ViewCount FROM KnowledgeArticleViewStat WHERE ParentId = '" + knowledgeArticleId + "' AND Channel = 'AllChannels'"));
		feedback.put("votes", query("SELECT NormalizedScore FROM KnowledgeArticleVoteStat WHERE ParentId = '" + knowledgeArticleId + "' AND Channel = 'AllChannels'"));
		return feedback;
	}

	// ---- promoted search terms

	public void createPromotedSearchTerms(String knowledgeArticleId, List<String> labels) throws ZResponseErrorException, ZGeneralSecurityException {
		List<Object> records = new ArrayList<>();
		for (String label : labels) {
			// One SearchPromotionRule per label; createRecords sends allOrNone false, so the other
			// terms are still created when one is rejected.
			records.add(map("attributes", map("type", "SearchPromotionRule"), "Query", label, "PromotedEntityId", knowledgeArticleId));
		}
		createRecords(records);
	}

	public JSONObject getPromotedSearchTerms(String knowledgeArticleId) throws ZResponseErrorException, ZGeneralSecurityException {
		return query("SELECT Id, Query FROM SearchPromotionRule WHERE PromotedEntityId = '" + knowledgeArticleId + "'");
	}

	public void updatePromotedSearchTerms(String knowledgeArticleId, List<String> deleteIds, List<String> createTerms) throws ZResponseErrorException, ZGeneralSecurityException {
		// Deletions run before creations; either list may be empty, and an empty one sends
		// nothing. Both must be non-null.
		if (!deleteIds.isEmpty()) {
			deleteRecords(deleteIds);
		}
		if (!createTerms.isEmpty()) {
			createPromotedSearchTerms(knowledgeArticleId, createTerms);
		}
	}

	// ---- files

	/**
	 * Inserts a ContentVersion: a new file published to the article, or a new version of the
	 * given ContentDocument. Reference NewContentDocument holds the ContentDocumentId.
	 */
	public JSONObject uploadFileToSalesforceFile(Attachment attachment, String knowledgeArticleId, String contentDocumentId) throws Exception {
		byte[] data;
		// The whole attachment is read into memory and then Base64-encoded, which adds about a
		// third: a 3 MB file becomes a 4 MB string in the request.
		try (InputStream in = ((DefaultAttachmentManager) ContainerManager.getComponent("defaultAttachmentManager")).getAttachmentData(attachment)) {
			data = in.readAllBytes();
		}
		Map<String, Object> version = map("Title", attachment.getFileName(), "PathOnClient", attachment.getFileName(),
				"VersionData", Base64.getEncoder().encodeToString(data));
		// With no ContentDocument id the file is new and first published to the article; with one,
		// the upload becomes a new version of that document.
		version.put(contentDocumentId == null ? "FirstPublishLocationId" : "ContentDocumentId", contentDocumentId == null ? knowledgeArticleId : contentDocumentId);
		List<Object> requests = new ArrayList<>();
		requests.add(map("method", "POST", "url", API + "/sobjects/ContentVersion", "referenceId", "NewContentVersion", "body", version));
		// Same reference pattern as publishArticle: the raw @{NewContentVersion.id} lets the query
		// find the document of the version just inserted.
		requests.add(map("method", "GET", "referenceId", "NewContentDocument", "url", API + "/query?q="
				+ encode("SELECT ContentDocumentId FROM ContentVersion WHERE Id = ") + "'@{NewContentVersion.id}'"));
		return composite(requests, "Could not upload the file " + attachment.getFileName());
	}

	public void deleteArticleAttachments(Set<String> contentDocumentIds) throws ZResponseErrorException, ZGeneralSecurityException {
		// Passes ContentDocument ids straight to the batch delete; all ids go out in one request.
		deleteRecords(contentDocumentIds);
	}

	// ---- ZRequestService

	@Override
	public HttpResponse get(HttpGet request, String url) throws Exception {
		// Each entry point takes an absolute URL or one relative to the instance and goes through
		// sendRequest, so it gets the bearer token and the single 401 retry.
		return sendRequest(prepare(request, url, null));
	}

	@Override
	public HttpResponse post(HttpPost request, String url, Object body) throws Exception {
		return sendRequest(prepare(request, url, body));
	}

	@Override
	public HttpResponse put(HttpPut request, String url, Object body) throws Exception {
		return sendRequest(prepare(request, url, body));
	}

	@Override
	public HttpResponse delete(HttpDelete request, String url) throws Exception {
		return sendRequest(prepare(request, url, null));
	}

	@Override
	public void signRequest(HttpRequest request) {
		// Uses the main token only; preview-token requests must set their own Authorization
		// header.
		try {
			request.setHeader("Authorization", "Bearer " + credentials().getDecryptedAuthAccessToken());
		} catch (ZGeneralSecurityException e) {
			// On failure the error is logged and the request goes out without an Authorization
			// header.
			logger.error("Could not read the access token", e);
		}
	}

	/**
	 * Signs with the main user's token unless the request carries its own Authorization or goes
	 * to the OAuth endpoints; on 401 refreshes the token and sends once more.
	 */
	public HttpResponse sendRequest(HttpRequestBase request) throws Exception {
		// Requests that already carry Authorization, and calls to the OAuth endpoints, are sent as
		// they are and never retried.
		boolean sign = !request.containsHeader("Authorization") && !request.getURI().getPath().startsWith("/services/oauth2");
		if (sign) {
			signRequest(request);
		}
		HttpResponse response = httpClient.execute(request);
		// Only one retry: a second 401 is returned to the caller as it is.
		if (sign && response.getStatusLine().getStatusCode() == 401) {
			// Consumes the first body so its connection is released before the same request is
			// sent again.
			EntityUtils.consumeQuietly(response.getEntity());
			// Always refreshes the main token, since only main-token requests are signed here.
			refresh(false);
			// setHeader replaces the stale Authorization header rather than adding a second one.
			signRequest(request);
			response = httpClient.execute(request);
		}
		return response;
	}

	// ---- helpers

	private SalesforceCredentials credentials() throws ZGeneralSecurityException {
		// Read afresh on every call, so a token saved by refresh is seen at once by the next
		// request.
		return (SalesforceCredentials) zdSettings.getCredentials();
	}

	private String type() {
		return zdSettings.getGeneralSettings().getArticleType().getName();
	}

	private String selectionType() {
		// Derives the selection object from the article type name, e.g. Knowledge__kav gives
		// Knowledge__DataCategorySelection.
		return type().replace("__kav", "__DataCategorySelection");
	}

	/**
	 * The custom domain when one is stored, otherwise Salesforce's production or sandbox login.
	 */
	private String loginUrl(boolean sandbox) throws ZGeneralSecurityException {
		String domain = credentials().getCustomDomain();
		// Without a custom domain the sandbox flag picks the standard login host.
		if (StringUtils.isEmpty(domain)) {
			return sandbox ? "https://test.salesforce.com" : "https://login.salesforce.com";
		}
		return domain.startsWith("http") ? domain : "https://" + domain;
	}

	/**
	 * Form POST to the token endpoint, or to the path given as the first name.
	 */
	private JSONObject token(boolean sandbox, String errorMessage, String... form) throws ZResponseErrorException, ZGeneralSecurityException {
		// Names and values alternate; an odd count makes form[0] a path. E.g. (revoke path,
		// "token", t) has length 3: the loop starts at 1 and the body is token=t.
		String path = form.length % 2 == 1 ? form[0] : TOKEN;
		StringBuilder body = new StringBuilder();
		for (int i = form.length % 2; i < form.length; i += 2) {
			// Values are URL-encoded and nulls become empty; names are sent as given.
			body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=').append(encode(StringUtils.defaultString(form[i + 1])));
		}
		HttpPost post = new HttpPost(loginUrl(sandbox) + path);
		post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_FORM_URLENCODED));
		return new ZRequest(post, this).errorMessage(errorMessage).execute();
	}

	private String refresh(boolean preview) throws ZResponseErrorException, ZGeneralSecurityException, GeneralSecurityException {
		SalesforceCredentials c = credentials();
		// Uses the refresh token of the chosen set; only the access token is replaced and the
		// stored refresh token is kept.
		JSONObject response = token(c.isSandbox(), "Could not refresh the access token", "grant_type", "refresh_token",
				"refresh_token", preview ? c.getDecryptedPreviewRefreshToken() : c.getDecryptedAuthRefreshToken(),
				"client_id", c.getConsumerKey(), "client_secret", c.getDecryptedConsumerSecret());
		if (preview) {
			c.setDecryptedPreviewAccessToken(response.getString("access_token"));
		} else {
			c.setDecryptedAuthAccessToken(response.getString("access_token"));
		}
		// Persisted so every later credentials() call sees the new token.
		zdSettings.setCredentials(c);
		return response.getString("access_token");
	}

	private void storeTokens(JSONObject tokens, boolean sandbox, boolean preview) throws ZGeneralSecurityException, GeneralSecurityException {
		SalesforceCredentials c = credentials();
		if (preview) {
			c.setDecryptedPreviewAccessToken(tokens.getString("access_token"));
			// optString stores "" when the grant returns no refresh token, which makes revokeToken
			// skip the call.
			c.setDecryptedPreviewRefreshToken(tokens.optString("refresh_token", ""));
			c.setPreviewIdentityUrl(tokens.getString("id"));
		} else {
			c.setDecryptedAuthAccessToken(tokens.getString("access_token"));
			c.setDecryptedAuthRefreshToken(tokens.optString("refresh_token", ""));
			// Only the main set records the instance URL and the sandbox flag: all data requests
			// go to that instance, and refresh logs in with that flag for both sets.
			c.setInstanceUrl(tokens.getString("instance_url"));
			c.setIdentityUrl(tokens.getString("id"));
			c.setSandbox(sandbox);
		}
		zdSettings.setCredentials(c);
	}

	private HttpRequestBase prepare(HttpRequestBase request, String url, Object body) throws Exception {
		// Absolute URLs pass through; a relative one gets the stored instance URL in front, e.g.
		// /services/data/v59.0/sobjects becomes <instance>/services/data/v59.0/sobjects.
		request.setURI(new URI(url.startsWith("http") ? url : credentials().getInstanceUrl() + url));
		// The body is serialized to JSON with Jackson; the cast needs a POST, PUT or PATCH, so a
		// body on a GET or DELETE throws ClassCastException.
		if (body != null) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(new ObjectMapper().writeValueAsString(body), ContentType.APPLICATION_JSON));
		}
		return request;
	}

	private ZRequest request(String method, String url, Object body, String errorMessage) throws ZResponseErrorException {
		// Any method other than GET, POST or PATCH becomes a DELETE.
		HttpRequestBase request = "GET".equals(method) ? new HttpGet() : "POST".equals(method) ? new HttpPost()
				: "PATCH".equals(method) ? new HttpPatch() : new HttpDelete();
		try {
			prepare(request, url, body);
		} catch (Exception e) {
			// A bad URI or a serialization failure is reported under the caller's error message.
			throw new ZResponseErrorException(errorMessage, e);
		}
		return new ZRequest(request, this).errorMessage(errorMessage);
	}

	private JSONObject call(String method, String url, Object body, String errorMessage) throws ZResponseErrorException {
		return request(method, url, body, errorMessage).execute();
	}

	private JSONObject query(String soql) throws ZResponseErrorException {
		// Every SOQL string goes through here, URL-encoded into q, with one shared error message.
		return call("GET", API + "/query?q=" + encode(soql), null, "Salesforce query failed");
	}

	private JSONObject first(JSONObject queryResult) {
		JSONArray records = queryResult.getJSONArray("records");
		// An empty result gives an empty object rather than an exception.
		return records.length() > 0 ? records.getJSONObject(0) : new JSONObject();
	}

	/**
	 * Sends a composite request and adds each sub-response body under its referenceId.
	 */
	private JSONObject composite(List<Object> requests, String errorMessage) throws ZResponseErrorException {
		// allOrNone true makes Salesforce roll back all sub-requests when any one fails.
		JSONObject response = request("POST", API + "/composite", map("allOrNone", true, "compositeRequest", requests), errorMessage).executeForComposite();
		for (JSONObject item : response.getJSONArray("compositeResponse").objects()) {
			// Copies each body to the top level, so callers read e.g. CreateArticle directly
			// instead of searching compositeResponse.
			response.put(item.getString("referenceId"), item.get("body"));
		}
		return response;
	}

	private JSONArray createRecords(List<Object> records) throws ZResponseErrorException {
		// allOrNone false: each record succeeds or fails alone, and the array holds one result per
		// record in input order.
		return request("POST", API + "/composite/sobjects", map("allOrNone", false, "records", records), "Could not create records").executeForArray();
	}

	private void deleteRecords(Collection<String> ids) throws ZResponseErrorException {
		// Ids are joined by commas into a single parameter without encoding.
		request("DELETE", API + "/composite/sobjects?ids=" + String.join(",", ids), null, "Could not delete records").executeForArray();
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		// Pairs of name and value in order; a non-String key throws ClassCastException and an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static String encode(String value) {
		// UTF-8 form encoding: a space becomes + and a quote %27, e.g. "Id = 'x'" gives
		// "Id+%3D+%27x%27".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
