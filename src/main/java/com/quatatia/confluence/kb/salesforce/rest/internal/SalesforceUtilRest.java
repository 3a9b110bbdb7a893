/*
 * Links Confluence pages to their Salesforce knowledge articles through REST endpoints under
 * "sfdc-utils". Most per-page endpoints look up the page's stored article property to get the
 * knowledge article id, then hand it to the request, publish or delete services that call
 * Salesforce. The bulk endpoints forward lists of page or content ids to the metadata service or
 * the bulk-unpublish manager. Change detection compares the MD5 stored in a publication bean with
 * the MD5 of the body Salesforce currently holds. Metadata updates and make-online actions append
 * an entry to the page's stored history property through generateARecordInHistory.
 */
package com.quatatia.confluence.kb.salesforce.rest.internal;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.cql.ZSearchManager;
import com.quatatia.confluence.kb.exceptions.UserIsNotAllowedToPerformOperationsException;
import com.quatatia.confluence.kb.permission.ZPermissionManager;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceBulkUnpublishContext;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceDataCategoryRecord;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceStablishMetadataRequestBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.bulk.SalesforceBulkUnpublishManager;
import com.quatatia.confluence.kb.salesforce.exceptions.ZResponseErrorException;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceMetadataServiceImpl;
import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.salesforce.request.SalesforceRequestService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceMetadata;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.utils.ZStringUtils;
import com.quatatia.confluence.kb.versions.SalesforceVersionsUtils;
import com.quatatia.confluence.kb.versions.VersionUtilsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("sfdc-utils")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class SalesforceUtilRest {

    protected final Logger logger = Logger.getLogger(getClass());

    private SalesforceBulkUnpublishManager salesforceBulkUnpublishManager;
    private SalesforceMetadataServiceImpl salesforceMetadataService;
    private SalesforceRequestService salesforceRequestService;
    private SalesforcePublishService salesforcePublishService;
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;
    private PageManager pageManager;
    private SalesforceDeleteService salesforceDeleteService;
    private SalesforceVersionsUtils salesforceVersionsUtils;
    private ZSettingsService zSettingsService;
    private ZPermissionManager zPermissionManager;
    private SpaceManager spaceManager;
    private SpaceService spaceService;
    private ContentService contentService;
    private ZSearchManager zSearchManager;

    // The versions utility and the settings service are taken from their managers once here and
    // kept for the life of the resource, rather than being looked up on each request.
    @Inject
    public SalesforceUtilRest(SalesforceMetadataServiceImpl salesforceMetadataService, SalesforceRequestService salesforceRequestService,
                              SalesforcePublishService salesforcePublishService,
                              ZPropertyStorageAccessor zPropertyStorageAccessor, PageManager pageManager,
                              SalesforceDeleteService salesforceDeleteService, VersionUtilsManager versionUtilsManager,
                              ZSettingsManager zSettingsManager,
                              ZPermissionManager zPermissionManager,
                              SpaceManager spaceManager, SpaceService spaceService,
                              ContentService contentService,
                              SalesforceBulkUnpublishManager salesforceBulkUnpublishManager,
                                ZSearchManager zSearchManager) {
        this.salesforceMetadataService = salesforceMetadataService;
        this.salesforceRequestService = salesforceRequestService;
        this.salesforcePublishService = salesforcePublishService;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.pageManager = pageManager;
        this.salesforceDeleteService = salesforceDeleteService;
        this.spaceManager = spaceManager;
        // The cast assumes the versions manager hands back the Salesforce implementation; any
        // other type fails construction with ClassCastException.
        this.salesforceVersionsUtils = (SalesforceVersionsUtils) versionUtilsManager.getSalesforceVersionUtils();
        this.zSettingsService = zSettingsManager.getSettingsService();
        this.zPermissionManager = zPermissionManager;
        this.spaceService = spaceService;
        this.contentService = contentService;
        this.salesforceBulkUnpublishManager = salesforceBulkUnpublishManager;
        this.zSearchManager = zSearchManager;

    }

    @DELETE
    @Path ("remove-metadata-bulk")
    public Response removeMetadata(@QueryParam("mode") String mode, List<String> pageIds) throws Exception {

        salesforceMetadataService.removeMetadata(pageIds, mode);

        return Response.noContent().cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @PUT
    @Path ("stablish-metadata-bulk")
    public Response stablishMetadata(@QueryParam("mode") String mode,
                                     SalesforceStablishMetadataRequestBean request) throws Exception {

        // Both the page ids and the metadata to apply come from the body bean; a successful call
        // returns 204 with no body.
        salesforceMetadataService.stablishMetadata(request.getPageIds(), request.getSalesforceMetadata(), mode);

        return Response.noContent().cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path ("metadata/all-categories")
    public Response getAllCategories() throws Exception {

        List<SalesforceDataCategoryRecord> salesforceCategories = salesforcePublishService.getSalesforceCategories();

        // A null list from the publish service marks a failed lookup and becomes a bodiless 500,
        // while an empty list is still a successful 200.
        if (salesforceCategories == null) {
            return Response.serverError().cacheControl(CacheControl.valueOf("no-store")).build();
        } else {
            return Response.ok(salesforceCategories).cacheControl(CacheControl.valueOf("no-store")).build();
        }
    }

    @GET
    @Path("detect/{pageId}")
    public Response detectChangesInSalesforce(@PathParam("pageId") String pageId) throws Exception {

        // Every stored publication of the page is checked, one per language version held in the
        // publications property.
        SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) zPropertyStorageAccessor
                .getPublications(pageId);

        Collection<SalesforcePublicationBean> lstPublications = salesforcePublicationsPropertyBean
                .getPublications();

        // The flag accumulates with OR, so one differing publication makes the result true. Every
        // publication is still queried in Salesforce, but once the flag is true the hash
        // comparison for later ones is skipped.
        Boolean changesInSalesforce = false;

        JSONObject returnJson = new JSONObject();

        for (SalesforcePublicationBean spb : lstPublications) {

            JSONObject response = salesforceRequestService.queryKnowledgeArticleVersionWithBody(spb.getKnowledgeArticleVersionId());

            // fieldBody is the name of the Salesforce field that holds the article body, and it is
            // used below as the key into the returned record.
            String fieldBody = response.getString("fieldBody");

            JSONArray records = response.getJSONArray("records");

            // A publication whose version id returns no records, or whose record has a null body,
            // is skipped and so counts as unchanged.
            if (records != null && records.length() > 0) {
                JSONObject articleInSf = records.getJSONObject(0);
                String bodyInSf = articleInSf.getString(fieldBody);

                if (bodyInSf != null) {
                    // For example, with two publications where the first stored MD5 matches its
                    // Salesforce body and the second does not, the flag goes false, then true.
                    changesInSalesforce = changesInSalesforce || !spb.getContentMd5().equals(ZStringUtils.getHashMD5(bodyInSf));
                }
            }
        }

        returnJson.put("changesInSalesforce", changesInSalesforce);

        return Response.ok(returnJson.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @POST
    @Path ("unpublish/{spaceKey}")
    public Response bulkUnpublishContents(@PathParam("spaceKey") String spaceKey,
                                         List<String> strContentIds) {
        // The space key is resolved through the API space service with no expansions; an unknown
        // key gives an empty Optional.
        Optional<Space> spaceResult = spaceService.find(new Expansion[0])
                .withKeys(spaceKey)
                .fetch();
        if (spaceResult.isPresent()) {
            // When the request has no body, contentIds stays null rather than becoming an empty
            // list, and the manager receives that null.
            List<ContentId> contentIds = null;
            if (strContentIds != null) {
                contentIds = new ArrayList<>();
                for (String strContentId : strContentIds) {
                    // All ids are converted before perform is called, so a conversion failure
                    // stops the request before any unpublish work starts.
                    contentIds.add(ContentId.deserialise(strContentId));
                }
            }
            salesforceBulkUnpublishManager.perform(
                    new SalesforceBulkUnpublishContext(spaceResult.get(), contentIds,
                            AuthenticatedUserThreadLocal.get()));
            // Returning null from a JAX-RS resource method yields a 204 No Content response.
            return null;
        }
        // The double-brace HashMap builds a one-entry map that becomes the JSON error body
        // {"message": "Invalid space key"} with status 400.
        return Response.status(Response.Status.BAD_REQUEST).entity(new JSONObject(new HashMap<String, Object>(){{put("message", "Invalid space key");}}).toString()).cacheControl(CacheControl.valueOf("no-cache, no-store")).build();
    }

    @GET
    @Path ("bulkUnpublishInfo/{spaceKey}")
    public Response bulkUnpublishInfo(@PathParam("spaceKey") String spaceKey,
                                         @QueryParam("start") String start,
                                         @QueryParam("limit") String limit) {
        // start and limit are parsed before the space lookup, so a missing or non-numeric value
        // fails with NumberFormatException even when the space key is valid.
        int iStart = Integer.parseInt(start);
        int iLimit = Integer.parseInt(limit);
        Optional<Space> spaceResult = spaceService.find(new Expansion[0])
                .withKeys(spaceKey)
                .fetch();
        if (spaceResult.isPresent()) {
            // Whatever getInfo returns for the start/limit window is sent as the entity.
            return Response.ok(salesforceBulkUnpublishManager.getInfo(spaceResult.get(), iStart, iLimit)).cacheControl(CacheControl.valueOf("no-cache, no-store")).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(new JSONObject(new HashMap<String, Object>(){{put("message", "Invalid space key");}}).toString()).cacheControl(CacheControl.valueOf("no-cache, no-store")).build();
    }

    @GET
    @Path("metadata/{pageId}")
    public Response getArticleMetadata(@PathParam("pageId") String pageId) throws Exception {

        // Metadata is always read from the article's draft version: the page id maps to the
        // knowledge article id, then to the draft version id.
        String articleVersionIdDraftId = salesforceRequestService.getKnowledgeArticleDraftId(getKnowledgeArticleId(pageId));

        JSONObject articleMetadata = salesforceRequestService.getMetadata(articleVersionIdDraftId);

        return Response.ok(articleMetadata.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @POST
    @Path("metadata/{pageId}")
    public Response setArticleMetadata(@PathParam("pageId") String pageId, SalesforceMetadata request) throws Exception {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(pageId));
        // The update is refused if the page's space has no Salesforce settings configured, or if
        // the caller is not in that space's configured groups.
        if (!this.zPermissionManager.isSpaceSettingsConfigured(spaceKey) || !this.zPermissionManager.doesUserBelongsToSpaceGroups(user, spaceKey)) {
            throw new UserIsNotAllowedToPerformOperationsException(UserIsNotAllowedToPerformOperationsException.Operation.UPDATE_METADATA);
        }

        String articleVersionIdDraftId = salesforceRequestService.getKnowledgeArticleDraftId(getKnowledgeArticleId(pageId));

        JSONObject updateArticleMetadataResponse = salesforceRequestService.setArticleMetadata(articleVersionIdDraftId, request);

        // Both the patch and the category update must report a result. Otherwise the whole
        // Salesforce response is returned as a 500 body and no history entry is written.
        if (!updateArticleMetadataResponse.has("patchResult") || !updateArticleMetadataResponse.has("updateCategoriesResult")) {
            return Response.serverError().entity(updateArticleMetadataResponse.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
        }
        HistoryRecordBean.Builder historyRecordBeanBuilder = new HistoryRecordBean.Builder();

        // Each delta entry maps a field name to a Java String[] of two values, which the cast
        // relies on, and they are passed to addMetadataField in array order.
        JSONObject delta = updateArticleMetadataResponse.getJSONObject("delta");

        Iterator<String> deltaIterator = delta.keys();

        while (deltaIterator.hasNext()) {
            String deltaKey = deltaIterator.next();
            String[] values = (String[]) delta.get(deltaKey);
            historyRecordBeanBuilder.addMetadataField(deltaKey, values[0], values[1]);
        }

        // History is written only after Salesforce accepted the change and before the version id
        // is refreshed, so a failure in that refresh still leaves the history entry in place.
        generateARecordInHistory(Objects.requireNonNull(pageManager.getPage(Long.parseLong(pageId))), historyRecordBeanBuilder,
                "UPDATE_METADATA");

        // Only ZResponseErrorException is turned into a warning inside the 200 response; any other
        // exception propagates and fails the request.
        try {
            salesforceVersionsUtils.updateKAVonDefaultLanguagePublicationBeanFromPageId(pageId, articleVersionIdDraftId);
        } catch (ZResponseErrorException e) {
            updateArticleMetadataResponse.put("warning",
                    "Unable to update SF Article Content Hash. Close the pop-up and try again. Error Details: " + e.getMessage());
        }

        return Response.ok(updateArticleMetadataResponse.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path("isDeleted/{pageId}")
    public Response isKnowledgeArticleDeletedInSalesforce(@PathParam("pageId") String pageId) throws Exception {
        // Whatever the delete service returns is serialized directly as the response entity.
        return Response.ok(salesforceDeleteService.isKnowledgeArticleDeletedInSalesforce(pageId)).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @DELETE
    @Path("deleteProperties/{contentId}")
    public Response deleteEntityProperties(@PathParam("contentId") String contentId) throws Exception {
        // The content is fetched with its version expanded before being handed to the delete
        // service; an id that finds nothing raises BadRequestException.
        Optional<Content> result = contentService.find(ExpansionsParser.parse("version"))
                .withId(ContentId.deserialise(contentId))
                .fetch();

        if (result.isPresent()) {
            Content content = result.get();
            salesforceDeleteService.deleteEntityProperties(content, true);
            return Response.noContent().cacheControl(CacheControl.valueOf("no-store")).build();
        }
        throw new BadRequestException("Invalid Content Id");
    }

    @POST
    @Path("publish/{pageId}")
    public Response publicArticleMetadata(@PathParam("pageId") String pageId) throws Exception { //make online
        // Making an article online uses the knowledge article id, not a version id.
        String knowledgeArticleId = getKnowledgeArticleId(pageId);

        salesforceRequestService.publishArticleAsOnline(knowledgeArticleId);

        // The MAKE_ONLINE history entry starts from an empty builder, so it carries only the user,
        // transaction, version, action and date fields. It is written only after the Salesforce
        // call returns.
        generateARecordInHistory(Objects.requireNonNull(pageManager.getPage(Long.parseLong(pageId))), new HistoryRecordBean.Builder(),
                "MAKE_ONLINE");

        return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path ("salesforce-feedback/{pageId}")
    public Response getSalesforceFeedback(@PathParam("pageId") String pageId) throws Exception {
        String knowledgeArticleId = getKnowledgeArticleId(pageId);

        JSONObject response = new JSONObject();

        SalesforcePublicationBean publicationBean = salesforceVersionsUtils.getDefaultLanguagePublicationBeanFromPageId(pageId);

        String savedKAV = publicationBean.getKnowledgeArticleVersionId();

        SalesforceTranslationBean salesforceTranslationBean = new SalesforceTranslationBean();
        // Starting from the saved version id and the article id, this fills the translation bean
        // with the current, draft and online version ids and their URLs.
        salesforceVersionsUtils.addKnowledgeArticleVersionIdsAndUrlsOnTranslationBean(salesforceTranslationBean, savedKAV, knowledgeArticleId);

        String currentKAV = salesforceTranslationBean.getKnowledgeArticleVersionId();

        response.put("knowledgeArticleVersionId", salesforceTranslationBean.getKnowledgeArticleVersionId());
        response.put("draftKnowledgeArticleVersionId", salesforceTranslationBean.getDraftKnowledgeArticleVersionId());
        response.put("onlineKnowledgeArticleVersionId", salesforceTranslationBean.getOnlineKnowledgeArticleVersionId());
        response.put("knowledgeArticleVersionUrl", salesforceTranslationBean.getKnowledgeArticleVersionUrl());
        response.put("draftKnowledgeArticleVersionUrl", salesforceTranslationBean.getDraftKnowledgeArticleVersionUrl());
        response.put("onlineKnowledgeArticleVersionUrl", salesforceTranslationBean.getOnlineKnowledgeArticleVersionUrl());
        // views and votes default to 0 so both keys exist even when Salesforce returns no
        // statistics records.
        response.put("views", 0);
        response.put("votes", 0);

        JSONObject salesforceFeedback = salesforceRequestService.getSalesforceFeedback(knowledgeArticleId, currentKAV);

        if (salesforceFeedback.getJSONObject("views").getJSONArray("records").length() > 0) {

            // When records exist, only the first record's ViewCount, and below its
            // NormalizedScore, is used, read as a double.
            response.put("views",
                    salesforceFeedback.getJSONObject("views").getJSONArray("records").getJSONObject(0).getDouble("ViewCount"));
        }

        if (salesforceFeedback.getJSONObject("votes").getJSONArray("records").length() > 0) {

            response.put("votes",
                    salesforceFeedback.getJSONObject("votes").getJSONArray("records").getJSONObject(0).getDouble("NormalizedScore"));
        }

        // Change detection only runs when the current version is the draft. In every other case,
        // changesInSalesforce stays false.
        response.put("changesInSalesforce", false);

        if (salesforceTranslationBean.getDraftKnowledgeArticleVersionId().equals(currentKAV)) {

            // Unlike the detect endpoint, which takes the body field name from the Salesforce
            // response, this one takes it from the general settings.
            String fieldBody = zSettingsService.getGeneralSettings().getArticleBody().getName();

            // optString yields "" when the field is missing, so a missing or empty body in
            // Salesforce is reported as changed.
            if (salesforceFeedback.getJSONObject("article").optString(fieldBody).equals("")) {
                 response.put("changesInSalesforce", true);
            } else {
                String body = salesforceFeedback.getJSONObject("article").getString(fieldBody);
                // For example, if the stored MD5 equals the MD5 of the body Salesforce returns,
                // the result is false; any difference makes it true.
                response.put("changesInSalesforce", !publicationBean.getContentMd5().equals(ZStringUtils.getHashMD5(body)));
            }
        }

        response.put("record-types", salesforceFeedback.getJSONObject("record-types"));
        response.put("article", salesforceFeedback.getJSONObject("article"));
        response.put("categories", salesforceFeedback.getJSONObject("categories"));
        // The full category tree comes from a separate Salesforce request, not from the feedback
        // response.
        response.put("allCategories", salesforceRequestService.getGroupsAndCategories());

        return Response.ok(response.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path("isSfdcLicensed")
    public Response isSfdcLicensed() throws Exception {

        JSONObject response = salesforcePublishService.getAndValidateLicense();

        return Response.ok(response.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path("totalPublishedPages")
    public Response totalPublishedPages() throws Exception {
        return Response.ok(zSearchManager.countPublishedPages()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    // The knowledge article id comes from the page's stored article property, not from Salesforce.
    private String getKnowledgeArticleId(String pageId) throws Exception {

      return getArticleBeanFromPageId(pageId).getKnowledgeArticleId();
    }

    private SalesforceArticlePropertyBean getArticleBeanFromPageId(String pageId) throws Exception {

        return (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(pageId);
    }

    // The caller's builder may already hold fields, such as metadata deltas. This method adds the
    // user name ("Anonymous" when no one is logged in), a fresh random transaction id, the page's
    // current version, the action and the current time.
    private void generateARecordInHistory(Page page, HistoryRecordBean.Builder builder, String action) throws Exception {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        UUID transactionId = UUID.randomUUID();

        HistoryRecordBean historyRecordBeanBuilder = builder
                .user(user != null ? user.getName() : "Anonymous")
                .transactionId(transactionId)
                .version(Integer.toString(page.getVersion()))
                .action(action)
                .actionDate(new Date())
                .build();

        HistoryPropertyBean historyPropertyBean =
            (HistoryPropertyBean) zPropertyStorageAccessor.getHistory(page.getIdAsString());

        // A page with no stored history gets a new history bean whose only record is this one;
        // otherwise the record is appended to the existing bean.
        if (historyPropertyBean == null) {
            historyPropertyBean = new HistoryPropertyBean.Builder()
                    .addHistoryRecord(historyRecordBeanBuilder)
                    .build();
        } else {
            historyPropertyBean.addHistoryRecord(historyRecordBeanBuilder);
        }

        // The whole history bean is written back under the page id, replacing the stored value
        // with the read copy plus the new record.
        zPropertyStorageAccessor.setHistory(page.getIdAsString(), historyPropertyBean);
    }
}
