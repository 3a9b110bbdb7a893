/*
 * Template for publishing a wiki page to an external knowledge target, also run as a ZExecutable
 * task. publishPage resets the outcome flags, loads the page and renders its stored body to
 * export-view HTML. It then calls publishToTarget and storeContentProperties in that order.
 * Subclasses update the shared status, warningStatus, error and warning fields inside those hooks,
 * and the getters read them back. pageCreateMeta and getSummary likewise load a page and hand off
 * to builder hooks. A single cluster-wide named lock is exposed for callers to guard a
 * publication.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.json.jsonorg.JSONObject;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.task.ZExecutable;
import com.quatatia.confluence.kb.task.ZExecutableParameters;

import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class ZPublishService implements ZExecutable {
	
	private static final String PUBLISH_SERVICE_LOCK_SUFFIX = "_PUBLISH_SERVICE_LOCK";
	/**
	 * Built from ZPublishService itself, not the subclass, so every subclass on every cluster node
	 * shares this one lock.
	 */
	private static final String PUBLISH_SERVICE_LOCK_NAME = ZPublishService.class.getName() + PUBLISH_SERVICE_LOCK_SUFFIX;
			
	protected Logger logger = Logger.getLogger(this.getClass());
	
	protected ZRequestService zRequestService;
	protected PageManager pageManager;
	protected ZSettingsService zSettingsService;
	protected ZAttachmentsService zAttachmentsService;
	protected ZLinkService zLinkService;
	protected BulkPublicationStatusEntityService bulkPublicationStatusEntityService;
	
	/**
	 * Progress text and outcome flags; subclasses write them while the hooks run.
	 */
	protected String status;
	protected String warningStatus;
	protected boolean error;
	protected boolean warning;

	private MacroBodyConversionService macroBodyConversionService;
	private ClusterLockService clusterLockService;
	
	public ZPublishService(
			ZRequestService zRequestService,
			PageManager pageManager,
			MacroBodyConversionService macroBodyConversionService,
			ZSettingsService zSettingsService,
			ZAttachmentsService zAttachmentsService,
			ZLinkService zLinkService,
			BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
			ClusterLockService clusterLockService) {
		this.zRequestService = zRequestService;
		this.pageManager = pageManager;
		this.macroBodyConversionService = macroBodyConversionService;
		this.zSettingsService = zSettingsService;
		this.zAttachmentsService = zAttachmentsService;
		this.zLinkService = zLinkService;
		this.bulkPublicationStatusEntityService = bulkPublicationStatusEntityService;
		this.clusterLockService = clusterLockService;
		
		// Stays "Preparing..." until publishPage starts.
		this.status = "Preparing...";
		this.error = false;
		this.warning = false;
		
	}
	
	/*
	 *	Generates any needed meta-data about a page, for the 
	 *  Confluence to Knowledge Object publication.
	 */
	public final ZPageMeta pageCreateMeta(long pageId, String spaceKey) throws Exception {
		ZPageMeta zPageCreateMeta = this.buildCretateMetaBean();
		// The caller's space key is kept only when the page is missing; otherwise it is replaced
		// with the page's own key below.
		zPageCreateMeta.setSpaceKey(spaceKey);
		
		Page page = pageManager.getPage(pageId);
		
		// A missing page is not an error here; the hook still runs with the bare id.
		if (page != null) {
			zPageCreateMeta.setPageTitle(page.getTitle());
			zPageCreateMeta.setSpaceName(page.getSpace().getName());
			zPageCreateMeta.setSpaceKey(page.getSpaceKey());
		}
		
		this.targetParticularCreateMeta(zPageCreateMeta, pageId);
		
		return zPageCreateMeta;
	}

	public final ZPageMeta pageCreateMeta(long pageId) throws Exception {
		// Passes a null space key, so it stays null when the page does not exist.
		return this.pageCreateMeta(pageId, null);
	}

	/*	
	 *	Creates a Knowledge Object based on the Confluence Page body, 
	 *  with all needed settings configured previously.
	 */
	public final void publishPage(ZPagePublishBean zPagePublishRequest) throws Exception {
		// Reset at each run so a reused instance does not report the previous page's outcome.
		this.error = false;
		this.warning = false;
		this.status = "Extracting page content...";
		
		zPagePublishRequest.setError(false);
		
		Page page = pageManager.getPage(zPagePublishRequest.getPageId());
		// A plain Exception, whereas getSummary throws NoSuchElementException for the same case.
		if (page == null) {
			throw new Exception("Invalid page Id");
		}

		
		// Macros are rendered to their export view before the target hook sees the HTML.
		String bodyHtml = macroBodyConversionService.convertBodyToExportView(
				page.getBodyAsString(), 
				page.toPageContext());
		
		this.publishToTarget(zPagePublishRequest, page, bodyHtml);
		
		// Runs only after publishToTarget returns normally; an exception there skips storing
		// properties.
		this.storeContentProperties(zPagePublishRequest, page);
		
	}
	
	
	/* 
	 * Each specific implementation of this service, depending on how or where the 
	 * Knowledge Object will be targeted needs that some situations to be taken care of 
	 * independently.
	 */
	
	public abstract void targetParticularCreateMeta(ZPageMeta zPageMeta, long pageId) throws Exception;	
	public abstract void publishToTarget(ZPagePublishBean zPagePublishRequest, Page page, String bodyHtml) throws Exception;
	public abstract void storeContentProperties(ZPagePublishBean zPagePublishRequest, Page page) throws Exception;
	public abstract ZPageMeta buildCretateMetaBean();
	
	public abstract ZPagePublishBean buildSummary(Page page) throws Exception;
	
	public final ZPagePublishBean getSummary(long lPageId) throws Exception {
		Page page = pageManager.getPage(lPageId);
		if (page == null) {
			throw new NoSuchElementException("Invalid page Id");
		}
		return this.buildSummary(page);
	}
	
	/*
	 * ZExecutable Implementation
	 */
	@Override
	public final void execute(ZExecutableParameters parameters) throws Exception {
		// Any parameter object that is not a ZPagePublishBean fails with ClassCastException.
		this.publishPage((ZPagePublishBean)parameters);
	}
	
	@Override
	public final String getStatus() {
		return this.status;
	}
	
	public String getWarningStatus() {
		return this.warningStatus;
	}

	@Override
	public final boolean isError() {
		return error;
	}
	
	@Override
	public final boolean isWarning() {
		return this.warning;
	}	
	
	public void setBulkScopePages(Set<String> bulkScopePages) {
		// The scope lives on the shared link service, so it affects every user of that instance.
		this.zLinkService.setBulkScopePages(bulkScopePages);
	}	
	
	public abstract JSONObject getAndValidateLicense() throws Exception;

	public boolean isLockAvailable() {
		// Probes by acquiring and releasing at once without waiting; another node may take the
		// lock right after this returns true.
		ClusterLock clusterLock = clusterLockService.getLockForName(PUBLISH_SERVICE_LOCK_NAME);
		boolean isAvailable = clusterLock.tryLock();
		
		if (isAvailable) {
			// Releases immediately so the probe itself never holds the lock.
			clusterLock.unlock();
		}
		
		return isAvailable;
	}

	public boolean lock() {
		ClusterLock clusterLock = clusterLockService.getLockForName(PUBLISH_SERVICE_LOCK_NAME);
		// Does not wait; a true result means the caller holds the lock and must later call unlock.
		return clusterLock.tryLock();
	}

	public void unlock() {
		ClusterLock clusterLock = clusterLockService.getLockForName(PUBLISH_SERVICE_LOCK_NAME);
		// Should be called only by the thread that got true from lock.
		clusterLock.unlock();
	}
}
