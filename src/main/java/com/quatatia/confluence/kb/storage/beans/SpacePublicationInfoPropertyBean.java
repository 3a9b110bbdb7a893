/*
 * Stores a space's last bulk publication and is built through Builder, which sets only the start
 * time and the user, while the finish time is set later through setFinished. The field annotations
 * let Jackson reach all three fields even where no setter exists, and it skips unknown properties.
 */
package com.quatatia.confluence.kb.storage.beans;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The last bulk publication of a space: who started it, when, and when it finished.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpacePublicationInfoPropertyBean {
	@JsonProperty
	private Date started;
	@JsonProperty
	private Date finished;
	@JsonProperty
	private String username;

	public SpacePublicationInfoPropertyBean() { }

	/**
	 * Copies only started and username from the builder, so finished stays null until setFinished
	 * is called.
	 */
	public SpacePublicationInfoPropertyBean(Builder builder) {
		started = builder.started;
		username = builder.username;
	}

	public Date getStarted() {
		return started;
	}

	public Date getFinished() {
		return finished;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, including finished even while it is still null.
		return ToStringBuilder.reflectionToString(this);
	}

	public static class Builder {
		private Date started;
		private String username;

		public Builder started(Date started) {
			this.started = started;
			return this;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		public SpacePublicationInfoPropertyBean build() {
			return new SpacePublicationInfoPropertyBean(this);
		}
	}
}
