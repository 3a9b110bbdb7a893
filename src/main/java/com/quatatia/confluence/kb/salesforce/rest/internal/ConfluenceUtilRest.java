/*
 * Returns a JSON summary of one Confluence page and its default-language Salesforce publication,
 * for display to the current user. The endpoint first checks that the caller may view the page. It
 * then combines three sources: page fields from PageManager, the URL name from the stored article
 * property, and the last-published details from the publication bean. The publication's update
 * date is formatted in the caller's own time zone, and the publisher's username is resolved to a
 * full name and an avatar when that user still exists.
 */
package com.quatatia.confluence.kb.salesforce.rest.internal;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.versions.SalesforceVersionsUtils;

import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("confluence-utils")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ConfluenceUtilRest {

    protected final Logger logger = Logger.getLogger(getClass());

    private ZPropertyStorageAccessor zPropertyStorageAccessor;
    private PageManager pageManager;
    private SalesforceVersionsUtils salesforceVersionsUtils;
    private LocaleManager localeManager;
    private FormatSettingsManager formatSettingsManager;
    private UserAccessor userAccessor;
    private PermissionManager permissionManager;

    // Each collaborator is injected once here and the fields are not reassigned anywhere else in
    // the class.
    @Inject
    public ConfluenceUtilRest(ZPropertyStorageAccessor zPropertyStorageAccessor,
                              PageManager pageManager,
                              SalesforceVersionsUtils salesforceVersionsUtils,
                              LocaleManager localeManager,
                              FormatSettingsManager formatSettingsManager,
                              UserAccessor userAccessor,
                              PermissionManager permissionManager) {

        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.pageManager = pageManager;
        this.salesforceVersionsUtils = salesforceVersionsUtils;
        this.localeManager = localeManager;
        this.formatSettingsManager = formatSettingsManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }

    @GET
    @Path ("confluence-feedback/{pageId}")
    public Response getConfluenceFeedback(@PathParam("pageId") int pageId) throws Exception {

        Page page = pageManager.getPage(pageId);
        // The permission check runs before any page or publication data is read, so a caller
        // without VIEW gets a bare 403 with nothing leaked.
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        JSONObject response = new JSONObject();

        // requireNonNull makes an id that matches no page fail here with a NullPointerException
        // instead of later inside getSpace().
        response.put("spaceName", Objects.requireNonNull(page).getSpace().getName());
        // The URL name comes from the stored Salesforce article property for the page, not from
        // the page itself.
        response.put("urlName", getArticleBeanFromPageId(page.getIdAsString()).getUrlName());
        response.put("pageTitle", page.getTitle());
        response.put("pageVersion", String.valueOf(page.getVersion()));

        SalesforcePublicationBean salesforcePublicationBean = salesforceVersionsUtils.getDefaultLanguagePublicationBeanFromPageId(page.getIdAsString());

        // Date formatting needs the caller's preferences, so a request with no authenticated user
        // ends here with a NullPointerException.
        ConfluenceUser authUser = Objects.requireNonNull(AuthenticatedUserThreadLocal.get());
        ConfluenceUserPreferences prefs = userAccessor.getConfluenceUserPreferences(authUser);

        // A formatter is built per request from the caller's time zone plus the global format
        // settings and locale, so two users can see the same stored date formatted differently.
        DateFormatter dateFormatter = new DateFormatter(prefs.getTimeZone(), formatSettingsManager, localeManager);

        response.put("lastPublishedVersion", salesforcePublicationBean.getLastPublishedVersion());
        response.put("formattedUpdatedDate", dateFormatter.formatDateTime(salesforcePublicationBean.getUpdatedDate()));
        response.put("publishedBy", salesforcePublicationBean.getPublishedBy());
        // publishedBy holds a username; if no user now has that name, the full name and avatar are
        // put as null while the raw username is still returned.
        ConfluenceUser publisher = userAccessor.getUserByName(salesforcePublicationBean.getPublishedBy());
        response.put("publishedByFullName", publisher != null ? publisher.getFullName() : null);
        response.put("publishedByAvatar", publisher != null ? userAccessor.getUserProfilePicture(publisher).getUriReference() : null);

        // no-store keeps per-user data such as the formatted date and permission-dependent content
        // out of caches.
        return Response.ok(response.toString()).cacheControl(CacheControl.valueOf("no-store")).build();
    }

    // The cast assumes the storage accessor returns the Salesforce article bean for this id; any
    // other type fails with ClassCastException.
    private SalesforceArticlePropertyBean getArticleBeanFromPageId(String pageId) throws Exception {
        return (SalesforceArticlePropertyBean) zPropertyStorageAccessor.getArticle(pageId);
    }

}
