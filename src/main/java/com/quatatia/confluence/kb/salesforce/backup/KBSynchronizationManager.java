package com.quatatia.confluence.kb.salesforce.backup;

/**
 * Manages the synchronization processes to avoid multiple synchronization
 * processes being executed at the same time. The plugin supports these
 * synchronization processes:
 * <ol>
 * <li>Export (Backup) data</li>
 * <li>Import data</li>
 * <li>Remove data</li>
 * </ol>
 * The plugin runs on the confluence cluster and there is only one synchronization
 * process allowed per cluster.
 *
 */
public interface KBSynchronizationManager {

    /**
     * Acquires a lock.
     *
     * @param type {@link ProcessType} to acquire lock.
     * @return true is lock was acquired successfully, else otherwise.
     */
    boolean lock(int type);

    /**
     * Makes NONE the current process.
     *
     * @param type {@link ProcessType} to release lock.
     */
    void unLock(int type);

    /**
     * Checks if the synchronization lock is available.
     *
     * @return true if the lock is available, else otherwise.
     */
    boolean isLockAvailable();

    /**
     * Returns the current process name
     *
     * @return {@link String}
     */
    String getCurrentProcessName();

    /**
     * Returns the last process name
     *
     * @return {@link String}
     */
    String getLastProcessName();

    /**
     * Returns the current process type or -1
     *
     * @return int
     */
    int getCurrentProcessType();

    /**
     * Returns the last process type or -1
     *
     * @return int
     */
    int getLastProcessType();

    /**
     * Sets the id of the space the current process works on.
     */
    void setCurrentSpaceId(long id);

    /**
     * Returns the id of the space the current process works on.
     */
    long getCurrentSpaceId();
}
