/*
 * Resets a space's knowledge-base state and reports the progress of the background job doing it.
 * reset picks one of four ResetSpace strategies from the backup and data flags.
 * ResetSpace.performReset either runs the strategy inline or, for the asynchronous ones, checks
 * the cluster-wide synchronization lock and submits a task that holds that lock while execute
 * runs. getJobInfo reads the current and last process type and the space id recorded through
 * KBSynchronizationManager, and turns the clean or export manager's counters into a status JSON.
 * The inner strategies use the outer zPropertyStorageAccessor, so they must be created through a
 * KBResetSpace instance.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class KBResetSpace {

	/**
	 * Injected collaborators; reset hands the same references to the strategies, which read
	 * zPropertyStorageAccessor directly from this outer instance.
	 */
	private KBSynchronizationManager synchro;
	private ZBackupUtilManager zBackupManager;
	private KBCleanManager kbCleanManager;
	private KBExportManager kbExportManager;
	private SettingsManager settingsManager;
	private SpaceManager spaceManager;
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;



	@Inject
	public KBResetSpace(KBSynchronizationManager synchro, ZBackupUtilManager zBackupManager, KBCleanManager kbCleanManager, KBExportManager kbExportManager, SettingsManager settingsManager, SpaceManager spaceManager,
			ZPropertyStorageAccessor zPropertyStorageAccessor) {
		this.synchro = synchro;
		this.zBackupManager = zBackupManager;
		this.kbCleanManager = kbCleanManager;
		this.kbExportManager = kbExportManager;
		this.settingsManager = settingsManager;
		this.spaceManager = spaceManager;
		this.zPropertyStorageAccessor = zPropertyStorageAccessor;
	}

	/**
	 * Each flag combination maps to one strategy: backup and data, backup only (export, then
	 * delete settings), data only, or neither, which runs synchronously. Asynchronous strategies
	 * return once the task is queued, so returning does not mean the reset finished; only failures
	 * before queuing, such as a busy lock, reach the caller.
	 */
	public void reset(Space space,boolean backup,boolean data) throws Exception{


		ResetSpace reset = null;

		if(backup && data) {
			reset = new ResetSpaceWithBackUpAndData(synchro, zBackupManager, kbCleanManager);
		}else if (backup && !data) {
			reset = new ResetSpaceWithBackUpNoData(synchro, zBackupManager, kbCleanManager, kbExportManager);
		}else if (!backup && data) {
			reset = new ResetSpaceWithDataNoBackup(synchro, zBackupManager, kbCleanManager);
		}else if (!backup && !data) {
			reset = new ResetSpaceNoBackUpNoData(synchro, zBackupManager, kbCleanManager);
		}
		
		if(reset!=null) {
			reset.performReset(space);
		} 

	}
	
	/**
	 * Builds the status polled while a reset runs. inProgress is true only while a process type
	 * other than NONE is stored; afterwards the messages come from the manager matching the last
	 * process type and stay null for any other type. isExport compares against the current type,
	 * so it turns false as soon as an export finishes.
	 */
	public JSONObject getJobInfo() {

		JSONObject result = new JSONObject();

		String msg = null;
		String errorMsg = null;
		boolean inProgress = false;
		int total = 0;

		// getCurrentProcessType maps a missing record to -1, which equals ProcessType.NONE, so no
		// stored process reads as idle.
		int processType=synchro.getCurrentProcessType();
		long spaceId=synchro.getCurrentSpaceId();

		if (processType != ProcessType.NONE) {
			inProgress=true;
			msg = calculatePercent(processType);
		}else if (synchro.getLastProcessType() == ProcessType.REMOVING_DATA) {
			String temMsg = kbCleanManager.getLastMessage();
			String temErrorMsg = kbCleanManager.getLastErrorMessage();
			if (temMsg != null)
				msg = kbCleanManager.getLastMessage();
			if (temErrorMsg != null)
				errorMsg = kbCleanManager.getLastErrorMessage();
		}  else if (synchro.getLastProcessType() == ProcessType.EXPORTING_DATA) {
			KBSynchronizationStatus exportStatus = kbExportManager.getExportStatus();
			String temMsg = exportStatus.getMessage();
			String temErrorMsg = exportStatus.getErrorMessage();
			if (temMsg != null)
				msg = exportStatus.getMessage();
			if (temErrorMsg != null)
				errorMsg = exportStatus.getErrorMessage();
		}


		String backupPath = settingsManager.getGlobalSettings().getBackupPath();

		result.put("msg", msg);
		result.put("errorMsg", errorMsg);
		result.put("inProgress", inProgress);
		result.put("backupPath", backupPath);
		result.put("total", total);
		result.put("isExport", ProcessType.EXPORTING_DATA==processType);

		// Zero is the value KBSynchronizationImpl uses for no space, so spaceKey is added only
		// when a space was recorded and still exists.
		if(spaceId!=0) {
			Space space=spaceManager.getSpace(spaceId);
			if(space!=null) {
				result.put("spaceKey", space.getKey());
			}
		}

		return result;

	}

	/**
	 * Turns the active manager's counters into a message, weighting pages by 90 and configuration
	 * spaces by 10 with integer division. Example: 45 of 100 pages and 3 of 10 spaces give
	 * 4050/100 = 40 plus 30/10 = 3, so 43%. Any process type other than remove or export yields an
	 * empty string.
	 */
	private String calculatePercent(int processType) {

		String processName=ProcessType.getNameFromProcess(processType); 

		if(processType==ProcessType.REMOVING_DATA) {		

			if(removeIsExecutingInnerProcesses())
				return "Preparing data to execute the" +processName+". It can take several minutes.";

			int dataTotal = kbCleanManager.getEstimatedDataPageNumber();
			// A zero estimate is raised to 1 so the division below cannot throw.
			if (dataTotal == 0)
				dataTotal++;
			int configTotal = kbCleanManager.getEstimatedConfigSpaceNumber();
			if (configTotal == 0)
				configTotal++;

			int data=getAProportionInPercent(kbCleanManager.getCurrentRemovedDataPageNumber(), 90, dataTotal); // (X = lastPageProcessed / pageNumber) * 0.90
			int configuration=getAProportionInPercent(kbCleanManager.getCurrentRemovedConfigSpaceNumber(), 10, configTotal); // (Y = spaceProcessed / spaceNumber) * 0.10
			int total = data + configuration;

			// Capped at 98 so the message never shows completion while the process type is still
			// active.
			if (total >= 100)
				total = 98;

			return "The "+processName+"is running in the background. It is on (" + total + ")%. ";		

		}else if(processType==ProcessType.EXPORTING_DATA) {

			// A negative exported page count means the export is still preparing its data, so no
			// percentage is computed yet.
			if(exportIsExecutingInnerProcesses())
				return "Preparing data to execute the" +processName+". It can take several minutes.";

			KBSynchronizationStatus exportStatus = kbExportManager.getExportStatus();
			int dataTotal = exportStatus.getEstimatedDataPageNumber(); 
			if (dataTotal == 0)
				dataTotal++;
			int configTotal = exportStatus.getEstimatedConfSpaceNumber();
			if (configTotal == 0)
				configTotal++;

			int data = getAProportionInPercent(exportStatus.getCurrentDataPageNumber(), 90, dataTotal); // (X = lastPageProcessed / pageNumber) * 0.90
			int configuration = getAProportionInPercent(exportStatus.getCurrentConfSpaceNumber(), 10, configTotal); // (Y = spaceProcessed / spaceNumber) * 0.10
			int total = data + configuration;

			if (total >= 100)
				total = 98;

			return "The "+processName+"is running in the background. It is on (" + total + ")%. ";

		}

		return "";
	}

	private boolean exportIsExecutingInnerProcesses() {
		return kbExportManager.getCurrentExportedDataPageNumber()<0;
	}

	private boolean removeIsExecutingInnerProcesses() {
		return kbCleanManager.getCurrentRemovedDataPageNumber()<0;
	}

	/**
	 * Multiplies before dividing so small fractions are not truncated to zero: current 1, percent
	 * 90, total 3 gives 30, whereas dividing first would give 0.
	 */
	private int getAProportionInPercent(int current,int percent,int total) {
		return (current * percent)/total;
	}


	/**
	 * Template for one reset strategy: performReset fixes the locking and threading, while
	 * subclasses supply the work, the process type held in the lock, the executor and whether to
	 * run asynchronously. Its synchro and zBackupManager fields are the ones passed in, shadowing
	 * the outer instance's.
	 */
	public abstract class ResetSpace {


		private Logger logger = Logger.getLogger(ResetSpace.class);
		private KBSynchronizationManager synchro;
		private ZBackupUtilManager zBackupManager;


		public ResetSpace(KBSynchronizationManager synchro, ZBackupUtilManager zBackupManager) {
			this.synchro = synchro;
			this.zBackupManager = zBackupManager;
		}


		public final void performReset(Space space) throws Exception{

			// Do the synchronization JObs here

			if(isAsync()) {

				// Only the lock probe and the submission are inside this try; exceptions from
				// execute happen on the executor thread and are logged there instead of reaching
				// the caller.
				try {
					// Check if synchronization it's available
					if (!synchro.isLockAvailable()) {

						// getCantExecuteMessage is read only here, so synchronous strategies may
						// return null.
						String message = getCantExecuteMessage()
								+ synchro.getCurrentProcessName()
								+ " is being executed."
								+ "Please try this operation later";

						throw new Exception(message);
					}


					// Stored before the task starts so getJobInfo can report the space while the
					// task is still queued.
					synchro.setCurrentSpaceId(space.getId());
						

					// Taken at submission, so the logged duration includes time the task waited in
					// the executor queue.
					final long startTime = System.currentTimeMillis();
					// AuthenticatedUserThreadLocal is per thread, so the caller's user is captured
					// here, set on the executor thread, and cleared in finally so a pooled thread
					// does not keep it.
					final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
					

					FutureTask<String> futureResetTask = new FutureTask<>(() -> {

						AuthenticatedUserThreadLocal.set(confluenceUser);
						try {
							// This type is what getJobInfo reads as the current process; unLock in
							// finally releases the lock only if that same type is still current.
							synchro.lock(getProcessType());
							// lock stores no space, so the space is recorded again for getJobInfo
							synchro.setCurrentSpaceId(space.getId());
							execute(space);
							logger.info(
									synchro.getCurrentProcessName() + " finished in: " + zBackupManager.formatInterval((System.currentTimeMillis() - startTime)));

						} catch (Exception e) {
							e.printStackTrace();
							logger.error("Error while running " + synchro.getCurrentProcessName() + " using a Thread " + e.getMessage(), e);
						} finally {
							synchro.unLock(getProcessType());
							AuthenticatedUserThreadLocal.set(null);
						}
						// The task yields no value; FutureTask only wraps the callable for the
						// executor.
						return null;
					});

					ExecutorService executor = getExecutor();
					executor.execute(futureResetTask);
				}catch (Exception e) {

					e.printStackTrace();

					String message = "Exception found while running " + synchro.getCurrentProcessName() + ".";
					logger.error(message + e.getMessage(), e);
					throw e;
				}

			}else {

				// The synchronous path takes no lock and records no space id, so getJobInfo shows
				// nothing for it.
				execute(space);

			}
		

		}
		public abstract int getProcessType() ;
		public abstract String getCantExecuteMessage() ;
		public abstract void execute(Space space) throws Exception;
		public abstract ExecutorService getExecutor();
		public abstract Boolean isAsync();


	}



	/**
	 * Synchronous strategy that only clears the space's bulk status, stored settings and
	 * publication info, without touching the lock.
	 */
	public class ResetSpaceNoBackUpNoData extends ResetSpace{


		private final KBCleanManager kbCleanManager ;


		public ResetSpaceNoBackUpNoData(KBSynchronizationManager synchro, ZBackupUtilManager zBackupManager, KBCleanManager kbCleanManager) {
			super(synchro, zBackupManager);
			this.kbCleanManager = kbCleanManager;

		}


		@Override
		public int getProcessType() {
			return 0;
		}

		@Override
		public String getCantExecuteMessage() {
			return null;
		}


		public void execute(Space space) throws Exception {
			kbCleanManager.removeSpaceBulkStatus(space.getId());
			zPropertyStorageAccessor.deleteSpaceSettings(space.getKey());
			zPropertyStorageAccessor.deleteSpacePublicationInfo(space.getKey());
		}


		@Override
		public ExecutorService getExecutor() {
			return null;
		}


		@Override
		public Boolean isAsync() {
			return false;
		}

	}

	/**
	 * Backup-only strategy: runs under EXPORTING_DATA on the export manager's executor, so
	 * getJobInfo reports export progress for it.
	 */
	public class ResetSpaceWithBackUpNoData extends ResetSpace{



		private KBExportManager kbExportManager;

		private final KBCleanManager kbCleanManager;


		public ResetSpaceWithBackUpNoData(KBSynchronizationManager synchro, ZBackupUtilManager zBackupManager, KBCleanManager kbCleanManager, KBExportManager kbExportManager) {
			super(synchro, zBackupManager);
			this.kbExportManager = kbExportManager;
			this.kbCleanManager = kbCleanManager;	

		}


		@Override
		public int getProcessType() {
			return ProcessType.EXPORTING_DATA;
		}

		@Override
		public String getCantExecuteMessage() {
			return "Can't export data.\n";
		}


		/**
		 * The backup is generated before settings and publication info are deleted, so the export
		 * still finds the space's configuration; reversing the order would back up an already
		 * cleared space.
		 */
		public void execute(Space space) throws Exception {
			kbExportManager.generateBackupForSpace(space);
			kbCleanManager.removeSpaceBulkStatus(space.getId());	
			zPropertyStorageAccessor.deleteSpaceSettings(space.getKey());
			zPropertyStorageAccessor.deleteSpacePublicationInfo(space.getKey());
		}


		@Override
		public ExecutorService getExecutor() {
			return kbExportManager.getExecutor();
		}


		@Override
		public Boolean isAsync() {
			return true;
		}

	}

	/**
	 * Removes data and configuration under REMOVING_DATA on the clean manager's executor, passing
	 * true to removeDataAndConfig.
	 */
	public class ResetSpaceWithBackUpAndData extends ResetSpace{


		private KBCleanManager kbCleanManager;


		public ResetSpaceWithBackUpAndData(KBSynchronizationManager synchro, ZBackupUtilManager zBackupManager,KBCleanManager kbCleanManager) {
			super(synchro, zBackupManager);
			this.kbCleanManager = kbCleanManager;
		}






		@Override
		public int getProcessType() {
			return ProcessType.REMOVING_DATA;
		}

		@Override
		public String getCantExecuteMessage() {
			return "Can't remove data from the uploaded zip file.\n";
		}


		@Override
		public void execute(Space space) throws Exception {

			kbCleanManager.removeDataAndConfig(true, space);  

		}


		@Override
		public ExecutorService getExecutor() {
			return kbCleanManager.getExecutor();
		}


		@Override
		public Boolean isAsync() {
			return true;
		}


	}


	/**
	 * Same as ResetSpaceWithBackUpAndData except that removeDataAndConfig receives false.
	 */
	public class  ResetSpaceWithDataNoBackup extends ResetSpace{

		private KBCleanManager kbCleanManager;


		public ResetSpaceWithDataNoBackup(KBSynchronizationManager synchro, ZBackupUtilManager zBackupManager,KBCleanManager kbCleanManager) {
			super(synchro, zBackupManager);
			this.kbCleanManager = kbCleanManager;
		}


		@Override
		public int getProcessType() {
			return ProcessType.REMOVING_DATA;
		}

		@Override
		public String getCantExecuteMessage() {
			return "Can't remove data from the uploaded zip file.\n";
		}


		@Override
		public void execute(Space space) throws Exception {

			kbCleanManager.removeDataAndConfig(false, space);  

		}


		@Override
		public ExecutorService getExecutor() {
			return kbCleanManager.getExecutor();
		}


		@Override
		public Boolean isAsync() {
			return true;
		}

	}

}
