/*
 * Exposes the REST endpoints under "bulk" that publish a whole Confluence space. A client can
 * queue a background summary task with validate and poll it by monitoring id through status, read
 * the space summary, start a bulk publish and then poll get-progress, cancel a bulk publish, or
 * fetch the space's page tree. The progress, summary and tree data come from the injected
 * managers, and every successful response carries no-store cache control.
 */
package com.quatatia.confluence.kb.rest.internal;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.quatatia.confluence.kb.beans.ZBulkPublishProgressBean;
import com.quatatia.confluence.kb.beans.ZBulkSummaryRequest;
import com.quatatia.confluence.kb.beans.ZSpaceSummary;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;
import com.quatatia.confluence.kb.bulk.ZBulkSpaceSummaryManager;
import com.quatatia.confluence.kb.event.CancelBulkPublishEvent;
import com.quatatia.confluence.kb.salesforce.bulk.SalesforceBulkSpaceSummaryService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.task.ZTasksOperationManager;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

import java.util.HashMap;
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

@Path("bulk")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class ZBulkRest {

	// Supplies the task handler that runs summary tasks and reports their status by monitoring id.
	private ZTasksOperationManager zTasksOperationManager;
	private ZBulkPublishManager zBulkPublishManager;
	// The read side of the space summary, used by getSummary; the Salesforce summary service below
	// is the task that validate queues.
	private ZBulkSpaceSummaryManager zBulkSpaceSummary;
	private SalesforceBulkSpaceSummaryService salesforceBulkSpaceSummary;
	private SpaceManager spaceManager;
	private ZPageTreeService zPageTreeService;
	private SalesforcePublishService salesforcePublishService;
	private ClusterManager clusterManager;

	@Inject
	public ZBulkRest(ZBulkPublishManager zBulkPublishManager, SpaceManager spaceManager,
			ZTasksOperationManager zTasksOperationManager, ZBulkSpaceSummaryManager zBulkSpaceSummary,
			SalesforceBulkSpaceSummaryService salesforceBulkSpaceSummary, ZPageTreeService zPageTreeService,
			SalesforcePublishService salesforcePublishService, ClusterManager clusterManager) {
		this.salesforceBulkSpaceSummary = salesforceBulkSpaceSummary;
		this.salesforcePublishService = salesforcePublishService;
		this.zBulkPublishManager = zBulkPublishManager;
		this.spaceManager = spaceManager;
		this.zBulkSpaceSummary = zBulkSpaceSummary;
		this.zTasksOperationManager = zTasksOperationManager;
		this.zPageTreeService = zPageTreeService;
		this.clusterManager = clusterManager;
	}

	@GET
	@Path("get-progress")
	public Response getProgress(@QueryParam("sleep") Boolean sleep) throws IllegalArgumentException, Exception {
		// A missing sleep parameter is treated as false.
		return Response.ok(getProgressStatus(Boolean.TRUE.equals(sleep))).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	// Shared by getProgress and start, so both endpoints return the same kind of progress bean.
	private ZBulkPublishProgressBean getProgressStatus(boolean sleep) throws Exception {
		return zBulkPublishManager.buildProgressResults(sleep);
	}

	@PUT
	@Path("validate")
	public Response validate(@QueryParam("spaceKey") String spaceKey) {
		ZBulkSummaryRequest zbsr = new ZBulkSummaryRequest();
		zbsr.setSpaceKey(spaceKey);
		// Queues the summary task and returns at once with the id that the client passes to
		// status/{monitoringId}.
		int monitoringId = zTasksOperationManager.getHandler().process(salesforceBulkSpaceSummary, zbsr);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("monitoringId", monitoringId);
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@GET
	@Path("status/{monitoringId}")
	public Response getStatus(@PathParam("monitoringId") String monitoringId) throws Exception {
		// A non-numeric id such as "abc" throws NumberFormatException, which propagates instead of
		// producing a 400.
		int nMonitoringId = Integer.parseInt(monitoringId);
		String status = zTasksOperationManager.getHandler().getStatus(nMonitoringId);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@GET
	@Path("summary")
	public Response getSummary(@QueryParam("spaceKey") String spaceKey) throws Exception {
		ZSpaceSummary zsummary = zBulkSpaceSummary.getSpaceSummary(spaceKey);
		return Response.ok(zsummary).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@PUT
	@Path("start")
	public Response start(@QueryParam("spaceKey") String spaceKey, @QueryParam("draftNewOption") String draftNewOption,
			@QueryParam("draftExistentOption") String draftExistentOption,
			@QueryParam("bulkNotAllowConfluenceLinks") Boolean bulkNotAllowConfluenceLinks,
			@QueryParam("bulkNotAllowUnsupportedMacros") Boolean bulkNotAllowUnsupportedMacros,
			@QueryParam("sleep") Boolean sleep) throws Exception {
		 // The license is validated first, so an invalid license fails the call before the space
		 // is looked up.
		 this.salesforcePublishService.getAndValidateLicense();
		Space space = spaceManager.getSpace(spaceKey);
		// An unknown space key gets a 400 response with a plain-text message.
		if (space == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("invalid Space").type(MediaType.TEXT_PLAIN)
					.build();
		}
		ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();
		// The option parameters are passed on as received and are null when the client omits them.
		zBulkPublishManager.perform(space, remoteUser, draftNewOption, draftExistentOption,
				bulkNotAllowConfluenceLinks, bulkNotAllowUnsupportedMacros);
		// Progress is returned right after the start, so the client can begin polling
		// get-progress.
		return Response.ok(getProgressStatus(Boolean.TRUE.equals(sleep))).cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@PUT
	@Path("cancel")
	public Response cancel() throws Exception {
		 // Cancellation is published through the cluster manager as an event with an empty map
		 // instead of calling the publish manager directly.
		 clusterManager.publishEvent(new CancelBulkPublishEvent(new HashMap<>()));
		return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
	}

	@GET
	@Path("tree")
	public Response getTree(@QueryParam("spaceKey") String spaceKey,
			@QueryParam("mode") String mode) throws IllegalArgumentException, Exception {
		Space space = spaceManager.getSpace(spaceKey);
		if (space == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("invalid Space").type(MediaType.TEXT_PLAIN)
					.build();
		}
		// The mode parameter is passed through unchanged.
		return Response.ok(this.zPageTreeService.getSpaceTree(space, false, mode))
				.cacheControl(CacheControl.valueOf("no-store")).build();
	}
}
