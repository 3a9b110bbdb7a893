/*
 * Holds the pages of a space split into three lists, pages to publish, to update and to ignore,
 * plus an error flag and message, as a JAXB XML root element. Callers fill the lists one page at a
 * time through the add methods or swap whole lists through the setters, and the getters hand back
 * the live lists.
 */
package com.quatatia.confluence.kb.beans;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZSpaceSummary{
	@XmlElement
	private List<ZPageBulkInfoBean> pagesToPublish;
	@XmlElement
	private List<ZPageBulkInfoBean> pagesToUpdate;
	@XmlElement
	private List<ZPageBulkInfoBean> pagesToBeIgnored = new LinkedList<ZPageBulkInfoBean>();
	private boolean error;
	private String errorMessage;
	
	/**
	 * pagesToBeIgnored is created at its declaration and the other two here, so all three add
	 * methods work right after construction.
	 */
	public ZSpaceSummary(){
		pagesToUpdate = new LinkedList<ZPageBulkInfoBean>();
		pagesToPublish = new LinkedList<ZPageBulkInfoBean>();
	}

	public List<ZPageBulkInfoBean> getPagesToPublish() {
		return pagesToPublish;
	}

	public void setPagesToPublish(List<ZPageBulkInfoBean> pagesToPublish) {
		this.pagesToPublish = pagesToPublish;
	}

	public List<ZPageBulkInfoBean> getPagesToUpdate() {
		return pagesToUpdate;
	}

	public void setPagesToUpdate(List<ZPageBulkInfoBean> pagesToUpdate) {
		this.pagesToUpdate = pagesToUpdate;
	}

	public List<ZPageBulkInfoBean> getPagesToBeIgnored() {
		return pagesToBeIgnored;
	}

	public void setPagesToBeIgnored(List<ZPageBulkInfoBean> pagesToBeIgnored) {
		this.pagesToBeIgnored = pagesToBeIgnored;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Each add method appends to whichever list is current, including one passed to a setter, and
	 * makes no duplicate check.
	 */
	public void addPageToPublish(ZPageBulkInfoBean page){
		this.pagesToPublish.add(page);
	}
	
	public void addPageToUpdate(ZPageBulkInfoBean page){
		this.pagesToUpdate.add(page);
	}
	
	public void addPagesToBeIgnored(ZPageBulkInfoBean page){
		this.pagesToBeIgnored.add(page);
	}
}
