/*
 * Carries a read-only snapshot of a bulk unpublish run for JSON output: the page of content, the
 * space, who started it, progress counters, timing and any error. Instances come only from the
 * nested Builder. Callers set values through its chained methods and call build(), which copies
 * them across, turns the raw duration into a display string and fills the user fields from a user
 * and profile picture pair.
 */
package com.quatatia.confluence.kb.salesforce.beans;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.quatatia.confluence.kb.utils.ZStringUtils;

import org.codehaus.jackson.annotate.JsonProperty;

public class SalesforceBulkUnpublishInfo {
	@JsonProperty
	private PageResponse<Content> response;
	@JsonProperty
	private Space space;
	@JsonProperty
	private String userName;
	@JsonProperty
	private String userFullName;
	@JsonProperty
	private int totalToProcess;
	@JsonProperty
	private int totalProcessed;
	@JsonProperty
	private int totalSuccess;
	@JsonProperty
	private boolean inProgress;
	@JsonProperty
	private String startedDate;
	@JsonProperty
	private String duration;
	@JsonProperty
	private String userPicUrl;
	@JsonProperty
	private boolean error;
	@JsonProperty
	private String errorMessage;

	/**
	 * Private, so code outside the class gets instances only through Builder.build().
	 */
	private SalesforceBulkUnpublishInfo() {}

	public PageResponse<Content> getResponse() {
		return response;
	}

	public Space getSpace() {
		return space;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public int getTotalToProcess() {
		return totalToProcess;
	}

	public int getTotalProcessed() {
		return totalProcessed;
	}

	public int getTotalSuccess() {
		return totalSuccess;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public String getStartedDate() {
		return startedDate;
	}

	public String getDuration() {
		return duration;
	}

	public String getUserPicUrl() {
		return userPicUrl;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public static class Builder {
		private PageResponse<Content> response;
		private Space space;
		private int totalToProcess;
		private int totalProcessed;
		private int totalSuccess;
		private boolean inProgress;
		private String startedDate;
		/**
		 * Raw duration as a number; build() passes it to ZStringUtils.buildTimeSpent, so the built
		 * object exposes only the resulting String.
		 */
		private long duration;
		private ConfluenceUser user;
		private ProfilePictureInfo userPicture;
		private boolean error;
		private String errorMessage;

		public SalesforceBulkUnpublishInfo build() {
			SalesforceBulkUnpublishInfo info = new SalesforceBulkUnpublishInfo();
			info.response = this.response;
			info.space = this.space;
			info.totalToProcess = this.totalToProcess;
			info.totalProcessed = this.totalProcessed;
			info.totalSuccess = this.totalSuccess;
			info.inProgress = this.inProgress;
			info.startedDate = this.startedDate;
			info.duration = ZStringUtils.buildTimeSpent(this.duration);
			// The three user fields are filled only when both user and picture were given; if
			// either is null, or user(...) was never called, userName, userFullName and userPicUrl
			// stay null.
			if (user != null && userPicture != null) {
				info.userName = user.getName();
				info.userFullName = user.getFullName();
				info.userPicUrl = userPicture.getUriReference();
			}
			info.error = this.error;
			info.errorMessage = this.errorMessage;
			return info;
		}

		public Builder user(final ConfluenceUser user, final ProfilePictureInfo userPicture) {
			this.user = user;
			this.userPicture = userPicture;
			return this;
		}

		public Builder response(final PageResponse<Content> response) {
			this.response = response;
			return this;
		}

		public Builder space(final Space space) {
			this.space = space;
			return this;
		}

		/**
		 * Arguments come in the order success, processed, total, which differs from the field
		 * order; for example progress(8, 10, 25) records that 8 of the 10 handled items succeeded,
		 * out of 25 to process.
		 */
		public Builder progress(final int totalSuccess, final int totalProcessed, final int totalToProcess) {
			this.totalSuccess = totalSuccess;
			this.totalToProcess = totalToProcess;
			this.totalProcessed = totalProcessed;
			return this;
		}

		public Builder inProgress(final boolean inProgress) {
			this.inProgress = inProgress;
			return this;
		}

		public Builder dates(final String startedDate, final long duration) {
			this.startedDate = startedDate;
			this.duration = duration;
			return this;
		}

		/**
		 * Returns void, unlike the other setters, so it cannot sit in a chain and must be called
		 * as its own statement before build().
		 */
		public void error(boolean error, String errorMessage) {
			this.error = error;
			this.errorMessage = errorMessage;
		}

	}
}
