/*
 * Drives the admin page that reports on, and can force-stop, the clean, export and import
 * background processes. A "stop" action shuts all three executor pools down, waits for them to
 * terminate, and only on success restores interrupt flags, creates fresh pools and releases the
 * cluster lock for every process type. Each request then fills four ProcessInfo tables (general
 * lock state plus one per process) that the page renders as label/value rows. Errors are shown
 * through msg and errorMsg while the result stays "success", so the page always renders.
 */
package com.quatatia.confluence.kb.salesforce.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.salesforce.backup.KBCleanManager;
import com.quatatia.confluence.kb.salesforce.backup.KBExportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBImportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationManager;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class KBProcessesAction extends ConfluenceActionSupport {

    private Logger logger = Logger.getLogger(KBProcessesAction.class);
    private KBCleanManager kbCleanManager;
    private KBExportManager kbExportManager;
    private KBImportManager kbImportManager;
    private KBSynchronizationManager synchro;
    private String msg = null;
    private String errorMsg = null;
    /**
     * Compared case-insensitively against the submitted action; any other value only refreshes the
     * status tables.
     */
    private static final String STOP_ACTION = "stop";
    private String action;
    /**
     * Each ProcessInfo is created once per action instance with a fixed heading, and the fill
     * methods add its rows in display order.
     */
    private ProcessInfo generalInfo;
    private ProcessInfo cleanProcess;
    private ProcessInfo exportProcess;
    private ProcessInfo importProcess;
    private SimpleDateFormat simpleDateFormat;

    @Inject
    public KBProcessesAction(KBCleanManager kbCleanManager, KBExportManager kbExportManager, KBImportManager kbImportManager, KBSynchronizationManager kbSynchronizationManager, FormatSettingsManager formatSettingsManager) {
        this.kbCleanManager = kbCleanManager;
        this.kbExportManager = kbExportManager;
        this.kbImportManager = kbImportManager;
        this.synchro = kbSynchronizationManager;
        this.generalInfo = new ProcessInfo("General Information:");
        this.importProcess = new ProcessInfo("Import Process:");
        this.exportProcess = new ProcessInfo("Export Process:");
        this.cleanProcess = new ProcessInfo("Remove Process:");
        this.simpleDateFormat = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat());
    }

    @Override
    public String execute() {
        try {
            if (!StringUtils.isEmpty(action) && action.equalsIgnoreCase(STOP_ACTION)) {
                // Recovery steps run only after all three pools have terminated; if any is still
                // running, the locks stay held and the pools are not replaced.
                if (shutdownProcesses()) {
                    errorMsg = null;
                    // Order matters: interrupt flags are reset before new pools exist, and the
                    // lock is released last so no new process can start against a half-rebuilt
                    // manager.
                    restoreInterruptFlags();
                    createNewPools();
                    unlockProcesses();
                } else {
                    msg = null;
                    errorMsg = "We could not stop the processes, try again. ";
                }
            }

            // The status tables are filled after any stop attempt, so they show the executors the
            // managers hold after recovery.
            fillGeneralInfo();
            fillCleanProcessInfo();
            fillExportProcessInfo();
            fillImportProcessInfo();
        } catch (Exception e) {
            logger.error("Error while stopping processes or loading their status", e);
            msg = null;
            errorMsg = "Error loading ";
        }

        return "success";
    }

    private void createNewPools() {
        kbCleanManager.createNewExecutor();
        kbExportManager.createNewExecutor();
        kbImportManager.createNewExecutor();
    }

    private void restoreInterruptFlags() {
        kbCleanManager.restoreInterruptFlags();
        kbExportManager.restoreInterruptFlags();
        kbImportManager.restoreInterruptFlags();
    }

    private void fillGeneralInfo() {
        // The lock reads "Released" when available to take and "Held" otherwise.
        generalInfo.addField("Cluster Lock: ", synchro.isLockAvailable() ? "Released" : "Held");
        generalInfo.addField("Current Process: ", synchro.getCurrentProcessName());
        generalInfo.addField("Last Process: ", synchro.getLastProcessName());
    }

    private void fillImportProcessInfo() {
        fillInfo(kbImportManager.getExecutor(), kbImportManager.getLastErrorMessage(), kbImportManager.getLastMessage(), importProcess);
    }

    private void fillExportProcessInfo() {
        // Export reads its messages from a stored KBSynchronizationStatus, while clean and import
        // read them from their managers.
        KBSynchronizationStatus expStatus = kbExportManager.getExportStatus();
        fillInfo(kbExportManager.getExecutor(), expStatus.getErrorMessage(), expStatus.getMessage(), exportProcess);
    }

    private void fillCleanProcessInfo() {
        fillInfo(kbCleanManager.getExecutor(), kbCleanManager.getLastErrorMessage(), kbCleanManager.getLastMessage(), cleanProcess);
    }

    /**
     * The message row prefers the error message, then the last message, then "None"; for example
     * error null and message "Done" shows "Done".
     */
    private void fillInfo(ExecutorService executor, String lastErrorMessage, String lastMessage, ProcessInfo processInfo) {
        String myMsg = "None";
        if (lastErrorMessage != null) {
            myMsg = lastErrorMessage;
        } else if (lastMessage != null) {
            myMsg = lastMessage;
        }

        processInfo.addField("Last Message: ", myMsg);
        // Both pool flags are reported because a shut-down pool may still be running tasks until
        // it is terminated.
        processInfo.addField("Pool IsShutdown: ", String.valueOf(executor.isShutdown()));
        processInfo.addField("Pool IsTerminated: ", String.valueOf(executor.isTerminated()));
    }

    /**
     * The executors are read before the managers' shutdown calls, so the termination checks below
     * apply to those same pool instances. shutdownNow interrupts running tasks.
     */
    private boolean shutdownProcesses() {
        ExecutorService cleaningExecutor = kbCleanManager.getExecutor();
        ExecutorService exportingExecutor = kbExportManager.getExecutor();
        ExecutorService importingExecutor = kbImportManager.getExecutor();

        kbCleanManager.shutdown();
        kbExportManager.shutdown();
        kbImportManager.shutdown();

        cleaningExecutor.shutdownNow();
        exportingExecutor.shutdownNow();
        importingExecutor.shutdownNow();

        try {
            // Fast path: if all three pools stopped at once, no waiting is needed.
            if (cleaningExecutor.isTerminated() && exportingExecutor.isTerminated() && importingExecutor.isTerminated()) {
                return true;
            } else {
                // Each pool gets up to 30 seconds in turn, so the request can block for about 90
                // seconds in the worst case.
                cleaningExecutor.awaitTermination(30L, TimeUnit.SECONDS);
                exportingExecutor.awaitTermination(30L, TimeUnit.SECONDS);
                importingExecutor.awaitTermination(30L, TimeUnit.SECONDS);
                if (cleaningExecutor.isTerminated() && exportingExecutor.isTerminated() && importingExecutor.isTerminated()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            logger.error("awaitTerminations was interrupted",e);
            return false;
        }
    }

    /**
     * Releases the lock for each of the four process types and builds a message listing them, e.g.
     * "A, B, C, and D were stopped successfully" where the letters are the names
     * getNameFromProcess returns.
     */
    private void unlockProcesses() {
        int code = ProcessType.EXPORTING_DATA;
        synchro.unLock(code);
        this.msg = KBSynchronizationImpl.ProcessType.getNameFromProcess(code) + ", ";

        code = ProcessType.REMOVING_DATA;
        synchro.unLock(code);
        this.msg += KBSynchronizationImpl.ProcessType.getNameFromProcess(code) + ", ";

        code = ProcessType.IMPORTING_DATA_BY_NAME;
        synchro.unLock(code);
        this.msg += KBSynchronizationImpl.ProcessType.getNameFromProcess(code) + ", ";

        code = ProcessType.IMPORTING_DATA_BY_ZIP;
        synchro.unLock(code);
        this.msg += "and " + KBSynchronizationImpl.ProcessType.getNameFromProcess(code);

        this.msg += " were stopped successfully";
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ProcessInfo getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(ProcessInfo generalInfo) {
        this.generalInfo = generalInfo;
    }

    public ProcessInfo getCleanProcess() {
        return cleanProcess;
    }

    public void setCleanProcess(ProcessInfo cleanProcess) {
        this.cleanProcess = cleanProcess;
    }

    public ProcessInfo getExportProcess() {
        return exportProcess;
    }

    public void setExportProcess(ProcessInfo exportProcess) {
        this.exportProcess = exportProcess;
    }

    public ProcessInfo getImportProcess() {
        return importProcess;
    }

    public void setImportProcess(ProcessInfo importProcess) {
        this.importProcess = importProcess;
    }

    /**
     * Named group of label/value rows for the page; the LinkedHashMap keeps rows in insertion
     * order, and adding an existing label overwrites its value in place.
     */
    public class ProcessInfo {
        private String name;
        private Map<String, String> map;

        ProcessInfo(String name) {
            this.name = name;
            this.map = new LinkedHashMap<>();
        }

        void addField(String key, String value) {
            map.put(key, value);
        }

        public String getField(String key) {
            return map.get(key);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, String> getMap() {
            return map;
        }

        public void setMap(Map<String, String> map) {
            this.map = map;
        }
    }
}
