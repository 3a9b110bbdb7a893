/*
 * Declares access to the single synchronization process row: upserts that skip null values on
 * update, and getters that return null when no row exists.
 */
package com.quatatia.confluence.kb.storage.ao;

public interface KBSynchronizationProcessService {
	
	KBSynchronizationProcess[] find();
	KBSynchronizationProcess read();
	KBSynchronizationProcess upsert(Long spaceId, Integer currentProcess);
	KBSynchronizationProcess upsert(Long spaceId, Integer currentProcess, Integer lastProcess);
	Integer getCurrentProcess();
	Integer getLastProcess();
	Long getCurrentSpaceId();
	void setCurrentSpaceId(long spaceId);

}
