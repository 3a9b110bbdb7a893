/*
 * Keeps one synchronization status row per process id in Active Objects and changes its columns on
 * request. Every public method goes through find, which looks the row up by PROCESS_ID and, when
 * none exists, calls create under a cluster-wide lock so that concurrent first callers end up with
 * one row. Each setter and update method runs inside a SAL transaction, changes the row returned
 * by find, and saves it. The update methods skip the save when all their count arguments are null.
 */
package com.quatatia.confluence.kb.storage.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Preconditions;

import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class KBSynchronizationStatusServiceImpl implements KBSynchronizationStatusService {

  private final Logger logger = Logger.getLogger(this.getClass());

  private static final String SYNC_STATUS_LOCK_SUFFIX = "_SYNC_STATUS_LOCK";
  /**
   * One lock name, built from this class's name and shared by every process id, so row creation
   * for different ids is also serialized.
   */
  private static final String SYNC_STATUS_LOCK_NAME =
      KBSynchronizationStatusServiceImpl.class.getName()+ SYNC_STATUS_LOCK_SUFFIX;

  /**
   * Starting value of CURRENT_DATA_PAGE_NUMBER for a new row; the space counter starts at
   * INIT_CONF_SPACE_NUMBER (0) instead.
   */
  private static final int INIT_DATA_PAGE_NUMBER = -1;
  private static final int INIT_CONF_SPACE_NUMBER = 0;

  private final ActiveObjects activeObjects;
  private final ClusterLockService clusterLockService;
  private final TransactionTemplate transactionTemplate;

  public KBSynchronizationStatusServiceImpl(ActiveObjects activeObjects, ClusterLockService clusterLockService,
      TransactionTemplate transactionTemplate) {
    this.activeObjects = activeObjects;
    this.clusterLockService = clusterLockService;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Returns the existing row, or a new one from create, which can be null when creation failed.
   * Throws IllegalStateException when the query matches more than one row; a null processId fails
   * at once with NullPointerException.
   */
  @Override
  public KBSynchronizationStatus find(Integer processId) {
    Preconditions.checkNotNull(processId);
    KBSynchronizationStatus[] results = activeObjects.executeInTransaction(
        () -> activeObjects.find(KBSynchronizationStatus.class, Query.select().where("PROCESS_ID = ?", processId)));
    // Both a null array and an empty array mean the row does not exist yet.
    if (results == null || results.length == 0) {
      return create(processId);
    } else if (results.length == 1) {
      return results[0];
    } else {
      throw new IllegalStateException("Multiple Synchronization status for same processId=" + processId);
    }
  }

  @Override
  public void setCurrentConfigSpaceNumber(Integer processId, Integer currentConfigSpaceNumber) {
    // The lookup, and any creation it triggers, share one transaction with the save. If find
    // returns null because creation failed, nothing is written and the call returns normally; the
    // other single-field setters below follow the same pattern.
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      if (synchronizationStatus != null) {
        synchronizationStatus.setCurrentConfSpaceNumber(currentConfigSpaceNumber);
        synchronizationStatus.save();
      }
      // The entity is only the callback's result; the public method returns nothing.
      return synchronizationStatus;
    });
  }

  @Override
  public void setCurrentDataPageNumber(Integer processId, Integer currentDataPageNumber) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      if (synchronizationStatus != null) {
        synchronizationStatus.setCurrentDataPageNumber(currentDataPageNumber);
        synchronizationStatus.save();
      }
      return synchronizationStatus;
    });
  }

  @Override
  public void setErrorMessage(Integer processId, String errorMessage) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      if (synchronizationStatus != null) {
        synchronizationStatus.setErrorMessage(errorMessage);
        synchronizationStatus.save();
      }
      return synchronizationStatus;
    });
  }

  @Override
  public void setMessage(Integer processId, String message) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      if (synchronizationStatus != null) {
        synchronizationStatus.setMessage(message);
        synchronizationStatus.save();
      }
      return synchronizationStatus;
    });
  }

  @Override
  public void setBeginDate(Integer processId, Date beginDate) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      if (synchronizationStatus != null) {
        synchronizationStatus.setBeginDate(beginDate);
        synchronizationStatus.save();
      }
      return synchronizationStatus;
    });
  }

  @Override
  public void setEndDate(Integer processId, Date endDate) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      if (synchronizationStatus != null) {
        synchronizationStatus.setEndDate(endDate);
        synchronizationStatus.save();
      }
      return synchronizationStatus;
    });
  }

  @Override
  public void updateConfigSpaceNumber(Integer processId, Integer currentConfSpaceNumber, Integer estimatedConfSpaceNumber) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      // Save stays false when both arguments are null, so no write happens. For example,
      // updateConfigSpaceNumber(5, 2, null) sets only the current count to 2 and keeps the stored
      // estimate.
      boolean save = false;
      if (currentConfSpaceNumber != null) {
        synchronizationStatus.setCurrentConfSpaceNumber(currentConfSpaceNumber);
        save = true;
      }
      if (estimatedConfSpaceNumber != null) {
        synchronizationStatus.setEstimatedConfSpaceNumber(estimatedConfSpaceNumber);
        save = true;
      }
      if (save) {
        synchronizationStatus.save();
      }

      return synchronizationStatus;
    });
  }

  @Override
  public void updateDataPageNumber(Integer processId, Integer currentDataPageNumber, Integer estimatedDataPageNumber) {
    transactionTemplate.execute(() ->{
      KBSynchronizationStatus synchronizationStatus = find(processId);
      // A null argument leaves its column as it is. On a freshly created row,
      // updateDataPageNumber(5, 0, null) moves the current count from -1 to 0, while the estimate
      // stays at Integer.MAX_VALUE.
      boolean save = false;
      if (currentDataPageNumber != null) {
        synchronizationStatus.setCurrentDataPageNumber(currentDataPageNumber);
        save = true;
      }
      if (estimatedDataPageNumber != null) {
        synchronizationStatus.setEstimatedDataPageNumber(estimatedDataPageNumber);
        save = true;
      }
      if (save) {
        synchronizationStatus.save();
      }

      return synchronizationStatus;
    });
  }

  @Override
  public void updateSpaceAndDataPage(Integer processId, Integer currentConfSpaceNumber, Integer currentDataPageNumber,
      Integer estimatedConfSpaceNumber, Integer estimatedDataPageNumber) {
    transactionTemplate.execute(() -> {
      KBSynchronizationStatus synchronizationStatus = find(processId);
      // Each of the four counts is applied only when non-null, and one save covers all of them, so
      // the counts change together inside a single transaction.
      boolean save = false;
      if (estimatedConfSpaceNumber != null) {
        synchronizationStatus.setEstimatedConfSpaceNumber(estimatedConfSpaceNumber);
        save = true;
      }
      if (currentConfSpaceNumber != null) {
        synchronizationStatus.setCurrentConfSpaceNumber(currentConfSpaceNumber);
        save = true;
      }
      if (estimatedDataPageNumber != null) {
        synchronizationStatus.setEstimatedDataPageNumber(estimatedDataPageNumber);
        save = true;
      }
      if (currentDataPageNumber != null) {
        synchronizationStatus.setCurrentDataPageNumber(currentDataPageNumber);
        save = true;
      }
      if (save) {
        synchronizationStatus.save();
      }

      return synchronizationStatus;
    });
  }


  /**
   * Called by find when no row matched. The named cluster lock is held across a second query and
   * the insert, so a caller that arrives after another caller has inserted the row receives that
   * row instead of adding a duplicate. Any exception is logged and turned into a null result, and
   * the finally block unlocks on every path.
   */
  private KBSynchronizationStatus create(Integer processId) {
    Preconditions.checkNotNull(processId);
    ClusterLock clusterLock = clusterLockService.getLockForName(SYNC_STATUS_LOCK_NAME);
    try {
      clusterLock.lock();
      // A second caller that missed the row waits here while the first creates it.
      KBSynchronizationStatus[] created = activeObjects.find(KBSynchronizationStatus.class, Query.select().where("PROCESS_ID = ?", processId));
      // Another caller held the lock first and has already inserted the row, so return that row
      // instead of creating another.
      if (created.length > 0) {
        return created[0];
      }
      // New rows start with both estimates at Integer.MAX_VALUE, the current data page at -1 and
      // the current space count at 0. The message, error message and date columns stay unset.
      return activeObjects.executeInTransaction(() -> activeObjects.create(KBSynchronizationStatus.class,
          new DBParam("PROCESS_ID", processId),
          new DBParam("ESTIMATED_DATA_PAGE_NUMBER", Integer.MAX_VALUE),
          new DBParam("ESTIMATED_CONF_SPACE_NUMBER", Integer.MAX_VALUE),
          new DBParam("CURRENT_DATA_PAGE_NUMBER", INIT_DATA_PAGE_NUMBER),
          new DBParam("CURRENT_CONF_SPACE_NUMBER", INIT_CONF_SPACE_NUMBER)));
    } catch (Exception e) {
      logger.error("Failed trying to create entity with processId=" + processId, e);
      return null;
    } finally {
      clusterLock.unlock();
    }
  }
}
