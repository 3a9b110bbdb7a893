/*
 * Handles the admin page that removes all knowledge base data or restores it from a backup zip,
 * either one named in the global backup path or one uploaded with the request. execute reads the
 * request's action and radio button, checks the shared synchronization lock, and hands the work to
 * a background task on the import or clean manager's executor. That task takes the lock, runs the
 * work, and releases the lock in finally. Each request ends by building the fixed messages, which
 * show either a progress percentage for whatever process holds the lock or the last message left
 * by the import, export or remove managers; msg and errorMsg report only whether the launch itself
 * worked.
 */
package com.quatatia.confluence.kb.salesforce.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.xwork.FileUploadUtils;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.salesforce.backup.KBCleanManager;
import com.quatatia.confluence.kb.salesforce.backup.KBExportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBImportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationManager;
import com.quatatia.confluence.kb.salesforce.backup.ZBackupUtilManager;
import com.quatatia.confluence.kb.salesforce.servlet.ExportKBDataServlet;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class BackupAndRestoreAction extends ConfluenceActionSupport {
	private Logger logger = Logger.getLogger(BackupAndRestoreAction.class);
	/**
	 * msg and errorMsg describe this request's launch attempt; execute clears msg whenever
	 * errorMsg ends up set.
	 */
	private String msg = null;
	private String errorMsg = null;
	/**
	 * The fixed fields describe the background process rather than this request, and
	 * createFixedMessage recomputes them on every execute.
	 */
	private String fixedMsg = null;
	private String fixedInfo = null;
	private String fixedErrorMsg = null;
	/**
	 * Read once at construction from the global settings; by-name imports resolve fileName against
	 * it.
	 */
	private String backupPath;
	/**
	 * Name of a zip in the backup path, given without its .zip suffix.
	 */
	private String fileName = "";
	private String delete = "";
	/**
	 * Chooses the branch in execute: removeAll, importBackup or importUpload; null or any other
	 * value only refreshes the fixed messages.
	 */
	private String action;
	/**
	 * Chooses data, configuration or both for the two import actions.
	 */
	private String actionRadioButton;

	private ZBackupUtilManager zBackupUtilManager;
	private ZSettingsManager zSettingsManager;
	private ZRequestManager zRequestManager;
	private KBImportManager kbImportManager;
	private KBExportManager kbExportManager;
	private KBCleanManager kbCleanManager;
	/**
	 * Shared lock and process tracker; createFixedMessage reads -1 from getCurrentProcessType as
	 * no running process.
	 */
	private KBSynchronizationManager sync;

	private TransactionTemplate transactionTemplate;

	/**
	 * zSettingsManager is not among the injected services and stays null until setzSettingsManager
	 * is called.
	 */
	@Inject
	public BackupAndRestoreAction(ZBackupUtilManager zBackupUtilManager, ZRequestManager zRequestManager,
								  KBImportManager kbImportManager, KBExportManager kbExportManager,
								  KBCleanManager kbCleanManager, KBSynchronizationManager kbSynchronizationManager,
								  SettingsManager settingsManager, @ComponentImport TransactionTemplate transactionTemplate) {
		this.zBackupUtilManager = zBackupUtilManager;
		this.zRequestManager = zRequestManager;
		this.kbImportManager = kbImportManager;
		this.kbExportManager = kbExportManager;
		this.kbCleanManager = kbCleanManager;
		this.sync = kbSynchronizationManager;
		this.transactionTemplate = transactionTemplate;
		// The backup path is captured here, so a later change to the global setting reaches only
		// actions built afterwards.
		this.backupPath = settingsManager.getGlobalSettings().getBackupPath();
	}

	/**
	 * Always returns success, so the same view renders both the outcome of the requested action
	 * and the current process status; failures are reported through errorMsg rather than a
	 * different result.
	 */
	public String execute() {
		try {
			if (this.action != null) {
				switch (this.action) {
				case "removeAll":
					// This check only decides whether to launch; the lock itself is taken later by
					// the background task.
					if(this.sync.isLockAvailable()) {
						try {
							this.errorMsg = null;
							this.msg = null;
							// removeAll only schedules the work, so success here means the task
							// was queued, not that data was removed.
							this.removeAll();
						} catch (Exception e) {
							this.errorMsg = "Found an error while removing data.";
							logger.error(this.errorMsg + e.getMessage(), e);
						}finally {
							// The finally block sets the launch message even after a caught
							// exception; the errorMsg check after the switch then clears it.
							this.msg = "The remove operation was launched successfully.";
							logger.debug(this.msg);
						}
					}else {
						// The message names the process that holds the lock and its progress,
						// built the same way as the fixed info.
						this.errorMsg ="Can't remove data from the uploaded zip file.\n"+this.createProgressBarMessage(this.sync.getCurrentProcessType())+"Please try this operation later";
						logger.debug(this.errorMsg);
					}
					break;
				// importBackup reads a zip from the backup path by fileName, so the helpers get
				// true.
				case "importBackup":
					if(this.sync.isLockAvailable()) {
						try {
							this.errorMsg = null;
							this.msg = null;
							// A null radio value makes this String switch throw
							// NullPointerException, which the catch below turns into the import
							// error message; an unknown value launches nothing and leaves both
							// messages null.
							switch (this.actionRadioButton) {
							case "importData":
								this.importData(true);
								this.msg = "The process to import the Data was launched successfully.";
								logger.debug(this.msg);
								break;
							case "importDataAndConfig":
								this.importDataAndConfig(true);
								this.msg = "The process to import the Configuration and Data was launched successfully.";
								logger.debug(this.msg);
								break;
							case "importConfig":
								this.importConfig(true);
								this.msg = "The process to import the Configuration was launched successfully.";
								logger.debug(this.msg);
								break;
							default:
								break;
							}
						} catch (Exception e) {
							this.errorMsg = "Found an error while importing data from backup path.";
							logger.error(this.errorMsg + e.getMessage(), e);
						}
					}else {
						this.errorMsg ="Can't import data from the zip in the backup folder.\n"+this.createProgressBarMessage(this.sync.getCurrentProcessType())+"Please try this operation later";
						logger.debug(this.errorMsg);
					}
					break;
				// importUpload reads the zip sent with the request, so the helpers get false.
				case "importUpload":
					if(this.sync.isLockAvailable()) {
						try {
							this.errorMsg = null;
							this.msg = null;
							switch (this.actionRadioButton) {
							case "importData":
								this.importData(false);
								this.msg = "The process to import the Data was launched successfully.";
								logger.debug(this.msg);
								break;
							case "importDataAndConfig":
								this.importDataAndConfig(false);
								this.msg = "The process to import the Configuration and Data was launched successfully.";
								logger.debug(this.msg);
								break;
							case "importConfig":
								this.importConfig(false);
								this.msg = "The process to import the Configuration was launched successfully.";
								logger.debug(this.msg);
								break;
							default:
								break;
							}
						} catch (Exception e) {
							this.errorMsg = "Found an error while importing data from an upload zip.";
							logger.error(this.errorMsg + e.getMessage(), e);
						}
					}else {
						this.errorMsg ="Can't import data from the uploaded zip file.\n"+this.createProgressBarMessage(this.sync.getCurrentProcessType())+"Please try this operation later";
						logger.debug(this.errorMsg);
					}
					break;
				default:
					break;
				}
				// An error found by the action branch leaves no success message beside it.
				if (this.errorMsg != null) {
					this.msg = null;
				}
				// The fixed messages reflect the lock state at this moment, so a task just queued
				// above may not have taken the lock yet and may not show as running.
				this.createFixedMessage();
			}else {
				this.createFixedMessage();
			}
		}catch (Exception e) {
			this.errorMsg = "Unknown error. Check the logs, enabling the 'com.quatatia' package in the Logging and Profiling section.";
			logger.error(this.errorMsg + e.getMessage(), e);
			// Releases the import and remove lock types in case a failure left one held; the
			// export lock type is not touched here.
			this.sync.unLock(ProcessType.IMPORTING_DATA_BY_NAME);
			this.sync.unLock(ProcessType.REMOVING_DATA);
			this.sync.unLock(ProcessType.IMPORTING_DATA_BY_ZIP);
		}
		return "success";
	}

	/**
	 * All three fixed fields are reset first, so only the progress info or the last process's
	 * messages appear, never both.
	 */
	private void createFixedMessage() {
		this.fixedInfo = null;
		this.fixedErrorMsg = null;
		this.fixedMsg = null;
		int processType = this.sync.getCurrentProcessType();
		if(processType != -1) {
			this.fixedInfo = this.createProgressBarMessage(processType);
		}else {
			this.getAndRestoreLastMessage(this.sync.getLastProcessType());
		}
	}

	/**
	 * Each known process type reports a preparation phase while its manager's current page number
	 * is negative, and otherwise a capped percentage; any other type gets a fixed undefined text.
	 */
	private String createProgressBarMessage(int processType) {
		String processName = KBSynchronizationImpl.ProcessType.getNameFromProcess(processType);
		switch (processType) {
		case ProcessType.IMPORTING_DATA_BY_ZIP:
			if(this.importIsExecutingInnerProcesses()) {
				return "Preparing data to execute the"+processName+". It can take several minutes.";
			}else {
				return "The "+processName+"is running in the background. It is on ("+this.calculateImportPercent()+")%. ";
			}
		case ProcessType.IMPORTING_DATA_BY_NAME:
			if(this.importIsExecutingInnerProcesses()) {
				return "Preparing data to execute the"+processName+". It can take several minutes.";
			}else {
				return "The "+processName+"is running in the background. It is on ("+this.calculateImportPercent()+")%. ";
			}
		case ProcessType.EXPORTING_DATA:
			if(this.exportIsExecutingInnerProcesses()) {
				return "Preparing data to execute the"+processName+". It can take several minutes.";
			}else {
				return "The "+processName+"is running in the background. It is on ("+this.calculateExportPercent()+")%. ";
			}
		case ProcessType.REMOVING_DATA:
			if(this.removeIsExecutingInnerProcesses()) {
				return "Preparing data to execute the"+processName+". It can take several minutes.";
			}else {
				return "The "+processName+"is running in the background. It is on ("+this.calculateRemovePercent()+")%. ";
			}
		default:
			return "The "+processName+"is undefined";
		}
	}

	/**
	 * A negative current page number is read as the manager still preparing, before any page is
	 * counted.
	 */
	private boolean exportIsExecutingInnerProcesses() {
		return this.kbExportManager.getCurrentExportedDataPageNumber() < 0;
	}

	private boolean importIsExecutingInnerProcesses() {
		return this.kbImportManager.getCurrentImportedDataPageNumber() < 0;
	}

	private boolean removeIsExecutingInnerProcesses() {
		return this.kbCleanManager.getCurrentRemovedDataPageNumber() < 0;
	}

	// Data pages weigh 90% of the progress, configuration spaces 10%; capped below 100 while running.
	private int calculateExportPercent() {
		KBSynchronizationStatus exportStatus = this.kbExportManager.getExportStatus();
		int dataTotal = exportStatus.getEstimatedDataPageNumber();
		// A zero estimate is raised to one so getAProportionInPercent cannot divide by zero; the
		// share then becomes the current count times the weight.
		if(dataTotal == 0) {
			dataTotal = dataTotal + 1;
		}
		int configTotal = exportStatus.getEstimatedConfSpaceNumber();
		if(configTotal == 0) {
			configTotal = configTotal + 1;
		}
		// With 200 estimated pages and 50 done, the data share is 50*90/200 = 22 after integer
		// division; with 4 spaces and 2 done the configuration share is 2*10/4 = 5, giving 27.
		int data = this.getAProportionInPercent(exportStatus.getCurrentDataPageNumber(), 90, dataTotal);
		int configuration = this.getAProportionInPercent(exportStatus.getCurrentConfSpaceNumber(), 10, configTotal);
		int total = data + configuration;
		// Any sum of 100 or more, for example when counts pass their estimates, is shown as 98.
		if(total >= 100) {
			total = 98;
		}
		return total;
	}

	/**
	 * Same weighting, zero guard and cap as the export figure, reading the counts from the clean
	 * manager.
	 */
	private int calculateRemovePercent() {
		int dataTotal = this.kbCleanManager.getEstimatedDataPageNumber();
		if(dataTotal == 0) {
			dataTotal = dataTotal + 1;
		}
		int configTotal = this.kbCleanManager.getEstimatedConfigSpaceNumber();
		if(configTotal == 0) {
			configTotal = configTotal + 1;
		}
		int data = this.getAProportionInPercent(this.kbCleanManager.getCurrentRemovedDataPageNumber(), 90, dataTotal);
		int configuration = this.getAProportionInPercent(this.kbCleanManager.getCurrentRemovedConfigSpaceNumber(), 10, configTotal);
		int total = data + configuration;
		if(total >= 100) {
			total = 98;
		}
		return total;
	}

	/**
	 * Same weighting, zero guard and cap, reading the import manager's counts; callers reach it
	 * only after importIsExecutingInnerProcesses found the current page number zero or more.
	 */
	private int calculateImportPercent() {
		int dataTotal = this.kbImportManager.getEstimatedDataPageNumber();
		if(dataTotal == 0) {
			dataTotal = dataTotal + 1;
		}
		int configTotal = this.kbImportManager.getEstimatedConfigSpaceNumber();
		if(configTotal == 0) {
			configTotal = configTotal + 1;
		}
		int data = this.getAProportionInPercent(this.kbImportManager.getCurrentImportedDataPageNumber(), 90, dataTotal);
		int configuration = this.getAProportionInPercent(this.kbImportManager.getCurrentImportedConfigSpaceNumber(), 10, configTotal);
		int total = data + configuration;
		if(total >= 100) {
			total = 98;
		}
		return total;
	}

	/**
	 * Integer division truncates, and current*percent is computed in int, so with a weight of 90
	 * current must stay below about 23.8 million to avoid overflow.
	 */
	private int getAProportionInPercent(int current, int percent, int total) {
		return (current*percent)/total;
	}

	/**
	 * Runs only when no process holds the lock; import by zip and import by name share the import
	 * manager's messages, and a type outside the four leaves the fixed fields null.
	 */
	private void getAndRestoreLastMessage(int lastProcessType) {
		switch (lastProcessType) {
		case ProcessType.IMPORTING_DATA_BY_ZIP:
			this.setImportLastMessage();
			break;
		case ProcessType.IMPORTING_DATA_BY_NAME:
			this.setImportLastMessage();
			break;
		case ProcessType.EXPORTING_DATA:
			this.setExportLastMessage();
			break;
		case ProcessType.REMOVING_DATA:
			this.setRemoveLastMessage();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the stored status message and error message; a null value leaves the field at the
	 * null set by createFixedMessage.
	 */
	private void setExportLastMessage() {
		KBSynchronizationStatus exportStatus = this.kbExportManager.getExportStatus();
		String temMsg = exportStatus.getMessage();
		String temErrorMsg = exportStatus.getErrorMessage();
		if(temMsg != null) {
			this.fixedMsg = exportStatus.getMessage();
		}
		if(temErrorMsg != null) {
			this.fixedErrorMsg = exportStatus.getErrorMessage();
		}
	}

	/**
	 * Same as the export case, reading the clean manager's last messages.
	 */
	private void setRemoveLastMessage() {
		String temMsg = this.kbCleanManager.getLastMessage();
		String temErrorMsg = this.kbCleanManager.getLastErrorMessage();
		if(temMsg != null) {
			this.fixedMsg = this.kbCleanManager.getLastMessage();
		}
		if(temErrorMsg != null) {
			this.fixedErrorMsg = this.kbCleanManager.getLastErrorMessage();
		}
	}

	/**
	 * Same as the export case, reading the import manager's last messages for either import type.
	 */
	private void setImportLastMessage() {
		String temMsg = this.kbImportManager.getLastMessage();
		String temErrorMsg = this.kbImportManager.getLastErrorMessage();
		if(temMsg != null) {
			this.fixedMsg = this.kbImportManager.getLastMessage();
		}
		if(temErrorMsg != null) {
			this.fixedErrorMsg = this.kbImportManager.getLastErrorMessage();
		}
	}

	/**
	 * Queues the removal on the clean manager's executor and returns at once; the lock is checked
	 * again here and taken only inside the task, so both checks run before the lock is held.
	 */
	private void removeAll() {
		FutureTask<String> futureRemoveTask;
		ExecutorService executor;
		final long startTime = System.currentTimeMillis();
		// The requesting user is captured on the request thread, since the thread-local user is
		// not visible on the executor thread.
		final ConfluenceUser confluenceUser = getAuthenticatedUser();

		if(this.sync.isLockAvailable()) {
			futureRemoveTask = new FutureTask<String> (
					() -> {
						// Installing the user lets the clean manager's calls run as the user who
						// asked; the finally block clears it so the executor thread does not keep
						// it.
						AuthenticatedUserThreadLocal.set(confluenceUser);
						try {
							this.sync.lock(ProcessType.REMOVING_DATA);
							this.kbCleanManager.removeDataAndConfig(true);
							logger.debug("Data and Configuration were removed in: "+this.zBackupUtilManager.formatInterval(System.currentTimeMillis() - startTime));
							logger.debug("The process to remove the Data and Configuration has finished.");
							this.errorMsg = null;
							this.msg = null;
						}catch(Exception e) {
							// The exception is logged without its stack trace; the lock is still
							// released in finally.
							logger.error("Error removing Data and Configuration using a Thread");
						}finally {
							this.sync.unLock(ProcessType.REMOVING_DATA);
							AuthenticatedUserThreadLocal.set(null);
						}
						return null;
					}
					);
			executor = this.kbCleanManager.getExecutor();
			executor.execute(futureRemoveTask);
		}else {
			// When the lock is taken between execute's check and this one, nothing is queued and
			// only a debug line records it, while execute still reports a launch.
			logger.debug("Cannot start Remove Data Process. Cluster lock is currently held by "+this.sync.getCurrentProcessName());
		}
	}

	/**
	 * Read by the page view and by getUploadedFile.
	 */
	public String getBackupPath() {
		return backupPath;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Set from the request parameter before execute runs; null makes execute only refresh the
	 * fixed messages.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

	/**
	 * Both entries are extracted from the same zip. An entry that fails to extract stops the
	 * import with an exception.
	 */
	private void importDataAndConfig(boolean byFileName) {
		File uploadedFile = this.getUploadedFile(byFileName);
		if(uploadedFile != null) {
			File tmpData = this.importFromZipFile(uploadedFile, ExportKBDataServlet.KB_DATA_FILE_NAME);
			File tmpConfiguration = this.importFromZipFile(uploadedFile, ExportKBDataServlet.KB_CONFIG_FILE_NAME);
			// Both temporary files are handed to the background task, which deletes them when it
			// ends.
			this.importDataUsingThread(tmpData, tmpConfiguration, byFileName);
		}else {
			this.setFileErrorMessage(byFileName);
		}
	}


	/**
	 * Chooses the text by source: a by-name failure points at the typed name, an upload failure at
	 * the file itself.
	 */
	private void setFileErrorMessage(boolean byFileName) {
		if (byFileName) {
			errorMsg = "Can't access to the selected file. Check if the file name is correct.";
		} else {
			errorMsg = "Can't access to the selected file. Try another File.";
		}	
	}

	/**
	 * Extracts only the data entry; the null configuration makes the task call importKBData.
	 */
	private void importData(boolean byFileName) {
		File uploadedFile = this.getUploadedFile(byFileName);
		if(uploadedFile != null) {
			File tmpData = this.importFromZipFile(uploadedFile, ExportKBDataServlet.KB_DATA_FILE_NAME);
			this.importDataUsingThread(tmpData, null, byFileName);
		}else {
			this.setFileErrorMessage(byFileName);
		}
	}

	/**
	 * Extracts only the configuration entry; the null data file makes the task call
	 * importKBConfiguration.
	 */
	private void importConfig(boolean byFileName) {
		File uploadedFile = this.getUploadedFile(byFileName);
		if(uploadedFile != null) {
			File tmpConfiguration = this.importFromZipFile(uploadedFile, ExportKBDataServlet.KB_CONFIG_FILE_NAME);
			this.importDataUsingThread(null, tmpConfiguration, byFileName);
		}else {
			this.setFileErrorMessage(byFileName);
		}
	}

	/**
	 * Returns the zip to import or null, which callers turn into setFileErrorMessage; by name, the
	 * file's existence is not checked here.
	 */
	private File getUploadedFile(boolean byFileName) {
		File uploadedFile = null;
		if (byFileName) {
			String filePath = getBackupPath() + File.separator + fileName + ".zip";
			try {
				File candidate = new File(filePath);
				File baseDir = new File(getBackupPath() + File.separator);
				// Keeps the resolved path inside the backup path; a name such as ../other
				// normalizes to a path beside it and is refused.
				if (isInsideDirectory(baseDir, candidate)) {
					uploadedFile = candidate;
				} else {
					logger.error("File name does not point to a file inside the backup path");
					uploadedFile = null;
				}
			}catch(Exception e) {
				logger.error("Filed to open file by name");
				uploadedFile = null;
			}
		} else {
			try {
				// When no file was uploaded and this returns null, the getFile call below throws
				// NullPointerException and the catch returns null.
				FileUploadUtils.UploadedFile uFile = FileUploadUtils.getSingleUploadedFile();
				
				if(logger.isDebugEnabled() && uFile != null) {
					logger.debug("Uploaded File: " + uFile.getFileName() + " ContentType " + uFile.getContentType()+" FileName "+fileName);
				}
				
				uploadedFile = uFile.getFile();
			}catch(Exception e) {
				logger.error("Something failed recovering upload zip", e);
				e.printStackTrace();
				uploadedFile = null;
			}
		}
		return uploadedFile;
	}

	/**
	 * Both paths are made absolute and normalized before comparing, so . and .. segments cannot
	 * change the outcome; startsWith compares whole path elements, so /backups2 is not inside
	 * /backups, and the directory itself is rejected.
	 */
	private boolean isInsideDirectory(File baseDir, File file) {
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * The named entry is extracted into the zip's own directory. Any failure is logged and thrown
	 * as an IllegalStateException.
	 */
	private File importFromZipFile(File uploadedFile,String fileName) {
		File tmpXmlFile = null;
		try {
			// The entry is written beside the zip: in the backup path for by-name imports, or in
			// the upload's own directory otherwise.
			tmpXmlFile = zBackupUtilManager.unzipFileByName(uploadedFile, fileName, uploadedFile.getParent());
		} catch (Exception e) {
			logger.error("Error restoring data: " + e);
			throw new IllegalStateException("Error restoring data from the zip file", e);
		}
		// A null result means the entry was absent; turning it into an exception lets callers rely
		// on a non-null file.
		if (tmpXmlFile == null) {
			throw new IllegalStateException("Entry " + fileName + " not found in the zip file");
		}
		return tmpXmlFile;
	}

	/**
	 * Queues the import on the import manager's executor and returns at once; byFileName picks
	 * which lock type the task holds, which in turn decides the process name shown in progress
	 * messages.
	 */
	private void importDataUsingThread(final File tmpDataFile,final File tmpConfigFile,final boolean byFileName) {
		final long startTime = System.currentTimeMillis();
		FutureTask<String> futureImportTask;
		ExecutorService executor;
		final ConfluenceUser confluenceUser = getAuthenticatedUser();

		if(this.sync.isLockAvailable()) {
			futureImportTask = new FutureTask<String> (
					() -> {
						AuthenticatedUserThreadLocal.set(confluenceUser);
						try {
							// The lock is taken on the executor thread, after the request has
							// already moved on.
							if (byFileName) {
								this.sync.lock(ProcessType.IMPORTING_DATA_BY_NAME);
							}else {
								this.sync.lock(ProcessType.IMPORTING_DATA_BY_ZIP);
							}
							// The import runs inside one transactionTemplate callback. Exceptions
							// inside the callback are logged there and rethrown so the
							// transaction rolls back.
							transactionTemplate.execute(new TransactionCallback() {
								@Override
								public Object doInTransaction() {
									try {
										// Which import runs depends on which files are non-null;
										// with both null no import call is made and the finish
										// lines are still logged.
										if (tmpConfigFile != null && tmpDataFile != null) {
											kbImportManager.importKBConfigAndData(tmpConfigFile, tmpDataFile);
										} else if (tmpConfigFile != null) {
											kbImportManager.importKBConfiguration(tmpConfigFile);
										} else if (tmpDataFile != null) {
											kbImportManager.importKBData(tmpDataFile);
										}
										logger.info("Data were restored in: "+zBackupUtilManager.formatInterval(System.currentTimeMillis() - startTime));
										logger.info("The process to restore the Data has finished.");
										errorMsg=null;
										msg=null;
									}catch(Exception e) {
										logger.error("Error importing Data using a Thread in transaction",e);
										// Rethrowing lets transactionTemplate roll back; the outer
										// catch then logs the failure a second time.
										throw new RuntimeException(e);
									}
									return null;
								}
							});
						}catch(Exception e) {
							logger.error("Error importing Data using a Thread",e);
						}finally {
							// Temporary extracted files are deleted whether the import succeeded
							// or not, and before the lock is released.
							if (tmpConfigFile != null && tmpConfigFile.exists()) {
								tmpConfigFile.delete();
							}
							if (tmpDataFile != null && tmpDataFile.exists()) {
								tmpDataFile.delete();
							}
							// Releases the same lock type taken above, chosen by the same flag.
							if (byFileName) {
								this.sync.unLock(ProcessType.IMPORTING_DATA_BY_NAME);
							}else {
								this.sync.unLock(ProcessType.IMPORTING_DATA_BY_ZIP);
							}
							AuthenticatedUserThreadLocal.set(null);
						}
						return null;
					}
					);
			executor = this.kbImportManager.getExecutor();
			executor.execute(futureImportTask);
		}else {
			// Nothing is queued and only a debug line records it, while execute still sets its
			// launch message.
			logger.debug("Cannot start Restore Data Process. Cluster lock is held by "+this.sync.getCurrentProcessName());
		}


	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getActionRadioButton() {
		return actionRadioButton;
	}

	public void setActionRadioButton(String actionRadioButton) {
		this.actionRadioButton = actionRadioButton;
	}

	public ZBackupUtilManager getzBackupUtilManager() {
		return zBackupUtilManager;
	}

	public void setzBackupUtilManager(ZBackupUtilManager zBackupUtilManager) {
		this.zBackupUtilManager = zBackupUtilManager;
	}

	public KBImportManager getKbImportManager() {
		return kbImportManager;
	}

	public void setKbImportManager(KBImportManager kbImportManager) {
		this.kbImportManager = kbImportManager;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ZSettingsManager getzSettingsManager() {
		return zSettingsManager;
	}

	public void setzSettingsManager(ZSettingsManager zSettingsManager) {
		this.zSettingsManager = zSettingsManager;
	}

	public ZRequestManager getzRequestManager() {
		return zRequestManager;
	}

	public void setzRequestManager(ZRequestManager zRequestManager) {
		this.zRequestManager = zRequestManager;
	}

	public KBCleanManager getKbCleanManager() {
		return kbCleanManager;
	}

	public void setKbCleanManager(KBCleanManager kbCleanManager) {
		this.kbCleanManager = kbCleanManager;
	}

	public KBSynchronizationManager getSync() {
		return sync;
	}

	/**
	 * Replaces the lock manager that every lock check and background task in this class reads.
	 */
	public void setSync(KBSynchronizationManager kbSynchronizationManager) {
		this.sync = kbSynchronizationManager;
	}


	public KBExportManager getKbExportManager() {
		return kbExportManager;
	}

	public void setKbExportManager(KBExportManager kbExportManager) {
		this.kbExportManager = kbExportManager;
	}

	/**
	 * The page shows the three fixed fields to report the background process, independent of this
	 * request's msg and errorMsg.
	 */
	public String getFixedMsg() {
		return fixedMsg;
	}

	public void setFixedMsg(String fixedMsg) {
		this.fixedMsg = fixedMsg;
	}

	public String getFixedErrorMsg() {
		return fixedErrorMsg;
	}

	public void setFixedErrorMsg(String fixedErrorMsg) {
		this.fixedErrorMsg = fixedErrorMsg;
	}

	public String getFixedInfo() {
		return fixedInfo;
	}

	public void setFixedInfo(String fixedInfo) {
		this.fixedInfo = fixedInfo;
	}
}
