/*
 * Serves the space setup wizard under "wizard": saving a space's settings, listing its most
 * popular labels, resetting the space and reporting the reset job's state. saveConfig and
 * resetSpace require the caller to hold ADMINISTER on the space through canAdminister and answer
 * 403 otherwise, while the label and job-info endpoints make no permission check. Saved settings
 * have channels, roles and both behaviors forced to fixed values before they reach property
 * storage.
 */
package com.quatatia.confluence.kb.rest.internal;

import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.quatatia.confluence.kb.salesforce.backup.KBResetSpace;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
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

@Path("wizard")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class ZWizardRest {
	// Collaborators are injected once and never reassigned.
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	private final SpaceManager spaceManager;
	private final LabelManager labelManager;
	private final KBResetSpace kbResetSpace;
	private final PermissionManager permissionManager;

	@Inject
	public ZWizardRest(ZPropertyStorageAccessor zPropertyStorageAccessor, SpaceManager spaceManager, LabelManager labelManager, KBResetSpace kbResetSpace, PermissionManager permissionManager) {
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
		this.spaceManager = spaceManager;
		this.labelManager = labelManager;
		this.kbResetSpace = kbResetSpace;
		this.permissionManager = permissionManager;
	}

	@POST
	@Path("save-config/{spaceKey}")
	public Response saveConfig(@PathParam("spaceKey") String spaceKey, SpaceSettingsPropertyBean spaceSettingsPropertyBean) throws IllegalArgumentException, Exception {
		// An unknown space key gives a null space, which canAdminister treats as no permission, so
		// the answer is 403 rather than 404.
		if(!canAdminister(spaceManager.getSpace(spaceKey))) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			// Whatever the client sent for channels, roles and both behaviors is overwritten: the
			// lists become empty and both behaviors become "free".
			List<String> emptyList = Collections.emptyList();
			spaceSettingsPropertyBean.setChannels(emptyList);
			spaceSettingsPropertyBean.setRoles(emptyList);
			spaceSettingsPropertyBean.setPublishBehavior("free");
			spaceSettingsPropertyBean.setBehavior("free");
			// Promoted search terms follow the publishLabels flag, e.g. publishLabels true turns
			// them on.
			spaceSettingsPropertyBean.setUseLabelsAsPromotedSearchTerms( spaceSettingsPropertyBean.publishLabels() );
			zPropertyStorageAccessor.setSpaceSettings(spaceKey, spaceSettingsPropertyBean);
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure while setting fields or storing the bean becomes a 400 carrying the
			// exception message as plain text.
			return  Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type("text/plain").build();
		}
		return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
	}
	
	@GET
	@Path("confluence-labels/{spaceKey}")
	public Response getConfluenceLabels(@PathParam("spaceKey") String spaceKey) throws IllegalArgumentException, Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Collection<Map<String, String>> labels = new ArrayList<Map<String, String>>();
		try {
			List<LabelSearchResult> labelsResult = labelManager.getMostPopularLabelsInSpace(spaceKey);
			// When the manager returns null, the response is an empty JSON object with neither a
			// size nor a labels key.
			if(labelsResult != null) {
				result.put("size", labelsResult.size());
				for(LabelSearchResult label : labelsResult) {
					Map<String, String> labelMap = new HashMap<String, String>();
					// Ids are sent as strings, and String.valueOf turns a null name into the text
					// "null".
					labelMap.put("id", String.valueOf(label.getLabel().getId()));
					labelMap.put("name", String.valueOf(label.getLabel().getName()));
					labels.add(labelMap);
				}
				result.put("labels", labels);
			}
		} catch(Exception e) {
			e.printStackTrace();
			return  Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type("text/plain").build();
		}
		
		return Response.ok(result).cacheControl(CacheControl.valueOf("no-store")).build();
	}
	
	@PUT
	@Path("reset-space/{spaceKey}")
	public Response resetSpace(@PathParam("spaceKey") String spaceKey, @QueryParam("backup") Boolean backup, @QueryParam("data") Boolean data) throws Exception {
		Space space = spaceManager.getSpace(spaceKey);
		if(space == null) {
			// An unknown key throws here, unlike saveConfig, which answers 403 for the same case.
			throw new Exception("Invalid space key '" + spaceKey + "'");
		}
		
		if(!canAdminister(space)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// Missing query parameters count as false, since Boolean.TRUE.equals(null) is false; e.g.
		// ?backup=true with no data flag resets with a backup and data false.
		kbResetSpace.reset(space, Boolean.TRUE.equals(backup), Boolean.TRUE.equals(data));
		return Response.ok().cacheControl(CacheControl.valueOf("no-store")).build();
	}
	
	@GET
	@Path("job-info")
	public Response getJobInfo() {
		// The body is the toString text of the job info, not a JSON-mapped object.
		return Response.ok(kbResetSpace.getJobInfo().toString()).cacheControl(CacheControl.valueOf("no-store")).build();
	}
	
	private boolean canAdminister(Space space) {
		// A null space returns false before permissionManager is called, so callers can pass the
		// result of getSpace directly.
		return space != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space);
	}
	
	// Builds a Page object in the given space without storing it, linking the parent only when one
	// is given.
	private Page createPage(String spaceKey, String title, Page parent) {
		Page page = new Page();
		page.setTitle(title);
		page.setSpace(spaceManager.getSpace(spaceKey));
		if(parent != null) {
			page.setParentPage(parent);
		}
		return page;
	}
}
