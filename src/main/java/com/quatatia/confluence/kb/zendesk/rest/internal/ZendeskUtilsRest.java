/*
 * A JAX-RS resource under "zendesk-utils" that serves Zendesk lookups and page-to-section
 * assignments as JSON. Read endpoints get the publish service for Target.ZENDESK from
 * ZPublishManager and cast it to ZendeskPublishService. Assignment endpoints hand their work to
 * ZendeskStablishMoveService. Every response carries Cache-Control no-store. Ids that arrive as
 * path or query strings are turned into longs first, so a missing or non-numeric value throws
 * NumberFormatException before any Zendesk call.
 */
package com.quatatia.confluence.kb.zendesk.rest.internal;

import com.quatatia.confluence.kb.publish.ZPublishManager;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskDraftResponse;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskPublishService;
import com.quatatia.confluence.kb.zendesk.publish.ZendeskStablishMoveService;
import com.quatatia.confluence.kb.zendesk.tree.ZDescendantsPageRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("zendesk-utils")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZendeskUtilsRest {

    private ZPublishManager zPublishManager;

    private ZendeskStablishMoveService zendeskStablishMoveService;

    @Inject
    public ZendeskUtilsRest(ZPublishManager zPublishManager, ZendeskStablishMoveService zendeskStablishMoveService) {
        this.zPublishManager = zPublishManager;
        this.zendeskStablishMoveService = zendeskStablishMoveService;
    }

    @GET
    @Path("categories")
    public Response getCategories() throws Exception {
        // Throws ClassCastException if the manager returns another service type for ZENDESK.
        ZendeskPublishService zpublish = (ZendeskPublishService) zPublishManager.getPublishService(Target.ZENDESK);
        return Response.ok(zpublish.getZendeskCategories()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path("sections/{categoryId}")
    public Response getSections(@PathParam("categoryId") String categoryId) throws Exception {
        ZendeskPublishService zpublish = (ZendeskPublishService) zPublishManager.getPublishService(Target.ZENDESK);
        // For example, "12a" or an empty segment throws NumberFormatException here.
        long lCategoryId = Long.parseLong(categoryId);
        return Response.ok(zpublish.getZendeskSections(lCategoryId)).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @GET
    @Path("category-description")
    public Response getCategoryDescription(@QueryParam("sectionId") String sectionId) throws Exception {
        ZendeskPublishService zpublish = (ZendeskPublishService) zPublishManager.getPublishService(Target.ZENDESK);
        long lSectionId = Long.parseLong(sectionId);
        String description = zpublish.getCategoryDescription(lSectionId);
        // Wraps the string in a JSON object {"description": ...} instead of returning it bare; a
        // null description gives a null value.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("description", description);
        return Response.ok(resultMap).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @PUT
    @Path("change-draft-flag")
    public Response changeDraftFlag(@QueryParam("pageId") String pageId, @QueryParam("articleId") String articleId,
                                    @QueryParam("locale") String locale, @QueryParam("draft") String draft) throws Exception {
        ZendeskPublishService zpublish = (ZendeskPublishService) zPublishManager.getPublishService(Target.ZENDESK);
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or "yes" draft
        // value means false; locale is passed on unchecked.
        ZendeskDraftResponse zdr = zpublish.changeDraftFlag(
                Long.parseLong(pageId), Long.parseLong(articleId), locale, Boolean.parseBoolean(draft));
        return Response.ok(zdr).cacheControl(CacheControl.valueOf("no-store")).build();
    }


    @PUT
    @Path("move-or-stablish-section")
    public Response stablishOrMoveArticle(ZendeskPublishBean zPagePublishRequest) throws
            Exception {

        // The request bean itself is sent back, showing whatever the service set on it.
        zendeskStablishMoveService.stablishOrMoveArticle(zPagePublishRequest);

        return Response.ok(zPagePublishRequest).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @PUT
    @Path("remove-section-bulk")
    public Response removeSectionToPages(List<String> pageIds) throws Exception {

        // The body is a JSON array of page id strings; the reply is an empty 200.
        zendeskStablishMoveService.removeSections(pageIds);
        return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @PUT
    @Path("stablish-section-bulk")
    public Response stablishSectionToPages(@QueryParam("sectionId")String sectionId, List<String> pageIds)
            throws Exception {

        // Unlike the read endpoints, sectionId goes through as a raw string and is not parsed
        // here.
        return Response.
                ok(zendeskStablishMoveService.stablishSections(sectionId, pageIds)).
                cacheControl(CacheControl.valueOf("no-store")).build();
    }

    @PUT
    @Path("stablish-section-descendants")
    public Response stablishSectionDescendants(List<ZDescendantsPageRequest> metaData) throws
            Exception {

        // The body is a JSON array of descendant requests, handed over in one call.
        zendeskStablishMoveService.assignDescendantsMetadata(metaData);
        return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
    }
}
