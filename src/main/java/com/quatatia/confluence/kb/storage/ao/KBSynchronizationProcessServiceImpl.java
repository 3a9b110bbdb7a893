/*
 * Keeps one synchronization process row in Active Objects. Upsert takes a cluster lock named after
 * this class and reads the row. It then either updates the row's non-null fields or creates it
 * with the given values. The getters each run a fresh query and return null when no row exists.
 * setCurrentSpaceId changes only the space, creating the row with process -1 when none exists.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class KBSynchronizationProcessServiceImpl implements KBSynchronizationProcessService {

    private final Logger logger = Logger.getLogger(getClass());
    private static final String SYNC_PROCESS_LOCK_SUFFIX = "_SYNC_PROCESS_LOCK";
    private static final String SYNC_PROCESS_LOCK_NAME = KBSynchronizationProcessServiceImpl.class.getName() + SYNC_PROCESS_LOCK_SUFFIX;

    private final ActiveObjects activeObjects;
    private final ClusterLockService clusterLockService;
    private final TransactionTemplate transactionTemplate;
    
    public KBSynchronizationProcessServiceImpl(ActiveObjects activeObjects, ClusterLockService clusterLockService, TransactionTemplate transactionTemplate) {
		this.activeObjects = activeObjects;
		this.clusterLockService = clusterLockService;
		this.transactionTemplate = transactionTemplate;
	}

	@Override
	public KBSynchronizationProcess[] find() {
		return activeObjects.executeInTransaction(() -> (KBSynchronizationProcess[]) activeObjects.find(KBSynchronizationProcess.class, Query.select()));
	}

	@Override
	public KBSynchronizationProcess read() {
		KBSynchronizationProcess[] results = find();
		// find returns an array, so an empty table gives null; with several rows, the first is
		// used and a warning is logged.
		if(results.length == 0) {
			return null;
		}
		if(results.length > 1) {
			logger.warn("There are multiple synchronization process data stored. Just the first one is retrieved.");				
		}
		
		return results[0];
	}
	
	@Override
	public KBSynchronizationProcess upsert(Long spaceId, Integer currentProcess) {
		// Passing null for lastProcess keeps the stored value on update and stores null on create.
		return upsert(spaceId, currentProcess, null);
	}

	@Override
	public KBSynchronizationProcess upsert(Long spaceId, Integer currentProcess, Integer lastProcess) {
        ClusterLock clusterLock = clusterLockService.getLockForName(SYNC_PROCESS_LOCK_NAME);
        KBSynchronizationProcess syncProcess = null;
        boolean create = true;
        
        try {
            clusterLock.lock();
            
            syncProcess = read();
            
            // Null arguments leave their fields unchanged, so this path cannot reset a field to
            // null.
            if (syncProcess != null) {
            	create = false;
        	    KBSynchronizationProcess finalSyncProcess = syncProcess;
        	    transactionTemplate.execute(() -> {
        	    	if (spaceId != null) {
        	    		finalSyncProcess.setCurrentSpaceId(spaceId);
        	    	}
        	    	if (currentProcess != null) {
        	    		finalSyncProcess.setCurrentProcess(currentProcess);
        	    	}
        	    	if (lastProcess != null) {
        	    		finalSyncProcess.setLastProcess(lastProcess);
        	    	}
	                finalSyncProcess.save();
            		return finalSyncProcess;
            	});
            } else {
                // All three values are stored as given, including nulls.
                syncProcess = activeObjects.executeInTransaction(() -> activeObjects.create(KBSynchronizationProcess.class,
                        new DBParam("CURRENT_SPACE_ID", spaceId),
                        new DBParam("CURRENT_PROCESS", currentProcess),
                        new DBParam("LAST_PROCESS", lastProcess)
                		
                ));
            }
        } catch (Exception e) {
            // The exception is logged with its cause. The caller gets null after a failed create,
            // or the row read earlier after a failed update, so unLock still frees the lock.
            logger.error("Failed trying to " + (create ? "create" : "update") + " entity with spaceId=" + spaceId + " currentProcess="+ currentProcess +", lastProcess="+ lastProcess, e);
    		
    		return syncProcess;
            
        } finally {
            clusterLock.unlock();
        }
        
        return syncProcess;
	}

	@Override
	public Integer getCurrentProcess() {
		// Queries afresh through read on each call and returns null when the table is empty.
		KBSynchronizationProcess syncProcess = read();
		
		if(syncProcess != null) {
			return syncProcess.getCurrentProcess();
			
		}
		
		return null;
	}

	@Override
	public Integer getLastProcess() {
		KBSynchronizationProcess syncProcess = read();
		
		if(syncProcess != null) {
			return syncProcess.getLastProcess();
			
		}
		
		return null;
	}

	@Override
	public Long getCurrentSpaceId() {
		KBSynchronizationProcess syncProcess = read();
		
		if(syncProcess != null) {
			return syncProcess.getCurrentSpaceId();			
		}
		
		return null;
	}
	
	@Override
	public void setCurrentSpaceId(long spaceId) {
		// Read outside the lock only to carry the current process values into upsert, which reads
		// the row again under the lock. Example: a row with space 5, current 2, last 1 becomes
		// space 9, current 2, last 1 after setCurrentSpaceId(9).
		KBSynchronizationProcess syncProcess = read();
		
		if(syncProcess != null) {
			upsert(spaceId, syncProcess.getCurrentProcess(), syncProcess.getLastProcess());
			
		} else {
			// With no row, creates one with current process -1 and no last process.
			upsert(spaceId, -1, null);
		}
	}

}
