package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationProcessService;

/**
 * Manages the synchronization processes (Export data and import data).
 *
 */
@ConfluenceComponent
public class KBSynchronizationImpl implements KBSynchronizationManager {

	private static final String SYNC_LOCK_SUFFIX = "_SYNC_LOCK";
	/**
	 * Derived from the class name so every node in the cluster contends for the same named lock.
	 */
	private static final String SYNC_LOCK_NAME = KBSynchronizationImpl.class.getName() + SYNC_LOCK_SUFFIX;
	/**
	 * Space id stored while a process holds, or has just released, the lock.
	 */
	private static final Long NONE_SPACE = 0L;

	private final KBSynchronizationProcessService kbSynchronizationProcessService;
	private final ClusterLockService clusterLockService;

	/**
	 * Constructor
	 */
	public KBSynchronizationImpl(ClusterLockService clusterLockService, KBSynchronizationProcessService kbSynchronizationProcessService) {
		this.kbSynchronizationProcessService = kbSynchronizationProcessService;
		this.clusterLockService = clusterLockService;
	}

	/**
	 * Acquires a lock.
	 *
	 * @param type {@link ProcessType} to acquire lock.
	 * @return true is lock was acquired successfully, else otherwise.
	 */
	@Override
	public boolean lock(int type) {

		ClusterLock clusterLock = clusterLockService.getLockForName(SYNC_LOCK_NAME);
		// tryLock does not wait. A lock held elsewhere makes this return false at once.
		if (clusterLock.tryLock()) {
			// Records the process type as current only after the lock is held.
			kbSynchronizationProcessService.upsert(NONE_SPACE, type);
			return true;
		}
		return false;
	}

	/**
	 * Makes NONE the current process.
	 *
	 * @param type {@link ProcessType} to release lock.
	 */
	@Override
	public void unLock(int type) {
		// This method makes NONE the current process, only if, the current process is the same as the given process type
		Integer currentProcess = kbSynchronizationProcessService.getCurrentProcess();
		// A release for a type other than the stored current process leaves both the record and
		// the lock untouched.
		if(currentProcess != null && currentProcess.equals(type)) {
			// Stores NONE as current and passes along the finished type.
			kbSynchronizationProcessService.upsert(NONE_SPACE, ProcessType.NONE, type);
			ClusterLock clusterLock = clusterLockService.getLockForName(SYNC_LOCK_NAME);
			clusterLock.unlock();
		}
	}

	/**
	 * Checks if the synchronization lock is available.
	 *
	 * @return true if the lock is available, else otherwise.
	 */
	@Override
	public boolean isLockAvailable() {
		ClusterLock clusterLock = clusterLockService.getLockForName(SYNC_LOCK_NAME);
		// Probe only: the lock is acquired and released at once, so the answer can change before
		// the caller acts on it.
		boolean isAvailable = clusterLock.tryLock();

		// Release the lock in case it was acquired
		if (isAvailable) {
			clusterLock.unlock();
		}
		return isAvailable;
	}

	@Override
	public String getCurrentProcessName() {
		return ProcessType.getNameFromProcess(getCurrentProcessType());
	}

	@Override
	public String getLastProcessName() {
		return ProcessType.getNameFromProcess(getLastProcessType());
	}

	/**
	 * Returns the current process type or -1
	 *
	 * @return int
	 */
	@Override
	public int getCurrentProcessType() {
		Integer currentProcessType = kbSynchronizationProcessService.getCurrentProcess();
		return currentProcessType != null ? currentProcessType.intValue() : -1;
	}

	/**
	 * Returns the last process type or -1
	 *
	 * @return int
	 */
	@Override
	public int getLastProcessType() {
		Integer lastProcessType = kbSynchronizationProcessService.getLastProcess();
	return lastProcessType != null ? lastProcessType.intValue() : -1;
	}

	@Override
	public void setCurrentSpaceId(long id) {
		kbSynchronizationProcessService.setCurrentSpaceId(id);
	}

	@Override
	public long getCurrentSpaceId() {
		Long currentSpaceId = kbSynchronizationProcessService.getCurrentSpaceId();
		return currentSpaceId != null ? currentSpaceId.longValue() : NONE_SPACE;
	}

	/**
	 * Integer codes kept in process storage. getNameFromProcess returns "None" for any unlisted
	 * code, including IMPORTING_DATA. Names are padded with spaces because they are concatenated
	 * into status messages.
	 */
	public static class ProcessType {

		public static final int IMPORTING_DATA_BY_ZIP = 0;
		public static final int IMPORTING_DATA_BY_NAME = 2;
		public static final int IMPORTING_DATA = 3;
		public static final int EXPORTING_DATA = 4;
		public static final int REMOVING_DATA = 6;

		public static final int NONE = -1;

		public static String getNameFromProcess(int type) {
			String name = "None";
			switch (type) {

			case IMPORTING_DATA_BY_ZIP:
				name = " Import Process by zipping ";
				break;
			case IMPORTING_DATA_BY_NAME:
				name = " Import Process by name ";
				break;
			case EXPORTING_DATA:
				name = " Export Process ";
				break;
			case REMOVING_DATA:
				name = " Remove Process ";
				break;
			case NONE:
				name = " None ";
				break;
			}

			return name;
		}
	}
}
