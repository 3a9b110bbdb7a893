/*
 * Holds one history entry for an action on content: who did it, which version, when, the
 * transaction id, an error flag and message, old and new metadata maps, translations and the
 * target name. New records are made through the nested Builder. The Builder rejects missing
 * required fields and any action not in the Actions set. The no-arg constructor and the setters
 * let Jackson fill stored records, and unknown JSON properties are ignored. Equality and hashing
 * use only user, translations, version, actionDate and transactionId, so records that differ only
 * in action, error state, metadata, target or creation date compare equal.
 */
package com.quatatia.confluence.kb.storage.beans;

import com.quatatia.confluence.kb.salesforce.target.SalesforceTarget;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown properties in stored JSON are skipped instead of failing deserialization, so records
 * that carry extra fields still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryRecordBean {
	private String user;
	private String action;
	private String version;
	private Date actionDate;
	private Collection<HistoryTranslationBean> translations;
	private UUID transactionId;
	private boolean error;
	private String errorMessage;
	/**
	 * Set to the current time when a record is built, independent of actionDate; records read
	 * through the no-arg constructor get it only from the setter.
	 */
	private Date creationDate;
	/**
	 * When filled through Builder.addMetadataField, this map and oldMetadata always hold the same
	 * keys.
	 */
	private Map<String, String> newMetadata;
	private Map<String, String> oldMetadata;
	/**
	 * Records stored without a target, as Salesforce writes them, read as Salesforce's.
	 */
	private String target = SalesforceTarget.NAME;
	
	/**
	 * Leaves every field null and error false, with target defaulting to Salesforce's name;
	 * deserialization fills the rest through the setters.
	 */
	public HistoryRecordBean() { }

	/**
	 * Takes the builder's collection and map references as they are, so the bean and the builder
	 * share the same translations and metadata instances after construction.
	 */
	public HistoryRecordBean(Builder builder) {
		this.user = builder.user;
		this.translations = builder.translations;
		this.actionDate = builder.actionDate;
		this.transactionId = builder.transactionId;
		this.version = builder.version;
		this.error = builder.error;
		this.errorMessage = builder.errorMessage;
		this.action = builder.action;
		this.newMetadata = builder.newMetadata;
		this.oldMetadata = builder.oldMetadata;
		this.target = builder.target;
		// Stamps the build time; a bean built through this constructor never has a null
		// creationDate.
		this.creationDate = new Date();
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	public Collection<HistoryTranslationBean> getTranslations() {
		return translations;
	}

	public void setTranslations(Collection<HistoryTranslationBean> translations) {
		this.translations = translations;
	}

	public UUID getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(UUID transactionId) {
		this.transactionId = transactionId;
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

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Map<String, String> getNewMetadata() {
		return newMetadata;
	}

	public void setNewMetadata(Map<String, String> newMetadata) {
		this.newMetadata = newMetadata;
	}

	public Map<String, String> getOldMetadata() {
		return oldMetadata;
	}

	public void setOldMetadata(Map<String, String> oldMetadata) {
		this.oldMetadata = oldMetadata;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Override
	public String toString() {
	    // Reflection includes every field, including both metadata maps and the translations
	    // collection.
	    return ToStringBuilder.reflectionToString(this);
	}
	
	@Override
	public boolean equals(Object o) { 
		if (o == this) { 
			return true; 
		}
		
		if (!(o instanceof HistoryRecordBean)) { 
			return false; 
		} 
		HistoryRecordBean historyRecordBean = (HistoryRecordBean) o; 
		// Compares only five fields; for example, two records with the same user, version, date,
		// transaction and translations but different actions are equal.
		return Objects.equals(this.user, historyRecordBean.user) &&
				Objects.equals(this.translations, historyRecordBean.translations) &&
				Objects.equals(this.version, historyRecordBean.version) &&
				Objects.equals(this.actionDate, historyRecordBean.actionDate) &&
				Objects.equals(this.transactionId, historyRecordBean.transactionId);
	}
	
	
	@Override
	public int hashCode() {
	    // Hashes the same five fields equals compares, so equal records always share a hash code.
	    return Objects.hash(this.user, this.translations, this.version, this.actionDate, this.transactionId);
	}


	/**
	 * Collects fields before validation; target starts at Salesforce's name and error at false,
	 * and every other field stays null until set.
	 */
	public static class Builder {
		private String user;
		private String version;
		private Date actionDate;
		private Collection<HistoryTranslationBean> translations;
		private UUID transactionId;
		private boolean error;
		private String errorMessage;
		private String action;
		private Map<String, String> newMetadata;
		private Map<String, String> oldMetadata;
		private String target = SalesforceTarget.NAME;
		
		public Builder() { }

		public Builder target(String target) {
			this.target = target;
			return this;
		}
		
		public Builder action(String action) {
			this.action = action;
			return this;
		}
		
		public Builder user(String user) {
			this.user = user;
			return this;
		}
		
		public Builder version(String version) {
			this.version = version;
			return this;
		}
		
		public Builder actionDate(Date actionDate) {
			this.actionDate = actionDate;
			return this;
		}
		
		public Builder translations(Collection<HistoryTranslationBean> translations) {
			this.translations = translations;
			return this;
		}
		
		public Builder transactionId(UUID transactionId) {
			this.transactionId = transactionId;
			return this;
		}
		
		public Builder error(boolean error) {
			this.error = error;
			return this;
		}
		
		public Builder errorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
			return this;
		}
		
		public Builder newMetadata(Map<String, String> newMetadata) {
			this.newMetadata = newMetadata;
			return this;
		}
		
		public Builder oldMetadata(Map<String, String> oldMetadata) {
			this.oldMetadata = oldMetadata;
			return this;
		}
		
		/**
		 * Records one changed field in both maps at once, creating each map on first use. For
		 * example, addMetadataField("title", "A", "B") gives old {title=A} and new {title=B}. A
		 * repeated key overwrites its earlier pair. If a map was passed in earlier, the entries go
		 * into that map.
		 */
		public Builder addMetadataField(String key, String oldValue, String newValue) {
			if (this.oldMetadata == null) {
				this.oldMetadata = new HashMap<String, String>();
			}
			
			if (this.newMetadata == null) {
				this.newMetadata = new HashMap<String, String>();
			}
			
			this.oldMetadata.put(key, oldValue);
			this.newMetadata.put(key, newValue);
			return this;
		}
		
		/**
		 * Builds the bean first and then checks its fields in order, throwing
		 * IllegalStateException at the first failure: user and version must be non-empty, and
		 * actionDate, transactionId and action must be non-null. errorMessage, target and metadata
		 * are not checked.
		 */
		public HistoryRecordBean build() {
			HistoryRecordBean historyRecordBean = new HistoryRecordBean(this);
			if (historyRecordBean.user == null || historyRecordBean.user.isEmpty()) {
				throw new IllegalStateException("'user' field cannot be null or empty.");
			}
			
			if (historyRecordBean.version == null || historyRecordBean.version.isEmpty()) {
				throw new IllegalStateException("'version' field cannot be null or empty.");
			}
			
			if (historyRecordBean.actionDate == null) {
				throw new IllegalStateException("'actionDate' field cannot be null.");
			}
			
			if (historyRecordBean.transactionId == null) {
				throw new IllegalStateException("'transactionId' field cannot be null.");
			}
			
			if (historyRecordBean.action == null) {
				throw new IllegalStateException("'action' field cannot be null.");
			}
			
			// Membership is an exact, case-sensitive string match against availableActions, so
			// "publish" is rejected while "PUBLISH" passes.
			if (!Actions.availableActions.contains(historyRecordBean.action)) {
				throw new IllegalStateException("ilegal value '" + historyRecordBean.action +"' for field 'action'");
			}
			
			return historyRecordBean;
		}
	}
	
	public static class Actions {
		public static final String PUBLISH = "PUBLISH";
		/**
		 * The stored value is "MAKE_ONLINE", so history records carry that string for this action
		 * rather than the constant's name.
		 */
		public static final String MAKE_PUBLIC = "MAKE_ONLINE";
		public static final String AS_BLANK = "AS_BLANK";
		public static final String UNPUBLISH = "UNPUBLISH";
		public static final String FORCE_DELETE = "FORCE_DELETE";
		public static final String UPDATE_METADATA = "UPDATE_METADATA";
		
		/**
		 * Holds all six action constants and is what build checks against. Because the set is a
		 * public mutable HashSet, anything added to it becomes an action that build accepts.
		 */
		public static final Set<String> availableActions = new HashSet<String>();
		
		static {
			availableActions.add(PUBLISH);
			availableActions.add(MAKE_PUBLIC);
			availableActions.add(AS_BLANK);
			availableActions.add(UNPUBLISH);
			availableActions.add(UPDATE_METADATA);
			availableActions.add(FORCE_DELETE);
		}
	}
}
