/*
 * Tracks one bulk unpublish run in a space: the target content ids, the user, counts of total,
 * succeeded and failed items, start and finish times, and the first error seen. The constructor
 * decides whether all contents are targeted. Workers then call setStartedDate, then success or
 * fail for each item, then setFinishDate. Only the first error message is kept, and the total can
 * be set only while it is still zero.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.List;

public class SalesforceBulkUnpublishContext {

	private Space space;
	private boolean unpublishAll;
	private List<ContentId> contentIds;
	private ConfluenceUser remoteUser;
	private int totalContents;
	private int successContents;
	private int failContents;
	private Date startedDate;
	private Date finishDate;
	private boolean error;
	private String errorMessage;
	
	public SalesforceBulkUnpublishContext(Space space, List<ContentId> contentIds, ConfluenceUser remoteUser) {
		this.space = space;
		// A null or empty id list means the run covers all contents in the space.
		this.unpublishAll = contentIds == null || contentIds.isEmpty();
		this.contentIds = contentIds;
		this.remoteUser = remoteUser;
		this.totalContents = 0;
		this.successContents = 0;
		this.failContents = 0;
		this.error = false;
	}
	
	public void setStartedDate() {
		this.startedDate = new Date(System.currentTimeMillis());
	}

	public void setFinishDate() {
		this.finishDate = new Date(System.currentTimeMillis());
	}

	public void success() {
		this.successContents++;
	}
	public void fail(Content contentApi, Exception e) {
		this.failContents++;
		this.error(contentApi.getTitle()+" : "+e.getMessage());
	}

	/**
	 * Keeps the first message only; later calls, including those made by fail, return without
	 * overwriting it.
	 */
	public void error(String errorMessage) {
        if(this.error) {
            return;
        }
		this.errorMessage = errorMessage;
		this.error = true;
	}
	
	public Space getSpace() {
		return space;
	}

	public List<ContentId> getContentIds() {
		return contentIds;
	}

	public ConfluenceUser getRemoteUser() {
		return remoteUser;
	}

	public boolean isUnpublishAll() {
		return unpublishAll;
	}

	public int getTotalContents() {
		return totalContents;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Ignores the call once a nonzero total is stored; setting zero leaves it open to a later
	 * value.
	 */
	public void setTotalContents(int totalContents) {
	    if(this.totalContents == 0) {
	        this.totalContents = totalContents;
        }
	}

	public int getSuccessContents() {
		return successContents;
	}

	public int getFailContents() {
		return failContents;
	}
	
	public Date getStartedDate() {
		return this.startedDate == null ? null : new Date(this.startedDate.getTime());
	}
	
	public Date getFinishDate() {
		return this.finishDate == null ? null : new Date(this.finishDate.getTime());
	}
	
}
