/*
 * Contract for building the per-page node info from a page, a mode and the parent's level.
 */
package com.quatatia.confluence.kb.tree;

import com.atlassian.confluence.pages.Page;

public interface ZNodeInfoMaker {

	ZPageNodeInfo getPageNodeInfo(Page p, String mode, int parentLevel) throws Exception;

}
