/*
 * Wraps the publications stored for a page. Its Builder gathers ZendeskPublicationBean records
 * into a HashSet, so records equal in every field are kept once. build() refuses to return a
 * wrapper with no publications, while the no-arg constructor and setter skip that check.
 */
package com.quatatia.confluence.kb.zendesk.storage.beans;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ZendeskPublicationsPropertyBean {
	private Collection<ZendeskPublicationBean> publications;

	public ZendeskPublicationsPropertyBean() {
	}

	public ZendeskPublicationsPropertyBean(Builder builder) {
		this.publications = builder.publications;
	}

	public Collection<ZendeskPublicationBean> getPublications() {
		return publications;
	}

	public void setPublications(Collection<ZendeskPublicationBean> publications) {
		this.publications = publications;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public static class Builder {
		private Collection<ZendeskPublicationBean> publications;

		public Builder addPublication(ZendeskPublicationBean publications) {
			if (this.publications == null) {
				// The set is created lazily on the first add, so a builder with no adds leaves it
				// null, which build() rejects.
				this.publications = new HashSet<>();
			}
			this.publications.add(publications);
			return this;
		}

		public ZendeskPublicationsPropertyBean build() {
			// The built bean holds the builder's own set by reference, so a later addPublication
			// on the same builder also changes this bean.
			ZendeskPublicationsPropertyBean zendesk = new ZendeskPublicationsPropertyBean(this);
			if (zendesk.publications == null || zendesk.publications.isEmpty()) {
				throw new IllegalStateException("'publications' collection cannot be null or empty.");
			}
			return zendesk;
		}
	}
}
