/*
 * Wraps a tree whose root is created at construction as the "root" node, serialised as ztree.
 */
package com.quatatia.confluence.kb.tree;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ztree")
public class ZPageTree {
	@XmlElement
	private ZPageNode root;

	public ZPageTree() {
		super();
		this.root = ZPageNode.buildRootNode();
	}

	public ZPageNode getRoot() {
		return root;
	}
}
