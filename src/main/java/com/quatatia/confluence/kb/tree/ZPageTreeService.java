/*
 * Declares the operations that build a page tree for a Confluence space, optionally for a specific
 * target, and that provide a per-space node info maker.
 */
package com.quatatia.confluence.kb.tree;

import com.atlassian.confluence.spaces.Space;
import com.quatatia.confluence.kb.target.Target;

public interface ZPageTreeService {
	ZPageTree getSpaceTree(Space currentSpace, boolean includeParentReference, String treeNodeType) throws Exception;
	ZPageTree getSpaceTree(Space currentSpace, Target target, boolean includeParentReference, String treeNodeType) throws Exception;
	ZNodeInfoMaker getNodeInfoMaker(String spaceKey) throws Exception;

}
