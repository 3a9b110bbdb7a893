/*
 * Pushes an already published Confluence page to its Salesforce knowledge article, then records
 * the outcome in page properties and history. upgradeToTarget sends the content. It rewrites the
 * body, attaches the stored attachment mappings to the publish bean, updates the article, syncs
 * labels as promoted search terms and can publish the article online. upgradeProperties then
 * persists the md5, fields, version id and attachments that upgradeToTarget left on the same bean.
 * The inherited error, status, warning and warningStatus fields carry the outcome between calls,
 * and buildSummary copies them over what stored history says. targetParticularEditMeta turns the
 * stored publications into edit metadata.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.publish.ZUpgradeService;
import com.quatatia.confluence.kb.publish.ZValidationService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceEditMeta;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceAttachmentBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceAttachmentsPropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceKavFields;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.storage.beans.HistoryTranslationBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.utils.ArticleStyleHandlerUtil;
import com.quatatia.confluence.kb.utils.LabelUtils;
import com.quatatia.confluence.kb.versions.SalesforceVersionsUtils;
import com.quatatia.confluence.kb.versions.VersionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Salesforce variant of ZUpgradeService; the base class supplies the logger, the status and error
 * fields and the shared services used below.
 */
@ConfluenceComponent
public class SalesforceUpgradeService extends ZUpgradeService {

	/**
	 * The same object the base class holds as zRequestService, cast so Salesforce-only calls such
	 * as updateArticle and the promoted search term methods can be reached.
	 */
	private final SalesforceRequestService salesforceRequestService;
	/**
	 * Cast from the VersionUtils argument, which is not passed to the base constructor; it
	 * supplies the knowledge object names and the version URLs.
	 */
	private final SalesforceVersionsUtils salesforceVersionsUtils;
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	private ZValidationService validationService;

	/**
	 * Both zRequestService and versionUtils must be the Salesforce implementations, or the casts
	 * below throw ClassCastException during construction.
	 */
	public SalesforceUpgradeService(ZRequestService zRequestService, PageManager pageManager,
			MacroBodyConversionService macroBodyConversionService, ZSettingsService zSettingsService,
			ZAttachmentsService zAttachmentsService, ZLinkService zLinkService,
			BulkPublicationStatusEntityService bulkPublicationStatusEntityService, UserAccessor userAccessor,
			VersionUtils versionUtils, FormatSettingsManager formatSettingsManager, LocaleManager localeManager,
			TimeZoneManager timeZoneManager, ZValidationService validationService, ZPropertyStorageAccessor zPropertyStorageAccessor) {

		super(zRequestService, pageManager, macroBodyConversionService, zSettingsService, zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, userAccessor, formatSettingsManager, localeManager, timeZoneManager);

		this.salesforceRequestService = (SalesforceRequestService) zRequestService;
		this.salesforceVersionsUtils = (SalesforceVersionsUtils) versionUtils;

		this.validationService = validationService;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
	}

	@Override
	public void upgradeToTarget(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml) throws Exception {
		// Article, space and attachment properties are all looked up under this latest-version id
		// string.
		long pageVersionId = page.getLatestVersionId();
		SalesforcePublishBean salesforcePublishBean = (SalesforcePublishBean) zPagePublishRequest;

		bodyHtml = ArticleStyleHandlerUtil.handle(bodyHtml);

		SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(page.getSpaceKey());

		SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(Long.toString(pageVersionId));

		// Both values are set on the bean before any request, because the later Salesforce calls
		// read the knowledge article id from this bean.
		salesforcePublishBean.setArticleType(salesforceVersionsUtils.getKnowledgeObjectApiName());

		salesforcePublishBean.setKnowledgeArticleId(salesforceArticlePropertyBean.getKnowledgeArticleId());

		// status is overwritten at each stage and replaced by the exception message on failure, so
		// after a run it shows the last stage reached.
		this.status = "Upgrading attachment(s) to Salesforce...";

		// Set on the request before zAttachmentsService.updateAttachments receives it further
		// down.
		zPagePublishRequest.setDeleteMissingAttachments(true);
		// A bulk validation failure is recorded on the first translation, if any, and the publish
		// bean, and the upgrade stops before anything is sent.
		if (salesforcePublishBean.isFromBulk()) {
			try {
				validationService.validateForBulk(zPagePublishRequest, page);
			} catch (Exception ex) {
				// Falls back to null when there are no translations; the handler then marks only
				// the publish bean.
				SalesforceTranslationBean firstTranslation = salesforcePublishBean.getTranslations() != null && !salesforcePublishBean.getTranslations().isEmpty() ? (SalesforceTranslationBean) salesforcePublishBean.getTranslations().get(0) : null;
				handleUpgradeToTargetException(ex, firstTranslation, salesforcePublishBean);
				return;
			}
		}

		// Rebuilds the previously stored Confluence-to-Salesforce attachment pairs so the
		// attachment service can compare them with the page's current files. This loop is outside
		// the try below, so a failure here, such as a non-numeric stored Confluence id in
		// parseLong, leaves the method rather than being recorded on the beans.
		SalesforceAttachmentsPropertyBean salesforceAttachmentsPropertyBean = (SalesforceAttachmentsPropertyBean) zPropertyStorageAccessor.getAttachments(Long.toString(page.getLatestVersionId()));
		if (salesforceAttachmentsPropertyBean != null) {
			for (SalesforceAttachmentBean salesforceAttachmentBean : salesforceAttachmentsPropertyBean.getAttachments()) {
				ZPublishedAttachmentBean zPublishedAttachmentBean = new ZPublishedAttachmentBean(salesforceAttachmentBean.getSalesforceAttachmentId(), Long.parseLong(salesforceAttachmentBean.getConfluenceAttachmentId()), null);
				zPublishedAttachmentBean.setLastModificationDate(salesforceAttachmentBean.getLastModificationDate());
				salesforcePublishBean.addAttachments(zPublishedAttachmentBean);
			}
		}

		this.status = "Updating to Salesforce...";

		// Only the first translation is sent; with no translations nothing reaches Salesforce and
		// no error is set.
		if (salesforcePublishBean.getTranslations() != null && !salesforcePublishBean.getTranslations().isEmpty()) {
			SalesforceTranslationBean salesforceTranslationBean = (SalesforceTranslationBean) salesforcePublishBean.getTranslations().get(0);

			try {

				// updateAttachments gets the same bean that replaceLinks reads next, so attachment
				// links are rewritten against the state it leaves; page links are then rewritten
				// for the translation's language before the body is sent.
				zAttachmentsService.updateAttachments(salesforcePublishBean, page, bodyHtml);
				bodyHtml = zAttachmentsService.replaceLinks(bodyHtml, salesforcePublishBean);

				bodyHtml = zLinkService.replaceLinks(page, bodyHtml, salesforceTranslationBean.getLanguage(), salesforceVersionsUtils.getKnowledgeObjectName(), zPagePublishRequest.isFromBulk(), salesforcePublishBean.getPageLinks());

				JSONObject updatedArticle = salesforceRequestService.updateArticle(page.getTitle(), bodyHtml, page.getIdAsString(), salesforcePublishBean);

				// Label sync has its own catch: a failure here only raises the warning, and the
				// article update already done still counts as success.
				if (spaceSettingsPropertyBean.publishLabels()) {
					try {
						JSONObject promotedSearchTerms = salesforceRequestService.getPromotedSearchTerms(salesforcePublishBean.getKnowledgeArticleId());

						List<String> toBeCreated = LabelUtils.getLabelsName(page);
						List<String> toBeDeleted = new ArrayList<>();

						// The helper edits both lists in place, so after the call they hold only
						// the terms still to create and the record ids to delete.
						boolean upgradeNeeded = analyzePageLabelsUpgrade(promotedSearchTerms, toBeDeleted, toBeCreated); 

						if (upgradeNeeded == true) {
							this.status = "Updating labels as Promoted Search Terms...";

							salesforceRequestService.updatePromotedSearchTerms(salesforcePublishBean.getKnowledgeArticleId(), toBeDeleted, toBeCreated);
						}

					} catch (Exception ex) {
						// Logs the page's current labels, computed again, not the lists the helper
						// has already trimmed.
						logger.warn("Unable to update labels=" + LabelUtils.getLabelsName(page) + " as Promoted Search Terms from Page with Id=" + page.getIdAsString() + " to KB Article with Id=" + salesforcePublishBean.getKnowledgeArticleId(), ex);
						this.warning = true;
						this.warningStatus = "Unable to update labels as Promoted Search Terms.";
					}
				}

				// These keys must be in the updateArticle result; the getters throw when one is
				// absent, and the outer catch then records the update as failed.
				salesforceTranslationBean.setContentmd5(updatedArticle.getString("contentMd5"));
				salesforceTranslationBean.setSalesforceFields(updatedArticle.getJSONObject("updatedArticle"));
				salesforceTranslationBean.setKnowledgeArticleVersionId(updatedArticle.getString("knowledgeArticleDraftId"));
				// Errors are cleared before the online publish; if publishArticleAsOnline throws,
				// the outer catch sets both flags back to true.
				salesforceTranslationBean.setError(false);
				salesforcePublishBean.setError(false);

				// isDraft is a Boolean: only an explicit false publishes online, while true or
				// null leaves the article as a draft.
				if (salesforceTranslationBean.isDraft() != null && !salesforceTranslationBean.isDraft()) {
					this.status = "Publishing as online...";

					salesforceRequestService.publishArticleAsOnline(salesforcePublishBean.getKnowledgeArticleId());
				}
			} catch (Exception ex) {
				handleUpgradeToTargetException(ex, salesforceTranslationBean, salesforcePublishBean);
			}
		}
	}

	/**
	 * Logs the exception and copies its message onto the publish bean, onto the translation when
	 * one is given, and into status; buildSummary later reports that status as the error message.
	 */
	private void handleUpgradeToTargetException(Exception ex, SalesforceTranslationBean salesforceTranslationBean, SalesforcePublishBean salesforcePublishBean) {
		logger.error(ex.getMessage(), ex);
		salesforcePublishBean.setError(true);
		salesforcePublishBean.setErrorMessage(ex.getMessage());
		if (salesforceTranslationBean != null) {
			salesforceTranslationBean.setError(true);
			salesforceTranslationBean.setErrorMessage(ex.getMessage());
		}
		this.error = true;
		this.status = ex.getMessage();
	}

	@Override
	public void upgradeProperties(ZPagePublishBean zPagePublishRequest, Page page) throws Exception {
		long pageVersionId = page.getLatestVersionId();

		SalesforcePublishBean salesforcePublishBean = (SalesforcePublishBean) zPagePublishRequest;

		// One timestamp and one transaction id are shared by the publication entry, the
		// publications property and the history record written below, so the three can be matched.
		Date publicationDate = new Date();
		UUID transactionId = UUID.randomUUID();
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();

		SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(Long.toString(pageVersionId));

		SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) zPropertyStorageAccessor.getPublications(Long.toString(pageVersionId));

		// The stored list must really be an ArrayList for this cast; entries are added or replaced
		// in it directly, and the property bean is then saved as a whole.
		ArrayList<SalesforcePublicationBean> publishedInSalesforce = (ArrayList<SalesforcePublicationBean>) salesforcePublicationsPropertyBean.getPublications();

		// Maps each stored language to its list position; if a language occurs twice, the later
		// index wins.
		Map<String, Integer> mapLanguagesIndex = new HashMap<String, Integer>();
		for (int i = 0; i < publishedInSalesforce.size(); i++) {
			SalesforcePublicationBean sfPublicationBean = publishedInSalesforce.get(i);

			mapLanguagesIndex.put(sfPublicationBean.getLanguage(), i);
		}

		List<HistoryTranslationBean> publishedLanguages = new LinkedList<HistoryTranslationBean>();
		boolean isError = false;
		String errorMessage = null;
		if (salesforcePublishBean.getTranslations() != null && !salesforcePublishBean.getTranslations().isEmpty()) {
			SalesforceTranslationBean salesforceTranslationBean = (SalesforceTranslationBean) salesforcePublishBean.getTranslations().get(0);

			// Every attempt is added to the history translations, failed ones included, with the
			// translation's own error message.
			publishedLanguages.add(new HistoryTranslationBean(salesforceTranslationBean.getLanguage(), salesforceTranslationBean.isDraft(), salesforceTranslationBean.isError(), salesforceTranslationBean.getErrorMessage()));

			if (!salesforceTranslationBean.isError()) {
				// This per-language entry records the user name, which targetParticularEditMeta
				// later resolves with getUserByName; the top-level publishedBy below stores the
				// user key instead.
				SalesforcePublicationBean salesforcePublicationBean = new SalesforcePublicationBean.Builder()
						.language(salesforceTranslationBean.getLanguage())
						.lastPublishedVersion(Integer.toString(page.getVersion()))
						.publishedBy(user != null ? user.getName() : "Anonymous")
						.publishedDate(publicationDate).transactionId(transactionId).updatedDate(publicationDate)
						.contentMd5(salesforceTranslationBean.getContentmd5())
						.sfdcFields(new SalesforceKavFields.Builder().fromJson(salesforceTranslationBean.getSalesforceFields()).build())
						.knowledgeArticleVersionId(salesforceTranslationBean.getKnowledgeArticleVersionId())
						.build();

				// The top-level fields of the publications property always mirror the latest
				// successful update.
				salesforcePublicationsPropertyBean.setLanguage(salesforceTranslationBean.getLanguage());
				salesforcePublicationsPropertyBean.setLastPublishedVersion(page.getVersion());
				salesforcePublicationsPropertyBean.setPublishedBy(user != null ? String.valueOf(user.getKey()) : "Anonymous");
				salesforcePublicationsPropertyBean.setTransactionId(transactionId);
				salesforcePublicationsPropertyBean.setUpdatedDate(publicationDate);
				salesforcePublicationsPropertyBean.setContentMd5(salesforceTranslationBean.getContentmd5());
				salesforcePublicationsPropertyBean.setKnowledgeArticleVersionId(salesforceTranslationBean.getKnowledgeArticleVersionId());
				salesforcePublicationsPropertyBean.setKnowledgeArticleId(salesforcePublishBean.getKnowledgeArticleId());
				salesforcePublicationsPropertyBean.setSfdcFields(new SalesforceKavFields.Builder().fromJson(salesforceTranslationBean.getSalesforceFields()).build());

				// insere somente se nao houver
				if (mapLanguagesIndex.containsKey(salesforceTranslationBean.getLanguage()) == false) {

					publishedInSalesforce.add(salesforcePublicationBean);

				} else { // EXISTS
					// For example, with stored languages en and fr and a new fr update, i is 1;
					// the fr entry is replaced, keeping its first published date but taking the
					// new updated date.
					int i = mapLanguagesIndex.get(salesforceTranslationBean.getLanguage());

					SalesforcePublicationBean oldPublicationBean = publishedInSalesforce.get(i);
					// mantem a data de publicacao a partir do bean existente
					salesforcePublicationBean.setPublishedDate(oldPublicationBean.getPublishedDate());

					publishedInSalesforce.set(i, salesforcePublicationBean);
				}
			} else {
				// On failure the publications are left untouched, and the history record gets this
				// generic message while its translation entry keeps the specific one.
				isError = true;
				errorMessage = "Failed to update page to Salesforce";
			}

			// Runs for both outcomes, passing whatever error message the translation holds to the
			// bulk status row.
			if (salesforcePublishBean.isFromBulk()) {
				logger.debug("To Update KA with id " + salesforcePublishBean.getKnowledgeArticleId());

				bulkPublicationStatusEntityService.salesforceUpsert(Long.toString(page.getSpace().getId()),Long.toString(page.getId()),
						salesforcePublishBean.getMasterArticleId(),salesforcePublishBean.getKnowledgeArticleId(),
						salesforceTranslationBean.getLanguage(), salesforceTranslationBean.getErrorMessage(), "PUBLISH");
			}
		}

		// The article property is read and written back without change in this method.
		zPropertyStorageAccessor.setArticle(Long.toString(pageVersionId), salesforceArticlePropertyBean);

		zPropertyStorageAccessor.setPublications(Long.toString(pageVersionId), salesforcePublicationsPropertyBean);

		// Only attachments that received a Salesforce id are kept. If none did, the stored
		// attachment list is not overwritten at all, so for example a page whose files all failed
		// to upload keeps its previous mappings.
		boolean writeAttachments = false;
		SalesforceAttachmentsPropertyBean.Builder salesforceAttachmentsPropertyBeanBuilder = new SalesforceAttachmentsPropertyBean.Builder();
		for (ZPublishedAttachmentBean zPublishedAttachmentBean : zPagePublishRequest.getAttachments()) {
			if (zPublishedAttachmentBean.getExternalAttachmentId() == null)
				continue;
			writeAttachments = true;
			SalesforceAttachmentBean salesforceAttachmentBean = new SalesforceAttachmentBean.Builder().confluenceAttachmentId(Long.toString(zPublishedAttachmentBean.getConfluenceAttachmentId()))
					.salesforceAttachmentId(zPublishedAttachmentBean.getExternalAttachmentId()).lastModificationDate(zPublishedAttachmentBean.getLastModificationDate()).build();

			salesforceAttachmentsPropertyBeanBuilder.addAttachment(salesforceAttachmentBean);
		}

		if (writeAttachments == true) {
			SalesforceAttachmentsPropertyBean salesforceAttachmentsPropertyBean = salesforceAttachmentsPropertyBeanBuilder.build();
			zPropertyStorageAccessor.setAttachments(Long.toString(pageVersionId), salesforceAttachmentsPropertyBean);
		}


		// Recorded with action PUBLISH, the action buildSummary searches for when it reports the
		// latest outcome.
		HistoryRecordBean.Builder historyRecordBeanBuilder = new HistoryRecordBean.Builder()
				.actionDate(publicationDate)
				.transactionId(transactionId)
				.user(user != null ? user.getName() : "Anonymous")
				.version(Integer.toString(page.getVersion()))
				.action("PUBLISH")
				.translations(publishedLanguages);

		if (isError) {
			historyRecordBeanBuilder = historyRecordBeanBuilder.error(true).errorMessage(errorMessage);
		}

		HistoryRecordBean historyRecordBean = historyRecordBeanBuilder.build();

		// History is append-only: a new history property is created holding just this record when
		// none exists yet.
		HistoryPropertyBean historyPropertyBean = (HistoryPropertyBean) zPropertyStorageAccessor.getHistory(Long.toString(pageVersionId));
		if (historyPropertyBean == null) {
			historyPropertyBean = new HistoryPropertyBean.Builder().addHistoryRecord(historyRecordBean).build();
		} else {
			historyPropertyBean.addHistoryRecord(historyRecordBean);
		}
		zPropertyStorageAccessor.setHistory(Long.toString(pageVersionId), historyPropertyBean);
	}

	@Override
	public ZPageMeta buildEditMetaBean() {
		return new SalesforceEditMeta();
	}

	@Override
	public void targetParticularEditMeta(ZPageMeta pageMeta, Page page) throws Exception {
		SalesforceEditMeta editMeta = (SalesforceEditMeta) pageMeta;

		// The default language is set even when the page has no stored publications, since the
		// early return comes after it.
		String defaultLanguage = zSettingsService.getGeneralSettings().getLanguages().getDefaultLanguage();
		editMeta.setDefaultLanguage(defaultLanguage);

		// Unlike the upgrade methods, these lookups are keyed by the page id string.
		SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(page.getIdAsString());
		SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) zPropertyStorageAccessor.getPublications(page.getIdAsString());

		ConfluenceUser authUser = AuthenticatedUserThreadLocal.get();
		// Dates are shown in the signed-in user's time zone, or in the server default when no user
		// is signed in.
		DateFormatter dateFormatter = null;
		if (authUser == null) {
			dateFormatter = new DateFormatter(timeZoneManager.getDefaultTimeZone(), formatSettingsManager, localeManager);
		} else {
			ConfluenceUserPreferences prefs = userAccessor.getConfluenceUserPreferences(authUser);
			dateFormatter = new DateFormatter(prefs.getTimeZone(), formatSettingsManager, localeManager);
		}

		if (salesforcePublicationsPropertyBean == null)
			return;

		for (SalesforcePublicationBean salesforcePublicationBean : salesforcePublicationsPropertyBean.getPublications()) {
			SalesforceTranslationBean salesforceTranslationBean = new SalesforceTranslationBean();
			salesforceTranslationBean.setLastPublishedVersion(salesforcePublicationBean.getLastPublishedVersion());
			salesforceTranslationBean.setLanguage(salesforcePublicationBean.getLanguage());

			String userName = salesforcePublicationBean.getPublishedBy();
			salesforceTranslationBean.setPublishedBy(userName);
			// Falls back to the stored name as the full name when no user matches; the avatar is
			// set only for a matched user.
			ConfluenceUser cuser = userAccessor.getUserByName(userName);
			if (cuser == null) {
				salesforceTranslationBean.setPublishedByFullName(userName);
			} else {
				salesforceTranslationBean.setPublishedByFullName(cuser.getFullName());
				ProfilePictureInfo ppi = userAccessor.getUserProfilePicture(cuser);
				salesforceTranslationBean.setPublishedByAvatar(ppi.getUriReference());
			}

			salesforceTranslationBean.setPublishedDate(salesforcePublicationBean.getPublishedDate());
			salesforceTranslationBean.setUpdatedDate(salesforcePublicationBean.getUpdatedDate());

			salesforceTranslationBean.setFormattedPublishedDate(dateFormatter.formatDateTime(salesforcePublicationBean.getPublishedDate()));
			salesforceTranslationBean.setFormattedUpdatedDate(dateFormatter.formatDateTime(salesforcePublicationBean.getUpdatedDate()));

			// Every listed translation is marked as a draft here, whatever the stored publication
			// says.
			salesforceTranslationBean.setDraft(true);

			// Needs the article property to exist, as its knowledge article id is read for every
			// publication.
			salesforceVersionsUtils.addKnowledgeArticleVersionIdsAndUrlsOnTranslationBean(salesforceTranslationBean, salesforcePublicationBean.getKnowledgeArticleVersionId(), salesforceArticlePropertyBean.getKnowledgeArticleId());

			editMeta.addTranslation(salesforceTranslationBean);
		}
	}

	@Override
	public ZPagePublishBean buildSummary(Page page) throws Exception {
		SalesforcePublishBean salesforcePublishBean = new SalesforcePublishBean();
		salesforcePublishBean.setPageId(page.getIdAsString());

		SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(page.getIdAsString());
		// The default-language publication supplies the version id and URL for every translation
		// added below, whatever its language.
		SalesforcePublicationBean publicationBean = salesforceVersionsUtils.getDefaultLanguagePublicationBeanFromPageId(page.getIdAsString());

		if (salesforceArticlePropertyBean != null) {
			HistoryPropertyBean historyPropertyBean = (HistoryPropertyBean) zPropertyStorageAccessor.getHistory(page.getIdAsString());

			// Keeps the last PUBLISH record in iteration order, so the most recently appended
			// publish decides the summary.
			Collection<HistoryRecordBean> history = historyPropertyBean.getHistory();
			Iterator<HistoryRecordBean> itr = history.iterator();
			HistoryRecordBean lastEntryHistory = null;
			while (itr.hasNext()) {
				HistoryRecordBean historyRecordBean = itr.next();
				if (historyRecordBean.getAction().equals("PUBLISH") || historyRecordBean.getAction().equals("PUBLISH")) {
					lastEntryHistory = historyRecordBean;
				}
			}

			if (lastEntryHistory != null) {
				salesforcePublishBean.setError(lastEntryHistory.isError());
				salesforcePublishBean.setErrorMessage(lastEntryHistory.getErrorMessage());

				for (HistoryTranslationBean historyTranslationBean : lastEntryHistory.getTranslations()) {
					SalesforceTranslationBean salesforceTranslationBean = new SalesforceTranslationBean();
					salesforceTranslationBean.setLanguage(historyTranslationBean.getLocale());
					salesforceTranslationBean.setError(historyTranslationBean.isError());
					salesforceTranslationBean.setErrorMessage(historyTranslationBean.getErrorMessage());

					salesforceTranslationBean.setKnowledgeArticleVersionId(publicationBean.getKnowledgeArticleVersionId());
					salesforceTranslationBean.setKnowledgeArticleVersionUrl(salesforceVersionsUtils.getKnowledgeArticleVersionUrl(publicationBean.getKnowledgeArticleVersionId()));

					salesforcePublishBean.addTranslation(salesforceTranslationBean);
				}
			}
		}

		// The run-time flags take precedence over history: after a failed upgrade with message X,
		// the summary shows error X even if the stored record shows success.
		if (this.error == true) {
			salesforcePublishBean.setError(true);
			salesforcePublishBean.setErrorMessage(this.status);
		}

		if (this.warning == true) {
			salesforcePublishBean.setWarning(true);
			salesforcePublishBean.setWarningMessage(this.warningStatus);
		}

		return salesforcePublishBean;
	}

	/**
	 * Diffs existing promoted search terms against page labels. With labels a and b and stored
	 * terms id1=a and id2=c, a drops from toBeCreated and id2 joins toBeDeleted, leaving create b,
	 * delete id2, and returning true. Records lacking Id or Query are ignored.
	 */
	private boolean analyzePageLabelsUpgrade(JSONObject promotedSearchTerms, List<String> toBeDeleted, List<String> toBeCreated) {

		// With totalSize 0 no record is scanned, so every label stays in toBeCreated; a missing
		// totalSize key throws to the caller, whose catch turns it into a warning.
		if (promotedSearchTerms != null && promotedSearchTerms.has("error") == false && promotedSearchTerms.getInt("totalSize") > 0) {

			JSONArray records = promotedSearchTerms.getJSONArray("records");
			records.forEach(item -> {
				JSONObject record = (JSONObject) item;

				if (record.has("Id") && record.has("Query")) {

					String id = record.getString("Id");
					String query = record.getString("Query");

					if (toBeCreated.contains(query) == false) {
						toBeDeleted.add(id);
					} else {
						// List.remove drops only the first matching label, so a label present
						// twice would still be created once.
						toBeCreated.remove(query);
					}
				}
			});
		}

		// A null or error response always yields false, so no term is created or deleted on that
		// response.
		return promotedSearchTerms != null && promotedSearchTerms.has("error") == false && (toBeCreated.isEmpty() == false || toBeDeleted.isEmpty() == false);
	}
}
