/*
 * Exposes JSON REST endpoints under "content" that read publish metadata and summaries for a page,
 * start publish and update jobs, delete a publication, validate a publish request and mark an
 * article online. Publish, update, delete and online calls first find the page's space from the
 * path id and require both configured space settings and the caller's membership in that space's
 * groups, throwing otherwise. Publish and update hand the request to the task handler and return
 * only a monitoringId, which clients then poll through process/{monitoringId}/status. Every
 * response carries no-store, so browsers and proxies do not reuse stale job or metadata results.
 */
package com.quatatia.confluence.kb.rest.internal;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZValidationBean;
import com.quatatia.confluence.kb.exceptions.UserIsNotAllowedToPerformOperationsException;
import com.quatatia.confluence.kb.permission.ZPermissionManager;
import com.quatatia.confluence.kb.publish.ZValidationService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceUpgradeService;
import com.quatatia.confluence.kb.task.ZTasksOperationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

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

import org.apache.commons.lang.StringUtils;

@Path("content")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZPublishRest  {

	// Collaborators are set once by the constructor and only read afterwards.
	private SalesforcePublishService salesforcePublishService;
	private SalesforceDeleteService salesforceDeleteService;
	private SalesforceUpgradeService salesforceUpgradeService;
	private ZTasksOperationManager zTaskManager;
	private ZValidationService zValidationService;
	private ZPermissionManager zPermissionManager;
	private SpaceManager spaceManager;

	@Inject
	public ZPublishRest(SalesforcePublishService salesforcePublishService,
						SalesforceDeleteService salesforceDeleteService,
						SalesforceUpgradeService salesforceUpgradeService,
						ZTasksOperationManager zTaskManager,
						ZValidationService zValidationService,
						ZPermissionManager zPermissionManager,
						SpaceManager spaceManage) {
		this.salesforcePublishService = salesforcePublishService;
		this.salesforceDeleteService = salesforceDeleteService;
		this.salesforceUpgradeService = salesforceUpgradeService;
		this.zTaskManager = zTaskManager;
		this.zValidationService = zValidationService;
		this.zPermissionManager = zPermissionManager;
		this.spaceManager = spaceManage;
	}
 	@GET
 	@Path("{contentId}/page-createmeta") 	
 	public Response pageInfoCreateMeta(@PathParam("contentId") String contentId) throws Exception{
		long lcontentId = 0;
		String spaceKey = null;
		// The path segment serves as either a content id or a space key: all-digit input is parsed
		// as an id with no space key, anything else is passed on as a space key with id 0, e.g.
		// "12345" gives (12345, null) and "DOCS" gives (0, "DOCS"); a digit string too long for a
		// long makes parseLong throw NumberFormatException.
		if(StringUtils.isNumeric(contentId)) {
			lcontentId = Long.parseLong(contentId);
		} else {
			spaceKey = contentId;
		}
 		ZPageMeta zPageCreateMeta = salesforcePublishService.pageCreateMeta(lcontentId, spaceKey);
 		return Response.ok(zPageCreateMeta).cacheControl(CacheControl.valueOf("no-store")).build();
 	}
 	
 	@GET
 	@Path("{contentId}/page-editmeta")
	public Response pageInfoEditMeta(@PathParam("contentId") String contentId) throws Exception{
		// Only numeric ids are accepted here; any other value throws NumberFormatException out of
		// the method.
		long lcontentId = Long.parseLong(contentId);
 		ZPageMeta zeditMeta = salesforceUpgradeService.pageEditMeta(lcontentId);
		return Response.ok(zeditMeta).cacheControl(CacheControl.valueOf("no-store")).build();
	}
  
 	// Steps run in order: resolve the space and check access, check that the body's page id
 	// parses, replace it with the path id, check the license, then queue the job.
 	@POST
	@Path("{contentId}/publish")
	public Response publishPage(@PathParam("contentId") String contentId,ZPagePublishBean zPagePublishRequest) throws Exception{
		@SuppressWarnings("deprecation")
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// The space is taken from the path id, so the access check applies to the page named in
		// the URL rather than any page id in the body.
		String spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(contentId));
	  
		// Both conditions must hold; a space without configured settings blocks every user, group
		// members included.
		if(this.zPermissionManager.isSpaceSettingsConfigured(spaceKey) == false 
				|| this.zPermissionManager.doesUserBelongsToSpaceGroups(user, spaceKey) == false) {
			throw new UserIsNotAllowedToPerformOperationsException(UserIsNotAllowedToPerformOperationsException.Operation.PUBLISH_PAGE);
		}
		
	    try {
	    	// The call is made only to see whether it throws NumberFormatException on a malformed
	    	// page id, which becomes a 400 with a plain-text message.
	    	zPagePublishRequest.getPageId();
	    } catch (NumberFormatException nfe) {
	 		return  Response.status(Response.Status.BAD_REQUEST).entity("Invalid ContentId").type("text/plain").build();
	 	}
	    
	    // The path id replaces whatever the body carried, so the queued job targets the same page
	    // whose space was checked.
	    zPagePublishRequest.setPageId(contentId);
	  	// If the license check throws, the method exits before process is called and no job is
	  	// queued.
	  	salesforcePublishService.getAndValidateLicense();
	 	// The handler runs the publish service on the request and returns an id that getStatus
	 	// later takes for polling.
	 	int monitoringId = zTaskManager.getHandler().process(salesforcePublishService,zPagePublishRequest);
	  
	  	// SET monitoring id
	  	Map<String,Object> result = new HashMap<String,Object>();
	  	result.put("monitoringId", monitoringId);	  
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}

  
	// Follows the same path as publishPage but queues the upgrade service and skips the body page
	// id check; the license is still checked through the publish service.
	@PUT
	@Path("{contentId}/update")
	public Response upgradePage(@PathParam("contentId") String contentId,ZPagePublishBean zPagePublishRequest) throws Exception{
		@SuppressWarnings("deprecation")
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		String spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(contentId));
		
		if(this.zPermissionManager.isSpaceSettingsConfigured(spaceKey) == false 
				|| this.zPermissionManager.doesUserBelongsToSpaceGroups(user, spaceKey) == false) {
			throw new UserIsNotAllowedToPerformOperationsException(UserIsNotAllowedToPerformOperationsException.Operation.UPDATE_PAGE);
		}

	  	salesforcePublishService.getAndValidateLicense();
	  	zPagePublishRequest.setPageId(contentId);
	  
	  	int monitoringId = zTaskManager.getHandler().process(salesforceUpgradeService,zPagePublishRequest);	  
	  	// SET monitoring id
	  	Map<String,Object> result = new HashMap<String,Object>();
	  	result.put("monitoringId", monitoringId);
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}

 	@DELETE
 	@Path("{contentId}/delete-publication")
	public Response deletePublication(@PathParam("contentId") String contentId) throws Exception{
		@SuppressWarnings("deprecation")
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// Deletion runs within the request: the 200 is sent only after publicationDelete returns,
		// and any exception from it propagates.
		String spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(contentId));
		
		if(this.zPermissionManager.isSpaceSettingsConfigured(spaceKey) == false 
				|| this.zPermissionManager.doesUserBelongsToSpaceGroups(user, spaceKey) == false) {
			throw new UserIsNotAllowedToPerformOperationsException(UserIsNotAllowedToPerformOperationsException.Operation.DELETE_PAGE);
		}

		salesforceDeleteService.publicationDelete(contentId);	  
		return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@GET
	@Path("process/{monitoringId}/status")
	public Response getStatus(@PathParam("monitoringId") String monitoringId) throws Exception{
		// A non-numeric or out-of-range id throws NumberFormatException before the handler is
		// called.
		int nMonitoringId =  Integer.parseInt(monitoringId);
		String status = zTaskManager.getHandler().getStatus(nMonitoringId);
		// The status is read first and consumeError is then called on every poll; isError holds
		// whatever that call returns for the job.
		boolean isError = zTaskManager.getHandler().consumeError(nMonitoringId);
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status", status);
		result.put("isError", isError);
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}
 	
 	@GET
 	@Path("{contentId}/summary")
 	public Response getSummary(@PathParam("contentId") String contentId) throws Exception{
 		try {
			long lcontentId = Long.parseLong(contentId);
			ZPagePublishBean zPublishBean = salesforcePublishService.getSummary(lcontentId);
	 		return Response.ok(zPublishBean).cacheControl(CacheControl.valueOf("no-store")).build();
 		} catch (NoSuchElementException e) {
 			// A NoSuchElementException from getSummary becomes a 404 with an empty JSON object;
 			// any other exception propagates.
 			return Response.status(Response.Status.NOT_FOUND).entity(new HashMap<String, Object>()).cacheControl(CacheControl.valueOf("no-store")).build();
 		}
 	}

 	@GET
 	@Path("{contentId}/update/summary")
 	public Response getUpdateSummary(@PathParam("contentId") String contentId) throws Exception{
		long lcontentId = Long.parseLong(contentId);
 		// Unlike getSummary, no exception is mapped to 404 here, so every failure from the upgrade
 		// service propagates.
 		ZPagePublishBean zPublishBean = salesforceUpgradeService.getSummary(lcontentId);
		return Response.ok(zPublishBean).cacheControl(CacheControl.valueOf("no-store")).build();
	}

 	@POST
 	@Path("process/validate")
 	public Response validatePage(ZPagePublishBean zPagePublishRequest) throws Exception{
 	    try {
 	    	zPagePublishRequest.getPageId();
 	    } catch (NumberFormatException nfe) {
 	 		return  Response.status(Response.Status.BAD_REQUEST).entity("Invalid ContentId").type("text/plain").build();
 	 	}

 	    ZValidationBean validationResult = zValidationService.validatePage(zPagePublishRequest);
    	return Response.ok(validationResult).cacheControl(CacheControl.valueOf("no-store")).build();
 	}
 	
 	@POST
 	@Path("{contentId}/publish/{articleId}/online")
 	public Response changeDraftFlag(@PathParam("contentId") String contentId,@PathParam("articleId") String articleId,@QueryParam("locale") String locale) throws Exception{
		@SuppressWarnings("deprecation")
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// The access check uses the same PUBLISH_PAGE operation as publishPage.
		String spaceKey = spaceManager.getSpaceFromPageId(Long.parseLong(contentId));

		if(this.zPermissionManager.isSpaceSettingsConfigured(spaceKey) == false 
				|| this.zPermissionManager.doesUserBelongsToSpaceGroups(user, spaceKey) == false) {
			throw new UserIsNotAllowedToPerformOperationsException(UserIsNotAllowedToPerformOperationsException.Operation.PUBLISH_PAGE);
		}

 		// Runs in the request thread rather than through the task handler, and returns the bean
 		// produced by publishAsOnline.
 		ZPagePublishBean zPublishBean = salesforcePublishService.publishAsOnline(Long.parseLong(contentId),articleId); 		
 		return Response.ok(zPublishBean).cacheControl(CacheControl.valueOf("no-store")).build();
 	}
}
