/*
 * Records the state of one bulk publish run as a JAXB XML root element: running and cancelled
 * flags, page counters, start and finish times both as Date and as preformatted text, details of
 * the user and the space, and a list of per-page entries. It computes nothing itself; callers set
 * each value and append pages one at a time through addToPublishedPages.
 */
package com.quatatia.confluence.kb.beans;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ZBulkPublishProgressBean{
	
	@XmlElement
	private boolean inProgress;
	@XmlElement
	private boolean cancelled;
	/**
	 * The three counters are independent, and nothing here checks that successes plus errors stay
	 * within totalPages, so the caller keeps them consistent.
	 */
	@XmlElement
	private int totalPages;
	@XmlElement
	private int totalSuccess;
	@XmlElement
	private int totalError;
	@XmlElement
	private Date started;
	@XmlElement
	private Date finished;
	/**
	 * The formatted strings are not derived from started and finished; each is set on its own, so
	 * the two forms drift apart if only one is updated.
	 */
	@XmlElement
	private String startedWithFormat;
	@XmlElement
	private String finishedWithFormat;
	@XmlElement
	private String avatarUrlUser;
	@XmlElement
	private String userFullName;
	@XmlElement
	private String userName;
	@XmlElement
	private String spaceKey;
	@XmlElement
	private String spaceName;
	/**
	 * Starts as an empty list so addToPublishedPages works on a freshly built bean.
	 */
	@XmlElement
	private List<ZPageBulkInfoBean> publishedPages = new LinkedList<ZPageBulkInfoBean>();

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getTotalSuccess() {
		return totalSuccess;
	}

	public void setTotalSuccess(int totalSuccess) {
		this.totalSuccess = totalSuccess;
	}

	public int getTotalError() {
		return totalError;
	}

	public void setTotalError(int totalError) {
		this.totalError = totalError;
	}

	public Date getStarted() {
		return started;
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	public Date getFinished() {
		return finished;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	public String getAvatarUrlUser() {
		return avatarUrlUser;
	}

	public void setAvatarUrlUser(String avatarUrlUser) {
		this.avatarUrlUser = avatarUrlUser;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public void setSpaceName(String spaceName) {
		this.spaceName = spaceName;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show up in the serialized
	 * progress.
	 */
	public List<ZPageBulkInfoBean> getPublishedPages() {
		return publishedPages;
	}

	public String getStartedWithFormat() {
		return startedWithFormat;
	}

	public void setStartedWithFormat(String startedWithFormat) {
		this.startedWithFormat = startedWithFormat;
	}

	public String getFinishedWithFormat() {
		return finishedWithFormat;
	}

	public void setFinishedWithFormat(String finishedWithFormat) {
		this.finishedWithFormat = finishedWithFormat;
	}

	/**
	 * Replaces the list that later appends go to; passing null makes addToPublishedPages throw
	 * NullPointerException.
	 */
	public void setPublishedPages(List<ZPageBulkInfoBean> publishedPages) {
		this.publishedPages = publishedPages;
	}
	
	public void addToPublishedPages(ZPageBulkInfoBean pageInfo){
		this.publishedPages.add(pageInfo);		
	}
}
