/*
 * Serves, under "history", the publication history of a single Confluence page for the Salesforce
 * target, returned as a JSON list with no-store cache control.
 */
package com.quatatia.confluence.kb.rest.internal;

import com.quatatia.confluence.kb.beans.ZHistoryUserEntry;
import com.quatatia.confluence.kb.publish.ZHistoryManager;
import com.quatatia.confluence.kb.target.Target;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("history")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class ZHistoryRest {
	
	private ZHistoryManager zHistoryManager;

	
	@Inject
	public ZHistoryRest(ZHistoryManager zHistoryManager) {
		this.zHistoryManager = zHistoryManager;
		
	}
	
	
	@GET
	@Path("get-history/{pageId}")
	public Response pageInfoCreateMeta(@PathParam("pageId") String pageId) throws Exception {
		// The path id must parse as a long, so a value such as "12a" throws NumberFormatException;
		// the target passed is fixed to Salesforce.
		List<ZHistoryUserEntry> lstHistory = zHistoryManager.getHistory(Long.parseLong(pageId), Target.SALESFORCE);
		return Response.ok(lstHistory).cacheControl(CacheControl.valueOf("no-store")).build();
	}

}
