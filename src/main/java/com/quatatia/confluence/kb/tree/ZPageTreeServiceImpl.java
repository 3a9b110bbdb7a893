/*
 * Builds a ZPageTree for a Confluence space. It collects the space's pages that have no parent as
 * roots, then walks their children recursively, depth first. Each page becomes a node carrying
 * info from a node info maker and a tree level starting at 1. The maker lives in a shared field
 * that each public method replaces before the walk: a Salesforce maker from the default settings,
 * or the target's own maker from target-specific settings. The private fill methods read that
 * field, which is why the public methods are synchronized on the instance.
 */
package com.quatatia.confluence.kb.tree;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.credentials.ZCredentials;
import com.quatatia.confluence.kb.salesforce.tree.SalesforceInfoMaker;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.target.Target;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

@ConfluenceComponent
public class ZPageTreeServiceImpl implements ZPageTreeService {

	private PageManager pageManager;
	private final ZPropertyStorageAccessor zPropertyStorageAccessor;
	/**
	 * Shared between calls: set by each public method and read by fillRootAndTree and fillTree
	 * during the walk, so a concurrent call swapping it mid-walk would mix makers.
	 */
	private ZNodeInfoMaker zNodeInfoMaker;
	private ZSettingsManager zSettingsManager;
	private UserAccessor userAccesor;
	private ZRequestService zRequestService;
	private FormatSettingsManager formatSettingsManager;
	private LocaleManager localeManager;
	private TimeZoneManager timeZoneManager;
	private ZRequestManager zRequestManager;
	private ZPropertyStorageManager zPropertyStorageManager;

	@Inject
	public ZPageTreeServiceImpl(PageManager pageManager, ZPropertyStorageAccessor zPropertyStorageAccessor,
			ZSettingsManager zSettingsManager, UserAccessor userAccesor, ZRequestManager zRequestManager, 
			FormatSettingsManager formatSettingsManager, LocaleManager localeManager, TimeZoneManager timeZoneManager, ZPropertyStorageManager zPropertyStorageManager) {
		this.pageManager = pageManager;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
		this.zSettingsManager = zSettingsManager;
		this.userAccesor = userAccesor;
		// The default request service is fetched once here; the target-specific overload asks
		// zRequestManager for its service on every call.
		this.zRequestService = zRequestManager.getZRequestService();
		this.localeManager = localeManager;
		this.formatSettingsManager = formatSettingsManager;
		this.timeZoneManager = timeZoneManager;
		this.zRequestManager = zRequestManager;
		this.zPropertyStorageManager = zPropertyStorageManager;
	}

	@Override
	public synchronized ZPageTree getSpaceTree(Space currentSpace, boolean includeParentReference, String treeNodeType) throws Exception {
		ZCredentials zcb = this.zSettingsManager.getSettingsService().getCredentials();
		// A new Salesforce maker is built per call for this space, so its per-space state is not
		// carried over from a previous tree.
		this.zNodeInfoMaker = new SalesforceInfoMaker(zcb, currentSpace.getKey(), this.zPropertyStorageAccessor, userAccesor,
				zSettingsManager.getSettingsService(), zRequestService, formatSettingsManager, localeManager, timeZoneManager);
		// Preparing Tree
		List<Page> rootPages = new LinkedList<Page>();
		// Getting root Pages from the space
		Iterator<Page> pages = this.pageManager.getPages(currentSpace, true).iterator();
		while (pages.hasNext()) {
			Page currentPage = pages.next();
			// Only pages without a parent become roots; every other page is reached later through
			// its ancestor's children.
			if (currentPage.getParent() == null) {
				rootPages.add(currentPage);
			}
		}
		// Creating Tree
		ZPageTree tree = new ZPageTree();
		fillRootAndTree(tree, rootPages, includeParentReference, treeNodeType);
		return tree;
	}
	
	/**
	 * The same tree, with the node info of the given target.
	 */
	@Override
	public synchronized ZPageTree getSpaceTree(Space currentSpace, Target target, boolean includeParentReference, String treeNodeType) throws Exception {
		// Salesforce goes to the default overload, which builds its maker from
		// zPropertyStorageAccessor, while other targets use zPropertyStorageManager.
		if (target == Target.SALESFORCE) {
			return getSpaceTree(currentSpace, includeParentReference, treeNodeType);
		}
		ZSettingsService settingsService = zSettingsManager.getSettingsService(target);
		// The target supplies its own maker class, built from settings and a request service
		// looked up for that target.
		ZNodeInfoMaker targetNodeInfoMaker = target.getNodeInfoMaker(settingsService.getCredentials(), currentSpace.getKey(), zPropertyStorageManager,
				userAccesor, settingsService, zRequestManager.getZRequestService(target), formatSettingsManager, localeManager, timeZoneManager);
		List<Page> rootPages = new LinkedList<Page>();
		for (Page currentPage : this.pageManager.getPages(currentSpace, true)) {
			if (currentPage.getParent() == null) {
				rootPages.add(currentPage);
			}
		}
		ZPageTree tree = new ZPageTree();
		// The field is replaced only after the roots are collected and just before the walk that
		// reads it.
		this.zNodeInfoMaker = targetNodeInfoMaker;
		fillRootAndTree(tree, rootPages, includeParentReference, treeNodeType);
		return tree;
	}

	@Override
	public synchronized ZNodeInfoMaker getNodeInfoMaker(String spaceKey) throws Exception {
		ZCredentials zcb = this.zSettingsManager.getSettingsService().getCredentials();
		// Replaces the shared field as a side effect, so a tree built afterwards by another caller
		// overwrites the instance returned here.
		zNodeInfoMaker = new SalesforceInfoMaker(zcb, spaceKey, this.zPropertyStorageAccessor, this.userAccesor,
				zSettingsManager.getSettingsService(), zRequestService, formatSettingsManager, localeManager, timeZoneManager);
		return this.zNodeInfoMaker;
	}

	private void fillRootAndTree(ZPageTree tree, List<Page> rootPages, boolean includeParentReference, String treeNodeType) throws Exception {
		// Roots are level 1 and each generation adds one: root A is 1, its child B is 2, and B's
		// child C is 3.
		int level = 1;
		ZPageNode root = tree.getRoot();
		for (Page p : rootPages) {
			// Node info is requested once per page, with the same treeNodeType and the page's
			// level.
			ZPageNode nodeChild = ZPageNode.buildNode(p, zNodeInfoMaker.getPageNodeInfo(p, treeNodeType, level));
			nodeChild.setTreeLevel(level);
			// adding nodeChild to the tree
			root.insertChild(nodeChild);
			fillTree(p, nodeChild, level, includeParentReference, treeNodeType);
		}
	}

	private void fillTree(Page parent, ZPageNode nodeParent, int level, boolean includeParentReference, String treeNodeType) throws Exception {
		// level is a local copy, so siblings all receive the same level and returning from
		// recursion restores the parent's value.
		level++;
		for (Page child : parent.getChildren()) {
			ZPageNode nodeChild = ZPageNode.buildNode(child, zNodeInfoMaker.getPageNodeInfo(child, treeNodeType, level));
			nodeChild.setTreeLevel(level);
			// Adding reference to parent
			if (includeParentReference) {
				// Parent links are set only on request, letting callers choose a tree without back
				// references.
				nodeChild.setParent(nodeParent);
			}
			// adding nodeChild to the nodeParent;
			nodeParent.insertChild(nodeChild);
			// Recursive call
			fillTree(child, nodeChild, level, includeParentReference, treeNodeType);
		}
	}

}
