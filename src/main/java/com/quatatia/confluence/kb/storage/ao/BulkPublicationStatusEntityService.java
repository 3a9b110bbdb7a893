/*
 * Declares the storage operations for publication status rows, keyed by page id and locale for
 * single-row lookups and by space, page, target or id for bulk reads and deletes.
 */
package com.quatatia.confluence.kb.storage.ao;

import java.util.Collection;

public interface BulkPublicationStatusEntityService {

	BulkPublicationStatusEntity salesforceUpsert(String spaceId, String pageId, String masterVersionId, String knowledgeArticleId, String locale);

	BulkPublicationStatusEntity salesforceUpsert(String spaceId, String pageId, String masterVersionId, String knowledgeArticleId, String locale, String errorMessage, String operation);

	/**
	 * Upserts the row for this page and locale and marks it as Zendesk's.
	 */
	BulkPublicationStatusEntity zendeskUpsert(String spaceId, String pageId, String articleId, String locale, String translationId, String errorMessage, String operation);

	/**
	 * Finds the row for pageId and locale and updates it, or creates it when none exists; the
	 * Salesforce and Zendesk variants pass null for the fields their target does not use.
	 */
	BulkPublicationStatusEntity upsert(String spaceId, String pageId, String articleId, String masterVersionId, String knowledgeArticleId, String translationId, String locale, String errorMessage, String operation);

	BulkPublicationStatusEntity find(String pageId, String locale);

	Collection<BulkPublicationStatusEntity> find(String spaceId);

	void deleteAll();

	void deleteAllBySpaceId(String spaceId);

	void deleteAllByPageId(String pageId);

	void deleteAllByTarget(String target);

	void deleteById(int id);

	void deleteByLocale(String pageId, String locale);

	int count();

	BulkPublicationStatusEntity[] getAll();
}
