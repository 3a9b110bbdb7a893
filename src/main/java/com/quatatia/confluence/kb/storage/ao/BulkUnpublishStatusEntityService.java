/*
 * Declares access to the single unpublish status row: upsert creates or updates it, and the update
 * and increase methods change the row that read returns.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.confluence.api.model.content.Content;

public interface BulkUnpublishStatusEntityService {

	BulkUnpublishStatusEntity[] find();

	BulkUnpublishStatusEntity read();

	BulkUnpublishStatusEntity upsert(String spaceKey, String remoteUserName, Integer successContents, Integer failContents, Boolean error, String errorMessage);
	
	void updateStartUnpublish(Boolean unpublishAll);

	void updateFinishUnpublish();

	void updateTotalContents(Integer contentsToUnpublish);

	void increaseSuccess();

	/**
	 * Counts one failure; the content title and exception message are kept only for the first
	 * error.
	 */
	void increaseFail(Content content, Exception e);

	void updateErrorMessage(String errorMessage);
	
}
