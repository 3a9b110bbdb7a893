/*
 * Holds one page in a JAXB-serialisable tree: each node carries the page id, title, URL, extra
 * info, a level, an optional parent and an ordered child list. Nodes come from buildNode for a
 * real page or from buildRootNode for the placeholder root, whose id is "root" and whose info is
 * null. Children are attached with insertChild, but tree level and parent are only set through
 * setters, so the caller building the tree must fill them.
 */
package com.quatatia.confluence.kb.tree;

import com.atlassian.confluence.pages.Page;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "znode")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZPageNode {
	@XmlElement
	private String pageId;
	@XmlElement
	private String pageTitle;
	@XmlElement
	private String pageUrl;
	@XmlElement
	private ZPageNodeInfo zPageNodeInfo;
	@XmlElement
	private int treeLevel;
	@XmlElement
	private ZPageNode parent = null;
	@XmlElement
	private List<ZPageNode> childs;

	/**
	 * No-arg constructor for JAXB unmarshalling; it still creates an empty child list so that
	 * insertChild works on an unmarshalled node.
	 */
	private ZPageNode() {
		this.childs = new LinkedList<>();
	}

	private ZPageNode(String pageId, ZPageNodeInfo zPageNodeInfo) {
		super();
		this.pageId = pageId;
		this.zPageNodeInfo = zPageNodeInfo;
		this.childs = new LinkedList<>();
	}

	/**
	 * Copies the id, title and URL path from the page; tree level stays 0 and parent stays null
	 * until they are set.
	 */
	public static ZPageNode buildNode(Page p, ZPageNodeInfo zPageNodeInfo) {
		ZPageNode zPageNode = new ZPageNode(p.getIdAsString(), zPageNodeInfo);
		zPageNode.setPageTitle(p.getTitle());
		zPageNode.setPageUrl(p.getUrlPath());
		return zPageNode;
	}

	public static ZPageNode buildRootNode() {
		ZPageNode zPageNode = new ZPageNode("root", null);
		return zPageNode;
	}

	/**
	 * Appends in call order with no duplicate check.
	 */
	public void insertChild(ZPageNode nodeChild) {
		this.childs.add(nodeChild);
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public ZPageNodeInfo getzPageNodeInfo() {
		return zPageNodeInfo;
	}

	public void setzPageNodeInfo(ZPageNodeInfo zPageNodeInfo) {
		this.zPageNodeInfo = zPageNodeInfo;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this node.
	 */
	public List<ZPageNode> getChilds() {
		return childs;
	}

	public void setChilds(List<ZPageNode> childs) {
		this.childs = childs;
	}

	public int getTreeLevel() {
		return treeLevel;
	}

	public void setTreeLevel(int treeLevel) {
		this.treeLevel = treeLevel;
	}

	public ZPageNode getParent() {
		return parent;
	}

	public void setParent(ZPageNode parent) {
		this.parent = parent;
	}
}
