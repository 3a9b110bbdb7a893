/*
 * Publishes a Confluence page as a Salesforce knowledge article and records the result in the
 * page's content properties. publishToTarget creates an empty article, stores its knowledge
 * article id, posts attachments, rewrites links and pushes the body for the first translation. It
 * can then add page labels as promoted search terms and make the article online. On failure it
 * marks the beans as errored and deletes what was created. storeContentProperties reads the
 * outcome that publishToTarget left in the same bean and writes article, attachment, publication
 * and history properties, and buildSummary reads the latest PUBLISH history back. The inherited
 * status, error, warning and warningStatus fields are set here and read again by buildSummary.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.properties.ZKBApplicationPropertiesUtil;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.publish.ZDeleteService;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.publish.ZPublishService;
import com.quatatia.confluence.kb.publish.ZPublishUtils;
import com.quatatia.confluence.kb.publish.ZValidationService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceCreateMeta;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceDataCategoryRecord;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePublishBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceRecordType;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills the Salesforce-specific hooks of ZPublishService. The logger, the status, error, warning
 * and warningStatus fields, and the zSettingsService, pageManager, zAttachmentsService,
 * zLinkService and bulkPublicationStatusEntityService collaborators are all inherited, so progress
 * and errors set in one call stay visible to later calls on this component.
 */
@ConfluenceComponent
public class SalesforcePublishService extends ZPublishService {
    /**
     * The license check reads the "status" attribute of the license response. The values "Expired"
     * and "Disabled" both cause the license to be rejected.
     */
    private static final String LICENSE_STATUS_ATTR = "status";
    private static final String LICENSE_EXPIRED = "Expired";
    private static final String LICENSE_SUSPENDED = "Disabled";

    /**
     * These Salesforce-typed references point to the same objects the constructor receives under
     * their general types.
     */
    private final SalesforceRequestService salesforceRequestService;
    private final SalesforceVersionsUtils salesforceVersionsUtils;
    private final SalesforceDeleteService salesforceDeleteService;
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;
    private final ZValidationService validationService;
    private final ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil;

    public SalesforcePublishService(ZRequestService zRequestService, PageManager pageManager,
                                    MacroBodyConversionService macroBodyConversionService, ZSettingsService zSettingsService,
                                    ZAttachmentsService zAttachmentsService, ZLinkService zLinkService,
                                    BulkPublicationStatusEntityService bulkPublicationStatusEntityService, VersionUtils versionUtils, ZDeleteService zDeleteService,
                                    ZValidationService validationService, ClusterLockService clusterLockService,
                                    ZPropertyStorageAccessor zPropertyStorageAccessor, ZKBApplicationPropertiesUtil zkbApplicationPropertiesUtil) {
        // The base class gets the general services, so its own code and this subclass share the
        // same instances.
        super(zRequestService, pageManager, macroBodyConversionService,
                zSettingsService, zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, clusterLockService);
        // These downcasts run at construction, so injecting any other implementation of these
        // services fails with a ClassCastException before the component can be used.
        this.salesforceRequestService = (SalesforceRequestService) zRequestService;
        this.salesforceVersionsUtils = (SalesforceVersionsUtils) versionUtils;
        this.salesforceDeleteService = (SalesforceDeleteService) zDeleteService;
        this.validationService = validationService;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.zkbApplicationPropertiesUtil = zkbApplicationPropertiesUtil;
    }

    /**
     * Prepares the creation form metadata for a page: article type, data categories, record types,
     * URL name, default language and, depending on the space mode, metadata inherited from the
     * page or its ancestors. Metadata is left unset when the page or the space settings are
     * missing, or when the mode is neither "free" nor "descendants".
     */
    @Override
    public void targetParticularCreateMeta(ZPageMeta zPageCreateMeta, long pageId) throws Exception {
        SalesforceCreateMeta salesforceCreateMeta = (SalesforceCreateMeta) zPageCreateMeta;

        SalesforceArticlePropertyBean salesforceArticlePropertyBean =
                (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(Long.toString(pageId));

        if (salesforceArticlePropertyBean != null && !StringUtils.isEmpty(salesforceVersionsUtils.getKnowledgeObjectName())) {
            salesforceCreateMeta.setArticleType(salesforceVersionsUtils.getKnowledgeObjectName());
        }

        //Override articleType
        String articleType = zSettingsService.getGeneralSettings().getArticleType().getObjectName();
        // The article type always ends up as the object name from general settings.
        // getSalesforceRecordTypes filters on this value.
        salesforceCreateMeta.setArticleType(articleType);

        Page page = pageManager.getPage(pageId);

        String articleUrlName = null;

        // If the page does not exist, the URL name stays null, and the method returns before mode
        // handling.
        if (page != null) {
            articleUrlName = ZPublishUtils.buildUrlName(page.getTitle(), page.getIdAsString());
        }

        // A Salesforce failure here does not abort the form. It becomes a warning carrying the
        // exception message. If the category call throws, record types and URL name are also left
        // unset, because they come after it in the same block.
        try {
            salesforceCreateMeta.setCategories(getSalesforceCategories());
            salesforceCreateMeta.setRecordTypes(getSalesforceRecordTypes(salesforceCreateMeta.getArticleType()));
            salesforceCreateMeta.setUrlName(articleUrlName);
        } catch (Exception ex) {
            salesforceCreateMeta.setWarning(true);
            salesforceCreateMeta.setWarningMessage(ex.getMessage());
        }

        // The default language is set even when the Salesforce calls above failed.
        String defaultLanguage = zSettingsService.getGeneralSettings().getLanguages().getDefaultLanguage();
        salesforceCreateMeta.setDefaultLanguage(defaultLanguage);

        SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(zPageCreateMeta.getSpaceKey());

        // Without both the page and the space settings there is no mode to apply, so no metadata
        // is filled.
        if (page == null || spaceSettingsPropertyBean == null) {
            return;
        }

        // getBehavior must not return null here, because equals is called on the result below.
        String mode = spaceSettingsPropertyBean.getBehavior();

        salesforceCreateMeta.setMode(mode);

        // In free mode only the page's own free-mode metadata is used. Nothing is inherited from
        // parents.
        if (mode.equals("free")) {
            if (salesforceArticlePropertyBean != null && salesforceArticlePropertyBean.getFreeModeMetadata() != null) {
                salesforceCreateMeta.setMetadata(salesforceArticlePropertyBean.getFreeModeMetadata());
            }

            return;
        }

        // In descendants mode the page's own descendants metadata wins. Otherwise the loop walks
        // up the parents until one has descendants metadata or the root is passed. Example: for
        // page C under B under A, with no metadata on C or B but some on A, A's metadata is used.
        if (mode.equals("descendants")) {
            if (salesforceArticlePropertyBean != null && salesforceArticlePropertyBean.getDescendantsMetadata() != null) {
                salesforceCreateMeta.setMetadata(salesforceArticlePropertyBean.getDescendantsMetadata());
                return;
            }

            Page pageMetadata = page.getParent();
            SalesforceArticlePropertyBean parentArticleBean = null;

            while (pageMetadata != null) {
                parentArticleBean = (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(pageMetadata.getIdAsString());
                if (parentArticleBean != null && parentArticleBean.getDescendantsMetadata() != null) {
                    salesforceCreateMeta.setMetadata(parentArticleBean.getDescendantsMetadata());
                    break;
                }
                pageMetadata = pageMetadata.getParent();
            }
        }
    }

    /**
     * Publishes the page to Salesforce in two phases: a blank article is created first, then
     * content is pushed for the first translation only. Every failure is routed to
     * handlePublishToTargetException, so this method does not throw for Salesforce errors and
     * reports them through the bean and the inherited fields.
     */
    @Override
    public void publishToTarget(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody) throws Exception {

        // status is the progress text exposed through the inherited field. It is updated before
        // each remote step, so on failure it names the step that was running.
        status = "Publishing to Salesforce...";

        SalesforcePublishBean salesforcePublishBean = (SalesforcePublishBean) zPagePublishRequest;

        // Styles are handled before attachments are posted and links are rewritten, so both of
        // those steps work on the styled body.
        htmlBody = ArticleStyleHandlerUtil.handle(htmlBody);

        SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(page.getSpaceKey());

        try {

            // Bulk validation runs before anything is created in Salesforce. A validation failure
            // goes to the outer catch and its cleanup.
            if (salesforcePublishBean.isFromBulk()) {
                validationService.validateForBulk(zPagePublishRequest, page);
            }

            //Build urlName
            String articleUrlName = ZPublishUtils.buildUrlName(page.getTitle(), page.getIdAsString());

            //Create empty article
            salesforcePublishBean.setArticleType(getArticleTypeName());
            // The article is created with an empty body. The response carries both a CreateArticle
            // object and an ArticleMetadata object.
            JSONObject publishArticleResponse = salesforceRequestService.publishArticle(page.getTitle(),
                    articleUrlName, "", page.getIdAsString(), salesforcePublishBean);


            JSONObject createArticle = publishArticleResponse.getJSONObject("CreateArticle");
            JSONObject articleMetadata = publishArticleResponse.getJSONObject("ArticleMetadata");


            logger.debug("Create Article response: " + createArticle.toString());
            // The version id comes from CreateArticle and the knowledge article id from the first
            // ArticleMetadata record. An empty records array throws here and goes to the outer
            // catch.
            String knowledgeArticleVersionId = createArticle.getString("id");
            String knowledgeArticleId = articleMetadata.getJSONArray("records").getJSONObject(0).getString("KnowledgeArticleId");
            // The knowledge article id is written to the page's article property before any
            // content is pushed, so the property already points at the new article if a later step
            // fails.
            storeKnowledgeArticleIdInContentProperties(knowledgeArticleId, page.getIdAsString(), articleUrlName);

            salesforcePublishBean.setKnowledgeArticleId(knowledgeArticleId);
            salesforcePublishBean.setUrlName(articleUrlName);
            // The bean is flagged as blank until content has been pushed successfully. The flag is
            // cleared only on the success path inside the translation block.
            salesforcePublishBean.setAsBlank(true);

            // Attachments are posted before links are replaced, and replaceLinks then rewrites the
            // body using the publish request.
            status = "Publishing attachment(s)...";

            //Publish attachments
            zAttachmentsService.postAttachments(salesforcePublishBean, page, htmlBody);

            //Replace links
            htmlBody = zAttachmentsService.replaceLinks(htmlBody, zPagePublishRequest);

            // Only the first translation is published. With no translations the article stays
            // blank, no error is set, and nothing more is sent.
            if (salesforcePublishBean.getTranslations() != null && !salesforcePublishBean.getTranslations().isEmpty()) {
                SalesforceTranslationBean salesforceTranslationBean = (SalesforceTranslationBean) salesforcePublishBean.getTranslations().get(0);

                try {
                    // Page links are rewritten for the translation's language against the
                    // knowledge object name, using the page links carried by the request.
                    htmlBody = zLinkService.replaceLinks(page, htmlBody, salesforceTranslationBean.getLanguage(),
                            salesforceVersionsUtils.getKnowledgeObjectName(), salesforcePublishBean.isFromBulk(), salesforcePublishBean.getPageLinks());

                    //Push Content
                    JSONObject updatedArticle = salesforceRequestService.updateArticle(page.getTitle(), htmlBody, null,
                            salesforcePublishBean);

                    //Set Knowledge Article References
                    salesforceTranslationBean.setKnowledgeArticleVersionId(knowledgeArticleVersionId);

                    //Set contentMd5
                    salesforceTranslationBean.setContentmd5(updatedArticle.getString("contentMd5"));

                    //Set salesforce Fields
                    salesforceTranslationBean.setSalesforceFields(updatedArticle.getJSONObject("updatedArticle"));

                    // Success flags are set only after the content push and the field copies have
                    // all completed.
                    salesforceTranslationBean.setError(false);
                    salesforcePublishBean.setError(false);
                    salesforcePublishBean.setAsBlank(false);

                    List<String> labels = LabelUtils.getLabelsName(page);

                    // Labels become promoted search terms only when the space settings enable it
                    // and the page has labels. A failure here is logged and becomes a warning, and
                    // the publish still counts as successful.
                    if (spaceSettingsPropertyBean != null && spaceSettingsPropertyBean.publishLabels() && !labels.isEmpty()) {
                        try {
                            status = "Adding labels as Promoted Search Terms...";
                            salesforceRequestService.createPromotedSearchTerms(salesforcePublishBean.getKnowledgeArticleId(), labels);
                        } catch (Exception ex) {
                            logger.warn("Unable to add labels=" + LabelUtils.getLabelsName(page) +
                                            " as Promoted Search Terms from Page with Id=" + page.getIdAsString() +
                                            " to KB Article with Id=" + salesforcePublishBean.getKnowledgeArticleId()
                                    , ex);
                            warning = true;
                            warningStatus = "Unable to add labels as Promoted Search Terms.";
                        }
                    }

                    // Draft translations stay draft. Any other translation is made online, and a
                    // failure there still goes to the inner catch and its cleanup.
                    if (!salesforceTranslationBean.isDraft()) {
                        status = "Publishing as online...";
                        this.salesforceRequestService.publishArticleAsOnline(salesforcePublishBean.getKnowledgeArticleId());
                    }

                } catch (Exception ex) {
                    // A failure after the article exists is recorded on this translation, and the
                    // handler removes the created article.
                    handlePublishToTargetException(ex, salesforceTranslationBean, salesforcePublishBean, page);
                }
            }

        } catch (Exception ex) {
            // Validation and article-creation failures land here. This also reads the first
            // translation, when there is one, so the handler can record the error on it.
            handlePublishToTargetException(ex, salesforcePublishBean.getTranslations() != null && !salesforcePublishBean.getTranslations().isEmpty()
                            ? (SalesforceTranslationBean) salesforcePublishBean.getTranslations().get(0) : new SalesforceTranslationBean(),
                    salesforcePublishBean, page);
        }
    }

    /**
     * Records the failure on the translation, on the publish bean and in the inherited status and
     * error fields. It then deletes the target article and the page's entity properties. A failure
     * during deletion is only logged, so the original error message remains what callers see.
     * status takes the exception message, which may be null.
     */
    private void handlePublishToTargetException(Exception ex, SalesforceTranslationBean salesforceTranslationBean, SalesforcePublishBean salesforcePublishBean, Page page) {
        logger.debug("Unable to publish at this moment.", ex);
        error = true;
        status = ex.getMessage();
        salesforceTranslationBean.setError(true);
        salesforceTranslationBean.setErrorMessage(status);

        salesforcePublishBean.setError(true);
        salesforcePublishBean.setErrorMessage(status);

        //If there is an exception we need to delete the KB created or the metadata associated (in case delete transaction crossed-over)
        try {
            this.salesforceDeleteService.publicationDeleteTarget(page);
            this.salesforceDeleteService.deleteEntityProperties(page, true);
        } catch (Exception e) {
            logger.error("Unable to delete empty page", e);
        }
    }

    /**
     * Creates the article property if the page has none. Otherwise it updates the id, page id and
     * URL name in place, keeping the other fields of the existing property, such as stored
     * metadata.
     */
    private void storeKnowledgeArticleIdInContentProperties(String knowledgeArticleId,
                                                            String pageId, String urlName) throws Exception {
        SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(pageId);

        if (salesforceArticlePropertyBean == null) {
            salesforceArticlePropertyBean = new SalesforceArticlePropertyBean.Builder()
                    .knowledgeArticleId(knowledgeArticleId)
                    .pageId(pageId)
                    .urlName(urlName)
                    .build();
        } else {
            salesforceArticlePropertyBean.setKnowledgeArticleId(knowledgeArticleId);
            salesforceArticlePropertyBean.setPageId(pageId);
            salesforceArticlePropertyBean.setUrlName(urlName);
        }

        zPropertyStorageAccessor.setArticle(pageId, salesforceArticlePropertyBean);
    }

    /**
     * Writes the outcome of a publish into content properties. The single date and random
     * transaction id are shared by the publication entries and the history record, so the two can
     * be matched later.
     */
    @Override
    public void storeContentProperties(ZPagePublishBean zPagePublishRequest, Page page) throws Exception {
        SalesforcePublishBean salesforcePublishBean = (SalesforcePublishBean) zPagePublishRequest;
        //Define transactionId
        Date publicationDate = new Date();
        UUID transactionId = UUID.randomUUID();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        List<HistoryTranslationBean> publishedLanguages = new LinkedList<>();

        //When theres an error we dont store SFDC dependant metadata
        if (!zPagePublishRequest.isError()) {
            SalesforceArticlePropertyBean salesforceArticlePropertyBean =
                    (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(page.getIdAsString());

            if (salesforceArticlePropertyBean == null) {
                salesforceArticlePropertyBean = new SalesforceArticlePropertyBean.Builder()
                        .knowledgeArticleId(salesforcePublishBean.getKnowledgeArticleId())
                        .pageId(page.getIdAsString())
                        .urlName(salesforcePublishBean.getUrlName())
                        .build();
            } else {
                salesforceArticlePropertyBean.setKnowledgeArticleId(salesforcePublishBean.getKnowledgeArticleId());
                salesforceArticlePropertyBean.setPageId(page.getIdAsString());
                salesforceArticlePropertyBean.setUrlName(salesforcePublishBean.getUrlName());
            }

            zPropertyStorageAccessor.setArticle(page.getIdAsString(), salesforceArticlePropertyBean);
        }

        //Build attachments
        boolean writeAttachments = false;

        SalesforceAttachmentsPropertyBean.Builder salesforceAttachmentsPropertyBeanBuilder
                = new SalesforceAttachmentsPropertyBean.Builder();

        // Only attachments that received an external Salesforce id are recorded. If none did, the
        // attachments property is not written and keeps its previous value.
        for (ZPublishedAttachmentBean zpublishedAttach : zPagePublishRequest.getAttachments()) {

            if (zpublishedAttach.getExternalAttachmentId() == null) {
                continue;
            }

            writeAttachments = true;

            SalesforceAttachmentBean salesforceAttachmentBean = new SalesforceAttachmentBean.Builder()
                    .confluenceAttachmentId(Long.toString(zpublishedAttach.getConfluenceAttachmentId()))
                    .salesforceAttachmentId(zpublishedAttach.getExternalAttachmentId())
                    .lastModificationDate(zpublishedAttach.getLastModificationDate())
                    .build();

            salesforceAttachmentsPropertyBeanBuilder.addAttachment(salesforceAttachmentBean);
        }

        if (writeAttachments) {
            SalesforceAttachmentsPropertyBean salesforceAttachmentsPropertyBean = salesforceAttachmentsPropertyBeanBuilder.build();
            zPropertyStorageAccessor.setAttachments(page.getIdAsString(), salesforceAttachmentsPropertyBean);
        }

        //Craft publications
        SalesforcePublicationsPropertyBean.Builder salesforcePublicationsPropertyBeanBuilder =
                new SalesforcePublicationsPropertyBean.Builder();

        boolean writePublications = false;
        boolean isError = false;
        String errorMessage = null;

        if (salesforcePublishBean.getTranslations() != null && !salesforcePublishBean.getTranslations().isEmpty()) {
            SalesforceTranslationBean salesforceTranslationBean =
                    (SalesforceTranslationBean) salesforcePublishBean.getTranslations().get(0);

            //Store in BulkPublish AO KB info
            if (salesforcePublishBean.isFromBulk()) {
                bulkPublicationStatusEntityService.salesforceUpsert(Long.toString(page.getSpace().getId()), Long.toString(page.getId()),
                        salesforcePublishBean.getMasterArticleId(),
                        salesforcePublishBean.getKnowledgeArticleId(), salesforceTranslationBean.getLanguage(),
                        salesforceTranslationBean.getErrorMessage(), "PUBLISH");
            }
            // The language goes into the history record whether it succeeded or failed, together
            // with its draft and error flags.
            publishedLanguages.add(new HistoryTranslationBean(salesforceTranslationBean.getLanguage(),
                    salesforceTranslationBean.isDraft(), salesforceTranslationBean.isError(), salesforceTranslationBean.getErrorMessage()));

            // A successful translation produces a publication entry. The per-language entry stores
            // the user's name, while the top-level publishedBy below stores the user key, and
            // "Anonymous" when no user is authenticated.
            if (!salesforceTranslationBean.isError()) {
                // The OR-assignment with true simply sets the flag.
                writePublications |= true;

                SalesforcePublicationBean salesforcePublicationBean = new SalesforcePublicationBean.Builder()
                        .language(salesforceTranslationBean.getLanguage())
                        .lastPublishedVersion(Integer.toString(page.getVersion()))
                        .publishedBy(user != null ? user.getName() : "Anonymous")
                        .publishedDate(publicationDate)
                        .transactionId(transactionId)
                        .updatedDate(publicationDate)
                        .contentMd5(salesforceTranslationBean.getContentmd5())
                        .sfdcFields(new SalesforceKavFields.Builder()
                                .fromJson(salesforceTranslationBean.getSalesforceFields()).build())
                        .knowledgeArticleVersionId(salesforceTranslationBean.getKnowledgeArticleVersionId())
                        .build();

                // The top-level publication fields repeat the values of the single language entry
                // and add the knowledge article id.
                salesforcePublicationsPropertyBeanBuilder.language(salesforceTranslationBean.getLanguage());
                salesforcePublicationsPropertyBeanBuilder.lastPublishedVersion(page.getVersion());
                salesforcePublicationsPropertyBeanBuilder.publishedBy(user != null ? String.valueOf(user.getKey()) : "Anonymous");
                salesforcePublicationsPropertyBeanBuilder.publishedDate(publicationDate);
                salesforcePublicationsPropertyBeanBuilder.transactionId(transactionId);
                salesforcePublicationsPropertyBeanBuilder.updatedDate(publicationDate);
                salesforcePublicationsPropertyBeanBuilder.contentMd5(salesforceTranslationBean.getContentmd5());
                salesforcePublicationsPropertyBeanBuilder.sfdcFields(new SalesforceKavFields.Builder()
                        .fromJson(salesforceTranslationBean.getSalesforceFields()).build());
                salesforcePublicationsPropertyBeanBuilder.knowledgeArticleVersionId(salesforceTranslationBean.getKnowledgeArticleVersionId());
                salesforcePublicationsPropertyBeanBuilder.knowledgeArticleId(salesforcePublishBean.getKnowledgeArticleId());
                salesforcePublicationsPropertyBeanBuilder.addPublication(salesforcePublicationBean);
            } else {
                // A failed translation leaves publications untouched and gives the history record
                // a fixed error message in place of the Salesforce one.
                isError = true;
                errorMessage = "Failed to publish page to Salesforce";
            }

        }

        //Store in ContentProperties Publications info
        if (writePublications) {
            zPropertyStorageAccessor.setPublications(page.getIdAsString(),
                    salesforcePublicationsPropertyBeanBuilder.build());
        }


        //Craft history record
        HistoryRecordBean.Builder historyRecordBeanBuilder = new HistoryRecordBean.Builder()
                .actionDate(publicationDate)
                .transactionId(transactionId)
                .user(user != null ? user.getName() : "Anonymous")
                .version(Integer.toString(page.getVersion()))
                .action("PUBLISH")
                .translations(publishedLanguages);


        // The history error flag comes only from the translation. With no translations, the record
        // has no languages and is not marked as an error.
        if (isError) {
            historyRecordBeanBuilder = historyRecordBeanBuilder.error(true).errorMessage(errorMessage);
        }

        HistoryRecordBean historyRecordBean = historyRecordBeanBuilder.build();

        // History only grows: each publish appends one record to the existing list, or starts a
        // new list.
        HistoryPropertyBean hbean = (HistoryPropertyBean) zPropertyStorageAccessor.getHistory(page.getIdAsString());

        if (hbean == null) {
            hbean = new HistoryPropertyBean.Builder().addHistoryRecord(historyRecordBean).build();
        }else {
            hbean.addHistoryRecord(historyRecordBean);

        }
        zPropertyStorageAccessor.setHistory(page.getIdAsString(), hbean);

        logger.debug("Content properties stored...");
    }

    /**
     * Supplies the Salesforce-specific meta bean that targetParticularCreateMeta later fills and
     * casts.
     */
    @Override
    public ZPageMeta buildCretateMetaBean() {
        return new SalesforceCreateMeta();
    }

    /**
     * Rebuilds a publish result for the page from stored properties and not from Salesforce. The
     * error state and languages come from the last PUBLISH history record, and the warning comes
     * from the inherited fields.
     */
    @Override
    public ZPagePublishBean buildSummary(Page page) throws Exception {
        SalesforcePublishBean salesforcePublishBean = new SalesforcePublishBean();
        salesforcePublishBean.setPageId(page.getIdAsString());

        SalesforceArticlePropertyBean salesforceArticlePropertyBean =
                (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(page.getIdAsString());

        SalesforcePublicationBean publicationBean = salesforceVersionsUtils.getDefaultLanguagePublicationBeanFromPageId(page.getIdAsString());

        if (salesforceArticlePropertyBean != null) {
            HistoryPropertyBean historyPropertyBean = (HistoryPropertyBean) zPropertyStorageAccessor.getHistory(page.getIdAsString());

            // Whenever an article property exists, a history property must also exist, because
            // getHistory is dereferenced without a null check.
            Collection<HistoryRecordBean> history = historyPropertyBean.getHistory();

            Iterator<HistoryRecordBean> itr = history.iterator();

            HistoryRecordBean lastEntryHistory = null;

            // The whole collection is scanned and the last PUBLISH record in iteration order is
            // kept. For a history of PUBLISH, MAKE_ONLINE, PUBLISH, the second PUBLISH is chosen.
            while (itr.hasNext()) {
                HistoryRecordBean historyRecordBean = itr.next();

                if ((historyRecordBean.getAction().equals("PUBLISH") || historyRecordBean.getAction().equals("PUBLISH"))) {
                    lastEntryHistory = historyRecordBean;
                }
            }

            if (lastEntryHistory != null) {
                salesforcePublishBean.setError(lastEntryHistory.isError());
                salesforcePublishBean.setErrorMessage(lastEntryHistory.getErrorMessage());
                salesforcePublishBean.setKnowledgeArticleId(salesforceArticlePropertyBean.getKnowledgeArticleId());

                // One translation bean is created per language in that record, each carrying that
                // language's error state.
                for (HistoryTranslationBean historyTranslationBean : lastEntryHistory.getTranslations()) {
                    SalesforceTranslationBean salesforceTranslationBean = new SalesforceTranslationBean();
                    salesforceTranslationBean.setLanguage(historyTranslationBean.getLocale());
                    salesforceTranslationBean.setError(historyTranslationBean.isError());
                    salesforceTranslationBean.setErrorMessage(historyTranslationBean.getErrorMessage());
                    // Every language gets a Lightning URL built from the default-language
                    // publication's version id and a preview access token, so a default-language
                    // publication must exist whenever the record has languages.
                    salesforceTranslationBean.setUrl(
                            ZPublishUtils.buildLightningArticleUrl(zkbApplicationPropertiesUtil.getInstanceUrl(),
                                    this.salesforceVersionsUtils.getKnowledgeObjectName(),
                                    publicationBean.getKnowledgeArticleVersionId(),
                                    salesforceRequestService.getPreviewAccessToken()));

                    salesforcePublishBean.addTranslation(salesforceTranslationBean);
                }
            }
        } else {
            // With no article property the page counts as unpublished, and the current inherited
            // status text becomes the error message.
            salesforcePublishBean.setError(true);
            salesforcePublishBean.setErrorMessage(this.status);
        }

        // The warning from the last publish, such as a failure to add promoted search terms, is
        // carried into the summary.
        if (warning) {
            salesforcePublishBean.setWarning(true);
            salesforcePublishBean.setWarningMessage(warningStatus);
        }

        return salesforcePublishBean;
    }

    /**
     * Fetches the license state from Salesforce and returns the raw response when it is usable.
     * Example: a response with status "Disabled" throws the expiry message, while a response with
     * no status attribute is returned unchanged.
     */
    @Override
    public JSONObject getAndValidateLicense() throws Exception {
        JSONObject response = null;

        try {
            response = salesforceRequestService.isSfdcLicensed();
            if (!response.isNull(LICENSE_STATUS_ATTR) &&
                    (response.getString(LICENSE_STATUS_ATTR).equals(LICENSE_SUSPENDED)
                            || response.getString(LICENSE_STATUS_ATTR).equals(LICENSE_EXPIRED))) {
                throw new Exception("Your quataTia Knowledge:Bridge license has expired");
            }
        } catch (ZResponseErrorException exe) {
            // Only HTTP 404 and 403 are turned into the package-access message. Any other response
            // error is rethrown as is. The expiry exception is a plain Exception, so it is not
            // caught here and propagates unchanged.
            if (exe.getStatusCode() == 404 || exe.getStatusCode() == 403) {
                throw new Exception("Unable to access Knowledge:Bridge package components in Salesforce.  " +
                        "Please make sure the package is installed and the Integration User has access to package components");
            } else {
                throw exe;
            }
        }

        return response;
    }

    /**
     * The article is made online first, so a history record is written only when that call
     * succeeds. The returned bean carries the page id.
     */
    public ZPagePublishBean publishAsOnline(long pageId, String articleId) throws Exception {
        // The bean only carries the page id. It is not filled with error or translation details.
        SalesforcePublishBean salesforcePublishBean = new SalesforcePublishBean();
        salesforcePublishBean.setPageId(Long.toString(pageId));

        this.salesforceRequestService.publishArticleAsOnline(articleId);

        HistoryRecordBean.Builder builder = new HistoryRecordBean.Builder();

        // The page must exist, because its version and id are used without a null check.
        Page page = this.pageManager.getPage(pageId);

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        UUID transactionId = UUID.randomUUID();

        // The MAKE_ONLINE record has no language list and no error flag. It only notes who acted,
        // when, and on which page version.
        HistoryRecordBean historyRecordBeanBuilder = builder
                .user((user != null ? user.getName() : "Anonymous"))
                .transactionId(transactionId)
                .version(Integer.toString(page.getVersion()))
                .action("MAKE_ONLINE")
                .actionDate(new Date())
                .build();

        HistoryPropertyBean historyPropertyBean = (HistoryPropertyBean) this.zPropertyStorageAccessor.getHistory(page.getIdAsString());

        if (historyPropertyBean == null) {
            historyPropertyBean = new HistoryPropertyBean.Builder().addHistoryRecord(historyRecordBeanBuilder).build();
        }else
        {
            historyPropertyBean.addHistoryRecord(historyRecordBeanBuilder);
        }

        this.zPropertyStorageAccessor.setHistory(page.getIdAsString(), historyPropertyBean);

        return salesforcePublishBean;
    }

    /**
     * Builds one record per Salesforce data category group. Only the first top category of a group
     * is expanded, recursively through all of its child categories. Groups without top categories
     * are added with no children.
     */
    public List<SalesforceDataCategoryRecord> getSalesforceCategories() throws Exception {

        List<SalesforceDataCategoryRecord> categories = new ArrayList<>();

        JSONObject groupsAndCategories = salesforceRequestService.getGroupsAndCategories();

        JSONArray categoryGroups = groupsAndCategories.getJSONArray("categoryGroups");

        for (int i = 0; i < categoryGroups.length(); i++) {
            String label = categoryGroups.getJSONObject(i).getString("label");
            String name = categoryGroups.getJSONObject(i).getString("name");

            SalesforceDataCategoryRecord salesforceDataCategoryRecord = new SalesforceDataCategoryRecord(label, name);

            if (categoryGroups.getJSONObject(i).has("topCategories") &&
                    categoryGroups.getJSONObject(i).getJSONArray("topCategories").length() > 0) {
                JSONArray topCategories = categoryGroups.getJSONObject(i).getJSONArray("topCategories");

                salesforceDataCategoryRecord.addCategory(getSalesforceCategories(1, topCategories.getJSONObject(0)));
            }

            categories.add(salesforceDataCategoryRecord);
        }

        return categories;
    }

    /**
     * Keeps the record types whose SobjectType matches the article type plus "__kav", ignoring
     * case. Example: articleType "Knowledge" matches "knowledge__kav". A null result or a
     * totalSize of 0 gives an empty list.
     */
    private List<SalesforceRecordType> getSalesforceRecordTypes(String articleType) throws Exception {
        List<SalesforceRecordType> recordTypes = new ArrayList<>();

        JSONObject result = salesforceRequestService.getRecordTypes();

        if (result != null && result.getInt("totalSize") > 0) {
            JSONArray records = result.getJSONArray("records");

            for (int i = 0; i < records.length(); i++) {
                String id = records.getJSONObject(i).getString("Id");
                String name = records.getJSONObject(i).getString("Name");
                String sObjectType = records.getJSONObject(i).getString("SobjectType");

                if (sObjectType.equalsIgnoreCase(articleType + "__kav")) {
                    recordTypes.add(new SalesforceRecordType(id, name));
                }
            }
        }

        return recordTypes;
    }

    /**
     * Recursively converts a category and all its descendants into nested records. Each category
     * object must contain a childCategories array, or getJSONArray throws.
     */
    private SalesforceDataCategoryRecord getSalesforceCategories(int level, JSONObject groupsAndCategories) {
        SalesforceDataCategoryRecord salesforceDataCategoryRecord = null;

        if (groupsAndCategories != null) {
            String label = groupsAndCategories.getString("label");
            String name = groupsAndCategories.getString("name");

            salesforceDataCategoryRecord = new SalesforceDataCategoryRecord(label, name);

            JSONArray childCategories = groupsAndCategories.getJSONArray("childCategories");

            for (int i = 0; i < childCategories.length(); i++) {
                salesforceDataCategoryRecord.addCategory(
                        getSalesforceCategories(level + 1, childCategories.getJSONObject(i)));
            }

        }

        return salesforceDataCategoryRecord;
    }

    /**
     * Uses the configured article type's name, whereas the create metadata uses its object name.
     */
    private String getArticleTypeName() {
        SalesforceGeneralSettingsBean generalSettingsBean = zSettingsService.getGeneralSettings();

        return generalSettingsBean.getArticleType().getName();
    }
}
