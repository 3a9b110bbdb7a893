/*
 * Brings a Confluence page that is already published to Zendesk up to date. It reads the page's
 * stored article, publication, attachment and history properties through zPropertyStorageManager
 * and calls the Zendesk REST endpoints through the inherited request service.
 * targetParticularEditMeta builds the edit view from the stored publications plus live draft
 * flags, then picks a section id according to the space's behavior setting. upgradeToTarget
 * updates the article's labels and section, then its attachments and links, then creates or
 * updates one translation per requested locale. Along the way it leaves ids, draft flags and
 * errors on the request beans. upgradeProperties reads those same beans to update the stored
 * publications, attachments and history, and the inherited status field is set as each stage
 * starts.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.mapper.ArticleLocation;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.publish.ZPublishUtils;
import com.quatatia.confluence.kb.publish.ZUpgradeService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.storage.beans.HistoryTranslationBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskEditMeta;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskAttachmentBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskAttachmentsPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationsPropertyBean;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Zendesk-specific upgrade steps plugged into ZUpgradeService; the request service, settings,
 * attachment and link services, user accessor, bulk status service, logger and status field all
 * come from the superclass.
 */
public class ZendeskUpgradeService extends ZUpgradeService {

    /**
     * Gives access to the page content properties (article, publications, attachments, descendants
     * metadata, space settings, history) that every method here reads or writes.
     */
    private ZPropertyStorageManager zPropertyStorageManager;
    /**
     * Used only in "labels" mode to map a page's labels to a Zendesk section.
     */
    private LabelMapperManager labelMapperManager;

    /**
     * Passes the shared services to ZUpgradeService and keeps only the two collaborators that the
     * superclass does not take.
     */
    public ZendeskUpgradeService(ZRequestService zRequestService, PageManager pageManager,
                                 MacroBodyConversionService macroBodyConversionService,
                                 ZPropertyStorageManager zPropertyStorageManager, ZSettingsService settingsService,
                                 ZAttachmentsService zAttachmentsService, ZLinkService zLinkService,
                                 BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
                                 UserAccessor userAccessor,
                                 LabelMapperManager labelMapperManager,
                                 FormatSettingsManager formatSettingsManager,
                                 LocaleManager localeManager, TimeZoneManager timeZoneManager) {
        super(zRequestService, pageManager, macroBodyConversionService,
                settingsService,
                zAttachmentsService, zLinkService,
                bulkPublicationStatusEntityService,
                userAccessor, formatSettingsManager,
                localeManager, timeZoneManager);
        this.zPropertyStorageManager = zPropertyStorageManager;
        this.labelMapperManager = labelMapperManager;
    }

    /**
     * Returns a ZendeskEditMeta so that targetParticularEditMeta can cast the bean it is later
     * handed back to that type.
     */
    @Override
    public ZPageMeta buildEditMetaBean() {
        return new ZendeskEditMeta();
    }

    /**
     * Fills the edit meta with the default locale, one translation entry per stored publication,
     * live draft flags from Zendesk and a section id; stored properties here are keyed by the page
     * id string, and a non-200 reply from Zendesk aborts the whole method with an exception.
     */
    @Override
    public void targetParticularEditMeta(ZPageMeta pageMeta, Page page) throws Exception {
        ZendeskEditMeta editMeta = (ZendeskEditMeta) pageMeta;
        ZendeskCredentialsBean crendetials = (ZendeskCredentialsBean) zSettingsService.getCredentials();
        editMeta.setDefaultLocale(crendetials.getZendeskLocales().getDefault_locale());

        // Get the source id
        ZendeskArticlePropertyBean zArticle = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(page.getIdAsString());
        // Get the publish history so that the translation list can be built
        ZendeskPublicationsPropertyBean zdPublication = (ZendeskPublicationsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getPublications(page.getIdAsString());

        // Indexes the translation beans by locale so the paged Zendesk reply below can update
        // their draft flag in place; if two stored publications share a locale, the later one wins
        // the map entry, but both stay in editMeta.
        Map<String, ZendeskTranslationBean> translationsMap = new HashMap<String, ZendeskTranslationBean>();
        for (ZendeskPublicationBean publication : zdPublication.getPublications()) {
            ZendeskTranslationBean translation = new ZendeskTranslationBean();
            translation.setLastPublishedVersion(publication.getLastPublishedVersion());
            translation.setLocale(publication.getLocale());
            String userName = publication.getPublishedBy();
            translation.setPublishedBy(userName);

            // A publisher name that no longer resolves to a user is shown as the raw name with no
            // avatar.
            ConfluenceUser cuser = userAccessor.getUserByName(userName);
            if (cuser == null) {
                translation.setPublishedByFullName(userName);
            } else {
                translation.setPublishedByFullName(cuser.getFullName());
                ProfilePictureInfo ppi = userAccessor.getUserProfilePicture(cuser);
                translation.setPublishedByAvatar(ppi.getUriReference());
            }
            translation.setPublishedDate(publication.getPublishedDate());
            // Stored translation ids are strings; a value that is not a number throws
            // NumberFormatException out of this method.
            translation.setTranslationId(Long.parseLong(publication.getTranslationId()));
            translation.setUpdatedDate(publication.getUpdatedDate());
            // The URL is built from the credentials, the publication's locale and the stored
            // article id, so each locale gets its own link to the same article.
            translation.setUrl(ZendeskPublishUtils.getZendeskUrl(zSettingsService.getCredentials(), publication.getLocale(), zArticle.getArticleId()));
            editMeta.addTranslation(translation);
            translationsMap.put(publication.getLocale(), translation);
        }
        // Pages are fetched three translations at a time, starting from page 1; for example, with
        // seven translations the loop would request pages 1, 2 and 3 as long as next_page stays
        // non-null until the third reply.
        int npage = 1;
        int per_page = 3;
        // Any non-null start value works here because the loop body always runs once and
        // overwrites it with the reply's next_page.
        String nextPage = "";
        do {
            HttpGet get = new HttpGet();
            try {
                HttpResponse response = zRequestService.get(get, "/articles/" + zArticle.getArticleId() + "/translations.json?per_page=" + per_page + "&page=" + npage);
                if (response.getStatusLine().getStatusCode() != 200) {
                    String errorMessage = "Unable to get translations at this moment, " + response.getStatusLine().getReasonPhrase() + "(" + response.getStatusLine().getStatusCode() + ")";
                    logger.debug(errorMessage);
                    throw new Exception(errorMessage);
                } else {
                    String jsonString = EntityUtils.toString(response.getEntity());
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {
                    });
                    // A next_page that is null or absent ends the loop after this page.
                    nextPage = (String) jsonObj.get("next_page");
                    logger.debug("Translations request " + npage + " hasNext: " + (nextPage != null));
                    List<Object> zdTranslations = (List<Object>) jsonObj.get("translations");
                    for (Object zdTranslationObj : zdTranslations) {
                        Map<String, Object> zdTranslation = (Map<String, Object>) zdTranslationObj;
                        String locale = (String) zdTranslation.get("locale");
                        Boolean draft = (Boolean) zdTranslation.get("draft");
                        // Locales that Zendesk returns but that have no stored publication are
                        // ignored; draft may be null if the reply lacks the field.
                        if (translationsMap.containsKey(locale)) {
                            translationsMap.get(locale).setDraft(draft);
                        }
                    }
                }
            } finally {
                // Released in finally so the connection is returned even when the status check
                // throws.
                get.releaseConnection();
            }
            npage++;
        } while (nextPage != null);

        SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getSpaceSettings(page.getSpaceKey());

        // The behavior string chooses how the section id is found: "descendants" uses the page
        // tree, "labels" uses the label mapping and "free" uses the id stored on the article; any
        // other value leaves the section unset.
        editMeta.setMode(spaceSettingsPropertyBean.getBehavior());
        // Check the mode
        if (spaceSettingsPropertyBean.getBehavior().equals("descendants")) {
            // Walks up to the root page, so pageCategory ends at the root and pageSection at the
            // root's direct child on this branch. For root C > S > page A, the loop ends with
            // pageSection = S and pageCategory = C, and S's metadata supplies the section id.
            Page pageSection = null;
            Page pageCategory = page;
            while (pageCategory.getParent() != null) {
                pageSection = pageCategory;
                pageCategory = pageCategory.getParent();
            }

            //If pageSection is null, then it's a Category
            //If pageSection is not the same as the original page then it's a section
            if (pageSection != null && pageCategory != null && pageSection.getId() != page.getId()) {
                // Get the section Id from metadata
                ZendeskDescendantPropertyBean sectionBean = (ZendeskDescendantPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getDescendantsMetadata(pageSection.getIdAsString());
                // A section page with no stored descendants metadata, or with metadata but no
                // section id, leaves the section unset.
                String sectionId = sectionBean != null ? sectionBean.getSectionId() : null;
                if (sectionId != null) {
                    editMeta.setSectionId(sectionId);
                }
            }
        } else if (spaceSettingsPropertyBean.getBehavior().equals("labels")) {
            // Check for section id in the labels
            ArticleLocation location = labelMapperManager.findLocationForPage(page);
            // With no matching label mapping, the section id is left unset.
            if (location != null) {
                try {
                    // Any exception thrown while setting the mapped id is logged and does not stop
                    // the edit meta from being built.
                    editMeta.setSectionId(location.getId());
                } catch (Exception e) {
                    logger.error("Could not parse section Id from labels mapping for id:" + location.getId(), e);
                }
            }
        } else if (spaceSettingsPropertyBean.getBehavior().equals("free")) {//If there is a sectionId then get it
            // Check for section id in source
            editMeta.setSectionId(zArticle.getSectionId());
        }

    }

    /**
     * Pushes labels, section, attachments and every requested translation to the Zendesk article;
     * stored properties are keyed by the page's latest version id. A failed label update marks the
     * request and the default-locale translation as failed and stops before any translation is
     * sent, while a failed translation only marks itself and the request.
     */
    @Override
    public void upgradeToTarget(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml) throws Exception {
        // Every locale's body is wrapped in the same container div before attachment and link
        // rewriting.
        bodyHtml = "<div class=\"container-article\" >\n" + bodyHtml + "\n</div>";

        status = "Upgrading label(s) to Zendesk...";
        long pageVersionId = page.getLatestVersionId();
        ZendeskPublishBean zdPublish = (ZendeskPublishBean) zPagePublishRequest;
        ZendeskCredentialsBean zcbr = (ZendeskCredentialsBean) zSettingsService.getCredentials();
        ZendeskArticlePropertyBean zArticle = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(Long.toString(pageVersionId));
        // Assumes an article property already exists for this key; the parsed id is kept on the
        // request for the steps that follow.
        zdPublish.setArticleId(Long.parseLong(zArticle.getArticleId()));

        Map<String, Object> mapBody = new HashMap<String, Object>();
        Map<String, Object> article = new HashMap<String, Object>();

        List<String> lstLabels = ZPublishUtils.getPageLabels(page);
        // add the label to the request map
        article.put("label_names", lstLabels);
        // A section id of 0 is treated as none, and section_id is left out of the request.
        if (zdPublish.getSectionId() != 0){
            article.put("section_id", zdPublish.getSectionId());
        }
        mapBody.put("article", article);

        HttpPut put = new HttpPut();
        try {
            HttpResponse response = zRequestService.put(put, "/articles/" + zArticle.getArticleId() + ".json", mapBody);
            int responseCode = response.getStatusLine().getStatusCode();
            String jsonString = EntityUtils.toString(response.getEntity());
            logger.debug("Update Article Labels response code:" + responseCode);
            logger.debug("body:" + jsonString);
            // Both 200 and 201 count as success for this update.
            if (responseCode != 201 && responseCode != 200) {
                zPagePublishRequest.setError(true);
                String errorMessage = "Unable to post translation at this moment, "
                        + response.getStatusLine().getReasonPhrase()
                        + "("
                        + response.getStatusLine()
                        .getStatusCode()
                        + ")";
                zPagePublishRequest.setErrorMessage(errorMessage);
                // The error is recorded against the default locale's translation entry so that it
                // appears alongside the per-locale results.
                ZendeskPublishUtils.giveErrorToTranslation(zdPublish, zcbr.getZendeskLocales().getDefault_locale(), errorMessage);
                return;
            }
        } catch (Exception exe) {
            ZendeskPublishUtils.giveErrorToTranslation(zdPublish, zcbr.getZendeskLocales().getDefault_locale(), exe.getMessage());
            zPagePublishRequest.setError(true);
            zPagePublishRequest.setErrorMessage(exe.getMessage());
            return;
        } finally {
            put.releaseConnection();
        }


        status = "Upgrading attachment(s) to Zendesk...";
        ZendeskAttachmentsPropertyBean zAttachment = (ZendeskAttachmentsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getAttachments(Long.toString(pageVersionId));
        // Previously uploaded attachments are put on the request, with their Zendesk and
        // Confluence ids, so that the attachment service can take them into account; with no
        // stored property, none are added.
        if (zAttachment != null) {
            for (ZendeskAttachmentBean zatt : zAttachment.getAttachments()) {
                zPagePublishRequest.addAttachments(new ZPublishedAttachmentBean(zatt.getZendeskAttachmentId(), Long.parseLong(zatt.getConfluenceAttachmentId()), null));
            }
        }

        // Runs after the stored ids have been added to the request, and link replacement runs
        // after this update, so both work from the attachments collected on the request so far.
        zAttachmentsService.updateAttachments(zPagePublishRequest, page, bodyHtml);

        bodyHtml = zAttachmentsService.replaceLinks(bodyHtml, zPagePublishRequest);

        status = "Updating to Zendesk...";
        ZendeskPublicationsPropertyBean zdPublication = (ZendeskPublicationsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor()
                .getPublications(Long.toString(pageVersionId));
        Collection<ZendeskPublicationBean> publishedInZendesk = zdPublication.getPublications();

        // Maps each locale to its stored publication so that each translation below can choose
        // between creating a new one and updating an existing one.
        Map<String, ZendeskPublicationBean> mapLocales = new HashMap<String, ZendeskPublicationBean>();
        for (ZendeskPublicationBean publication : publishedInZendesk) {
            mapLocales.put(publication.getLocale(), publication);
        }
        // Each requested locale is handled independently; a failure is recorded on its bean and
        // the loop moves on to the next locale.
        for (ZendeskTranslationBean zTransBean : zdPublish.getTranslations()) {
            // Links are replaced from the shared bodyHtml for each locale separately.
            String localeBodyHtml = zLinkService.replaceLinks(page, bodyHtml, zTransBean.getLocale(), "", true);

            mapBody = new HashMap<String, Object>();
            Map<String, Object> translation = new HashMap<String, Object>();
            translation.put("title", page.getTitle());
            translation.put("body", localeBodyHtml);
            translation.put("locale", zTransBean.getLocale());
            // The draft flag is only sent when the caller set one.
            if (zTransBean.isDraft() != null) {
                translation.put("draft", zTransBean.isDraft());
            }
            mapBody.put("translation", translation);

            HttpPost post = new HttpPost();
            put = new HttpPut();
            // Set before the request, so a failed call leaves the bean marked as draft; on success
            // the draft value in Zendesk's reply replaces it.
            zTransBean.setDraft(true);
            try {
                HttpResponse response = null;
                // The choice between POST and PUT rests on the stored publication history, not on
                // what exists in Zendesk.
                if (!mapLocales.containsKey(zTransBean.getLocale())) {
                    // Locale not published yet: create the translation
                    response = zRequestService.post(post, "/articles/" + zArticle.getArticleId() + "/translations.json", mapBody);
                } else {
                    response = zRequestService.put(put, "/articles/" + zArticle.getArticleId() + "/translations/" + zTransBean.getLocale() + ".json", mapBody);
                }
                int responseCode = response.getStatusLine().getStatusCode();
                String jsonString = EntityUtils.toString(response.getEntity());
                logger.debug("Update Article response code:" + responseCode);
                logger.debug("body:" + jsonString);
                if (responseCode != 201 && responseCode != 200) {
                    zTransBean.setError(true);
                    zPagePublishRequest.setError(true);
                    String errorMessage = "Unable to post translation at this moment, "
                            + response.getStatusLine().getReasonPhrase()
                            + "("
                            + response.getStatusLine()
                            .getStatusCode()
                            + ")";
                    zTransBean.setErrorMessage(errorMessage);
                    zPagePublishRequest.setErrorMessage(errorMessage);
                    continue;
                }
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> jsonObj = mapper.readValue(jsonString,
                        new TypeReference<HashMap<String, Object>>() {
                        });
                Map<String, Object> zdTranslation = (Map<String, Object>) jsonObj.get("translation");
                // Concatenating with an empty string turns whatever numeric type the JSON parser
                // produced into text; a missing id becomes "null", and the NumberFormatException
                // that follows is caught below as a translation failure.
                String strTranslationId = zdTranslation.get("id") + "";
                Long translationId = Long.parseLong(strTranslationId);
                zTransBean.setTranslationId(translationId);
                zTransBean.setDraft((Boolean) zdTranslation.get("draft"));

            } catch (Exception exe) {
                zTransBean.setError(true);
                zPagePublishRequest.setError(true);
                zTransBean.setErrorMessage(exe.getMessage());
                zPagePublishRequest.setErrorMessage(exe.getMessage());
            } finally {
                // Both requests are released even though only one of them was sent.
                post.releaseConnection();
                put.releaseConnection();
            }
        }
    }

    /**
     * Stores the results that upgradeToTarget left on the request: publication records per locale,
     * attachment ids, an optional bulk status row per locale and a history record. Like
     * upgradeToTarget, it keys every property by the page's latest version id.
     */
    @Override
    public void upgradeProperties(ZPagePublishBean zPagePublishRequest, Page page) throws Exception {
        status = "Storing content properties...";
        long pageVersionId = page.getLatestVersionId();

        // We need to work with the plugin bean
        ZendeskPublishBean zdPublish = (ZendeskPublishBean) zPagePublishRequest;


        // One date and one UUID are shared by every publication entry and the history record
        // written in this call, which ties them together as one transaction.
        Date publicationDate = new Date();
        UUID transactionId = UUID.randomUUID();
        // With no authenticated user on the thread, every record below names "Anonymous".
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // Get the current sourceId
        ZendeskArticlePropertyBean zArticle = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(Long.toString(pageVersionId));
        // Get the publish history so that it can be updated
        ZendeskPublicationsPropertyBean zdPublication = (ZendeskPublicationsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getPublications(Long.toString(pageVersionId));
        Collection<ZendeskPublicationBean> publishedInZendesk = zdPublication.getPublications();

        Map<String, ZendeskPublicationBean> mapLocales = new HashMap<String, ZendeskPublicationBean>();
        for (ZendeskPublicationBean publication : publishedInZendesk) {
            mapLocales.put(publication.getLocale(), publication);
        }
        List<HistoryTranslationBean> publishedLocales = new LinkedList<HistoryTranslationBean>();
        for (ZendeskTranslationBean zTransBean : zdPublish.getTranslations()) {
            // The history lists every requested locale, including failed ones with their error
            // message.
            publishedLocales.add(new HistoryTranslationBean(zTransBean.getLocale(), zTransBean.isDraft(), zTransBean.isError(), zTransBean.getErrorMessage()));

            // If never published to this locale, then create a new bean
            if (!zTransBean.isError()) {
                if (!mapLocales.containsKey(zTransBean.getLocale())) {
                    ZendeskPublicationBean pubBean = new ZendeskPublicationBean.Builder()
                            .locale(zTransBean.getLocale())
                            .lastPublishedVersion(Integer.toString(page.getVersion()))
                            .publishedBy(user != null ? user.getName() : "Anonymous")
                            .publishedDate(publicationDate)
                            .transactionId(transactionId)
                            .translationId(Long.toString(zTransBean.getTranslationId()))
                            .updatedDate(publicationDate).build();
                    // Added to the collection taken from zdPublication, which is the bean written
                    // back after the loop.
                    publishedInZendesk.add(pubBean);
                } else { // Already published before, then replace some values
                    // An existing record keeps its original published date and translation id;
                    // only the publisher, update date, transaction and version change.
                    ZendeskPublicationBean pubBean = mapLocales.get(zTransBean.getLocale());
                    pubBean.setPublishedBy(user != null ? user.getName() : "Anonymous");
                    pubBean.setUpdatedDate(publicationDate);
                    pubBean.setTransactionId(transactionId);
                    pubBean.setLastPublishedVersion(Integer.toString(page.getVersion()));
                }
            }
            // Bulk runs record one status row per locale, failures included, with PUBLISH or
            // UPDATE chosen by the request's force-publish flag.
            if (zdPublish.isFromBulk()) {
                bulkPublicationStatusEntityService.zendeskUpsert(Long.toString(page.getSpace().getId()), Long.toString(page.getId()),
                        zArticle.getArticleId(), zTransBean.getLocale(), Long.toString(zTransBean.getTranslationId()),
                        zTransBean.getErrorMessage(), (zPagePublishRequest.isForcePublishState() ? "PUBLISH" :"UPDATE"));
            }
        }
        zPropertyStorageManager.getPropertyStorageAccessor().setPublications(Long.toString(pageVersionId), zdPublication);

        // The attachments property is rewritten only when the request carries at least one
        // attachment; with none, the stored value is left as it was.
        boolean writeAttachments = false;
        ZendeskAttachmentsPropertyBean.Builder attsBeanBuilder = new ZendeskAttachmentsPropertyBean.Builder();
        for (ZPublishedAttachmentBean zpublishedAttach : zPagePublishRequest.getAttachments()) {
            writeAttachments = true;
            ZendeskAttachmentBean attBean = new ZendeskAttachmentBean.Builder()
                    .confluenceAttachmentId(Long.toString(zpublishedAttach.getConfluenceAttachmentId()))
                    .zendeskAttachmentId(zpublishedAttach.getExternalAttachmentId())
                    .build();
            attsBeanBuilder.addAttachment(attBean);
        }
        if (writeAttachments) {
            ZendeskAttachmentsPropertyBean attsBean = attsBeanBuilder.build();
            zPropertyStorageManager.getPropertyStorageAccessor().setAttachments(Long.toString(pageVersionId), attsBean);
        }


        // Add the publication also to the history
        HistoryRecordBean hreBean = new HistoryRecordBean.Builder().actionDate(publicationDate).transactionId(transactionId)
                .user(user != null ? user.getName() : "Anonymous")
                .version(Integer.toString(page.getVersion()))
                .target(Target.ZENDESK.getName())
                .action((zPagePublishRequest.isForcePublishState() ? "PUBLISH" : "UPDATE"))
                .translations(publishedLocales).build();

        HistoryPropertyBean hbean = (HistoryPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getHistory(Long.toString(pageVersionId));
        // The first history entry for this key creates a new history bean; later ones are appended
        // to the stored list.
        if (hbean == null) {
            hbean = new HistoryPropertyBean.Builder().addHistoryRecord(hreBean).build();
        } else {
            hbean.addHistoryRecord(hreBean);
        }
        zPropertyStorageManager.getPropertyStorageAccessor().setHistory(Long.toString(pageVersionId), hbean);
    }

    /**
     * This service builds no summary, and callers receive null.
     */
    @Override
    public ZPagePublishBean buildSummary(Page page) throws Exception {
        return null;
    }
}
