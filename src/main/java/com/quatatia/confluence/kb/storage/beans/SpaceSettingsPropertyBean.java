/*
 * Holds one space's settings: an enabled flag, groups, roles, channels, a behavior, a publish
 * behavior and two label flags. Jackson reads and writes the private fields directly through their
 * @JsonProperty annotations. The Builder sets only enabled, publishLabels, groups and behavior,
 * and it requires non-empty groups and a non-null behavior. Roles, channels, publishBehavior and
 * useLabelsAsPromotedSearchTerms stay null or false unless their setters are called. Equality uses
 * only groups, enabled and behavior.
 */
package com.quatatia.confluence.kb.storage.beans;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpaceSettingsPropertyBean {
	/**
	 * Field-level annotations let Jackson serialize the fields that have only setters or
	 * non-standard accessors, such as roles, channels and publishLabels.
	 */
	@JsonProperty
	private boolean enabled;
	@JsonProperty
	private boolean publishLabels;
	@JsonProperty
	private Collection<String> groups;
	@JsonProperty
	private String behavior;
	@JsonProperty
	private String publishBehavior;
	@JsonProperty
	private Collection<String> roles;
	@JsonProperty
	private boolean useLabelsAsPromotedSearchTerms;
	@JsonProperty
	private Collection<String> channels;

	public SpaceSettingsPropertyBean() { }

	/**
	 * Copies builder values by reference; roles and channels come from builder fields that no
	 * builder method sets, so they are always null here.
	 */
	public SpaceSettingsPropertyBean(Builder builder) {
		enabled = builder.enabled;
		groups = builder.groups;
		behavior = builder.behavior;
		publishLabels = builder.publishLabels;
		publishBehavior = builder.publishBehavior;
		useLabelsAsPromotedSearchTerms = builder.useLabelsAsPromotedSearchTerms;
		channels = builder.channels;
		roles = builder.roles;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	public Collection<String> getGroups() {
		return groups;
	}

	public void setGroups(Collection<String> groups) {
		this.groups = groups;
	}

	public String getBehavior() {
		return behavior;
	}

	public void setBehavior(String behavior) {
		this.behavior = behavior;
	}

	/**
	 * Named without a get or is prefix; JSON mapping relies on the field annotation, not on this
	 * method.
	 */
	public boolean publishLabels() {
		return publishLabels;
	}

	public void setPublishLabels(boolean publishLabels) {
		this.publishLabels = publishLabels;
	}
	
	public void setRoles(Collection<String> roles) {
		this.roles = roles;
	}

	public void setUseLabelsAsPromotedSearchTerms(boolean useLabelsAsPromotedSearchTerms) {
		this.useLabelsAsPromotedSearchTerms = useLabelsAsPromotedSearchTerms;
	}

	public void setChannels(Collection<String> channels) {
		this.channels = channels;
	}

	public void setPublishBehavior(String publishBehavior) {
		this.publishBehavior = publishBehavior;
	}

	@Override
	public String toString() {
	    return ToStringBuilder.reflectionToString(this);
	}
	
	@Override
	public boolean equals(Object o) { 
		if (o == this) { 
			return true; 
		}
			
		if (!(o instanceof SpaceSettingsPropertyBean)) { 
			return false; 
		} 
		SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) o; 
		// Only groups, enabled and behavior count. groups uses the collection's own equals, so a
		// HashSet from the builder matches another Set with the same elements in any order.
		return Objects.equals(this.groups, spaceSettingsPropertyBean.groups) && 
			   this.enabled == spaceSettingsPropertyBean.enabled &&
			   Objects.equals(this.behavior, spaceSettingsPropertyBean.behavior);
	}
	
	@Override
	public int hashCode() {
	    // Hashes the same three fields equals compares.
	    return Objects.hash(this.enabled, this.groups, this.behavior);
	}


	public static class Builder {
		private boolean enabled;
		private Collection<String> groups;
		private Collection<String> roles;
		private Collection<String> channels;
		private String behavior;
		private String publishBehavior;
		private boolean publishLabels;
		private boolean useLabelsAsPromotedSearchTerms;
		
		public Builder() { }
		
		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}
		
		/**
		 * Sets the publishLabels field despite the method's different name.
		 */
		public Builder setPublishedLabels(boolean publishLabels) {
			this.publishLabels = publishLabels;
			return this;
		}
		
		/**
		 * Creates a HashSet on first use, so duplicates collapse: addGroup("a").addGroup("a")
		 * leaves one group.
		 */
		public Builder addGroup(String group) {
			if (this.groups == null) {
				this.groups = new HashSet<String>();
			}
			
			this.groups.add(group);
			return this;
		}
		
		public Builder setBehavior(String behavior) {
			this.behavior = behavior;
			return this;
		}
		
		/**
		 * Rejects a null or empty groups collection; behavior is checked only for null, so an
		 * empty string passes.
		 */
		public SpaceSettingsPropertyBean build() {
			SpaceSettingsPropertyBean spaceSettingsPropertyBean = new SpaceSettingsPropertyBean(this);
			if (spaceSettingsPropertyBean.groups == null || spaceSettingsPropertyBean.groups.isEmpty()) {
				throw new IllegalStateException("'groups' collection cannot be null or empty.");
			}
			
			if (spaceSettingsPropertyBean.behavior == null) {
				throw new IllegalStateException("'behavior' field cannot be null or empty.");
			}
			
			return spaceSettingsPropertyBean;
		}
	}
}
