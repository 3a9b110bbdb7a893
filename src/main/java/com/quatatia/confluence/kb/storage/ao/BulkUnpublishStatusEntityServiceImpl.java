/*
 * Keeps one progress row for a bulk unpublish run in Active Objects. Upsert holds a cluster lock
 * named after this class while it reads the row and then updates or creates it, and it rethrows
 * failures as IllegalStateException. Every other update method reads the row inside a transaction
 * and changes one part of it, without the lock, and assumes upsert has already created the row.
 * With no row, read returns null and the call fails with a NullPointerException.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class BulkUnpublishStatusEntityServiceImpl implements BulkUnpublishStatusEntityService {

	private final Logger logger = Logger.getLogger(getClass());
	private static final String BULK_UNPUBLISH_STATUS_LOCK_SUFFIX = "_SYNC_STATUS_LOCK";
	/**
	 * Built from the class name plus a suffix, so every node asks the cluster lock service for the
	 * same lock.
	 */
	private static final String BULK_UNPUBLISH_LOCK_NAME = BulkUnpublishStatusEntityServiceImpl.class.getName() +BULK_UNPUBLISH_STATUS_LOCK_SUFFIX;
	private final ActiveObjects activeObjects;
	private final ClusterLockService clusterLockService;
	private final TransactionTemplate transactionTemplate;

	public BulkUnpublishStatusEntityServiceImpl(ActiveObjects activeObjects, ClusterLockService clusterLockService, TransactionTemplate transactionTemplate) {
		this.activeObjects = activeObjects;
		this.clusterLockService = clusterLockService;
		this.transactionTemplate = transactionTemplate;
	}

	@Override
	public BulkUnpublishStatusEntity[] find() {
		return activeObjects.executeInTransaction(() -> (BulkUnpublishStatusEntity[]) activeObjects.find(BulkUnpublishStatusEntity.class, Query.select()));
	}

	@Override
	public BulkUnpublishStatusEntity read() {
		// Returns the first stored row, warning when there are several, or null when there are
		// none.
		BulkUnpublishStatusEntity[] results = find();
		if((results != null) && (results.length != 0)) {
			if(results.length > 1) {
				logger.warn("There are multiple unpublish status entities. Just the first one is retrieved");
			}

			return results[0];
		} else {
			return null;
		}
	}

	@Override
	public BulkUnpublishStatusEntity upsert(String spaceKey, String remoteUserName, Integer successContents, Integer failContents, Boolean error, String errorMessage) {
		ClusterLock clusterLock = clusterLockService.getLockForName(BULK_UNPUBLISH_LOCK_NAME);
		BulkUnpublishStatusEntity unpublishStatus = null;
		boolean create = true;
		try {
			clusterLock.lock();
			unpublishStatus = read();

			// On update, a null space key, user or count keeps the stored value, but error and
			// errorMessage are always overwritten, so null clears them.
			if (unpublishStatus != null) {
				create = false;
				BulkUnpublishStatusEntity finalUnpublishStatus = unpublishStatus;
				transactionTemplate.execute(() -> {
					if (spaceKey != null) {
						finalUnpublishStatus.setSpaceKey(spaceKey);
					}
					if (remoteUserName != null) {
						finalUnpublishStatus.setRemoteUserName(remoteUserName);
					}
					if (successContents != null) {
						finalUnpublishStatus.setSuccessContents(successContents);
					}
					if (failContents != null) {
						finalUnpublishStatus.setFailContents(failContents);
					}
					finalUnpublishStatus.setError(error);
					finalUnpublishStatus.setErrorMessage(errorMessage);
					finalUnpublishStatus.save();
					return finalUnpublishStatus;
				});
			} else {
				// A new row starts with all three counts at 0 and the error flag false. The count,
				// error and message arguments are not used here, and the dates stay empty until
				// the start and finish updates.
				unpublishStatus = activeObjects.executeInTransaction(() -> activeObjects.create(BulkUnpublishStatusEntity.class,
					new DBParam("SPACE_KEY", spaceKey),
					new DBParam("REMOTE_USER_NAME", remoteUserName),
					new DBParam("TOTAL_CONTENTS", 0),
					new DBParam("SUCCESS_CONTENTS", 0),
					new DBParam("FAIL_CONTENTS", 0),
					new DBParam("ERROR", false)
					));
			}
		} catch (Exception e) {
			// The failure is logged with its cause and passed on to the caller.
			String message = "Failed trying to " + (create ? "create" : "update") + " entity with spaceKey=" + spaceKey + ", remoteUserName=" + remoteUserName;
			logger.error(message, e);
			throw new IllegalStateException(message, e);
		} finally {
			// Released on every path after the lock call, including when the failure is rethrown.
			clusterLock.unlock();
		}

		return unpublishStatus;
	}

	@Override
	public void updateStartUnpublish(Boolean unpublishAll) {
		transactionTemplate.execute(() -> {
			BulkUnpublishStatusEntity unpublishStatus = read();
			unpublishStatus.setStartDate(new Date(System.currentTimeMillis()));
			// Clears the previous run's finish date so the row shows a run in progress.
			unpublishStatus.setFinishDate(null);
			unpublishStatus.setUnpublishAll(unpublishAll);
			unpublishStatus.save();

			return unpublishStatus;
		});
	}

	@Override
	public void updateFinishUnpublish() {
		transactionTemplate.execute(() -> {
			BulkUnpublishStatusEntity unpublishStatus =  read();
			unpublishStatus.setFinishDate(new Date(System.currentTimeMillis()));
			unpublishStatus.save();
			return unpublishStatus;
		});
	}

	@Override
	public void updateTotalContents(Integer totalContents) {
		transactionTemplate.execute(() -> {
			BulkUnpublishStatusEntity unpublishStatus =  read();
			unpublishStatus.setTotalContents(totalContents);
			unpublishStatus.save();
			return unpublishStatus;
		});
	}

	@Override
	public void increaseSuccess() {
		transactionTemplate.execute(() -> {
			BulkUnpublishStatusEntity unpublishStatus =  read();
			// Read, increment and save happen in one transaction. The row is created with 0, so
			// the first call stores 1, and a stored 4 becomes 5.
			Integer success = unpublishStatus.getSuccessContents();
			unpublishStatus.setSuccessContents(++success);
			unpublishStatus.save();
			return unpublishStatus;
		});
	}

	@Override
	public void increaseFail(Content content, Exception e) {
		transactionTemplate.execute(() -> {
			BulkUnpublishStatusEntity unpublishStatus =  read();
			Integer fail = unpublishStatus.getFailContents();
			// Same increment as increaseSuccess, applied to the failure count.
			unpublishStatus.setFailContents(++fail);

			// only the first failure's message is kept
			if(!unpublishStatus.getError()){
				// Stored as the content title, a space-colon-space separator and the exception
				// message; for example, a page titled Intro failing with timeout gives Intro :
				// timeout.
				unpublishStatus.setErrorMessage(content.getTitle() +" : "+ e.getMessage());
				unpublishStatus.setError(true);
			}

			unpublishStatus.save();
			return unpublishStatus;
		});
	}

	@Override
	public void updateErrorMessage(String errorMessage) {
		transactionTemplate.execute(() -> {
			BulkUnpublishStatusEntity unpublishStatus =  read();

			// Writes the message only when no error is recorded yet, so it never replaces the
			// first failure; the row is saved either way.
			if(!unpublishStatus.getError()){
				unpublishStatus.setErrorMessage(errorMessage);
				unpublishStatus.setError(true);
			}

			unpublishStatus.save();
			return unpublishStatus;
		});
	}

}
