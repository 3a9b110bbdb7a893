/*
 * Handles the admin export request for knowledge-base data in one of two modes, chosen by the
 * "download" request parameter. In download mode, the servlet does the following while holding the
 * EXPORTING_DATA lock: it writes a data XML and a configuration XML to files, zips them under
 * fixed entry names, streams the zip to the browser and deletes every file it made. Otherwise it
 * queues a background task on the export manager's executor, which takes the same lock itself and
 * generates a backup. Each outcome ends in a redirect to the backup page carrying msg or errorMsg,
 * except a successful download, which answers with the zip itself.
 */
package com.quatatia.confluence.kb.salesforce.servlet;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.spring.container.ContainerManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.salesforce.backup.KBExportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationManager;
import com.quatatia.confluence.kb.salesforce.backup.ZBackupUtilManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * One servlet instance serves all requests, so per-request values live in DefaultValues and
 * ErrorMessage objects built inside doPost rather than in fields.
 */
public class ExportKBDataServlet extends HttpServlet {

    /**
     * Entry names written inside the zip, independent of the timestamped names of the files that
     * are zipped.
     */
    public static String KB_CONFIG_FILE_NAME = "KB_Configuration.xml";
    public static String KB_DATA_FILE_NAME = "KB_Data.xml";

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Shared by every request; the synchronized block in createDefaultValues guards it because
     * SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private ZBackupUtilManager zBackupManager;
    private KBExportManager kbExportManager;
    private KBSynchronizationManager synchro;


    @Inject
    public ExportKBDataServlet(ZBackupUtilManager zBackupManager, KBExportManager kbExportManager, KBSynchronizationManager synchro)  {
        this.zBackupManager =  zBackupManager;
        this.kbExportManager = kbExportManager;
        this.synchro = synchro;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.debug("Begin execution of the export servlet");

        // True only while this request holds the EXPORTING_DATA lock taken for the download; the
        // outer finally reads it as a last release point.
        boolean blockedToZip = false;
        boolean blockedToInternal = false;
        try {
            String download = req.getParameter("download");

            boolean isDownloaded = false;
            // Only the exact value "true" selects download mode; an absent parameter or any other
            // value, "TRUE" included, leads to the background backup branch.
            if((download != null) && (download.equals("true"))) {
                isDownloaded = Boolean.parseBoolean(download);
            }

            // Computes the timestamped file names, redirect URL and backup path once per request.
            DefaultValues dv = new DefaultValues().createDefaultValues(req.getContextPath());

            final String dataFileName = dv.getDataFileName();
            final String configFileName = dv.getConfigFileName();
            final String zipFileName = dv.getZipFileName();
            final String redirectUrl = dv.getRedirectUrl();
            final String exportZipPath = dv.getExportZipPath();

            //the error when creating the temp files
            final ErrorMessage error = dv.getErrorMessage();
            try {
                // The lock is attempted even when no download is requested; the finally below
                // releases it again before the background branch is reached.
                blockedToZip = synchro.lock(ProcessType.EXPORTING_DATA);
                if(isDownloaded && blockedToZip) {
                    // The flag is cleared before each step so that only a failure in that step
                    // triggers the redirect below.
                    error.setActive(false);
                    //export the kb data
                    File outfile = createTempDataFile(dataFileName, error);
                    if (error.isActive()) {
                        resp.sendRedirect(redirectUrl + "?errorMsg=" + error.getValue());
                        return;
                    }

                    error.setActive(false);
                    //export the configuration file
                    File outfileConfig = createTempConfigFile(configFileName, error);
                    if (error.isActive()) {
                        // The data file already written is removed so that a failed configuration
                        // export leaves nothing behind.
                        if(outfile != null && outfile.exists()) outfile.delete();
                        String message = error.getValue();
                        resp.sendRedirect(redirectUrl + "?errorMsg=" + message);
                        return;
                    }

                    error.setActive(false);
                    // This call also deletes both XML files, whether or not zipping succeeds.
                    File zipFile = createTempZipFile(isDownloaded, exportZipPath, zipFileName, outfile, outfileConfig, error);
                    if (error.isActive()) {
                        resp.sendRedirect(redirectUrl + "?errorMsg=" + error.getValue());
                        return;
                    }

                    // send the zip file for download
                    prepareDownload(resp, zipFileName, zipFile);
                    // Returning here still runs the finally blocks, which release the lock after
                    // the zip has been streamed.
                    return;
                } else if(isDownloaded) {
                    String message = "Can't export data.\n" + synchro.getCurrentProcessName() + " is being executed." +
                            "Please try this operation later";
                    // Reached when a download was requested but another process holds the lock;
                    // the message is URL-encoded because it contains spaces and a newline.
                    resp.sendRedirect(redirectUrl + "?errorMsg=" + URLEncoder.encode(message, "UTF-8"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                String message = "Exception found while exporting";
                logger.error(message + e.getMessage(), e);
                resp.sendRedirect(redirectUrl + "?errorMsg=" + message);
            } finally {
                // Resetting the flag after unlocking keeps the outer finally from releasing the
                // same lock a second time.
                if(blockedToZip) {
                    synchro.unLock(ProcessType.EXPORTING_DATA);
                    blockedToZip = false;
                }
            }

            try {
                // This only checks availability without taking the lock; the task takes it later,
                // so if another process gets it first, the task logs and exits without a backup.
                blockedToInternal = synchro.isLockAvailable();

                //Generate a backup using a thread
                if (!isDownloaded && blockedToInternal) {
                    final long startTime = System.currentTimeMillis();
                    // The authenticated user is bound to the request thread, so it is captured
                    // here and set again on the executor thread.
                    final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
                    FutureTask<String> futureBackupTask = new FutureTask<>(() -> {
                        AuthenticatedUserThreadLocal.set(confluenceUser);
                        boolean locked = false;
                        try {
                            locked = synchro.lock(ProcessType.EXPORTING_DATA);
                            if (!locked) {
                                logger.debug("Cannot start Backup Process. Cluster lock is currently held by " + synchro.getCurrentProcessName());
                                return null;
                            }
                            kbExportManager.generateBackup();
                            logger.info("Data was backup in: " + zBackupManager.formatInterval(System.currentTimeMillis() - startTime));
                            logger.info("Data backup has finished.");
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("Error when making a backup data using a Thread " + e.getMessage(), e);
                        } finally {
                            // The lock is released only if this task acquired it, and the user is
                            // cleared so that a pooled thread does not keep the identity for later
                            // work.
                            if (locked) synchro.unLock(ProcessType.EXPORTING_DATA);
                            AuthenticatedUserThreadLocal.set(null);
                        }
                        return null;
                    });

                    ExecutorService executor = kbExportManager.getExecutor();
                    // The task runs asynchronously; the redirect below is sent without waiting, so
                    // a later failure shows only in the log.
                    executor.execute(futureBackupTask);

                    resp.sendRedirect(redirectUrl + "?msg= Backup Process was successfully launched, it will be stored in the Confluence backups folder");
                } else {
                    String currentProcess = synchro.getCurrentProcessName();
                    if(!blockedToInternal) {
                        logger.debug("Cannot start Backup Process. Cluster lock is currently held by " + currentProcess);
                    }
                    // In download mode the first block has already answered, so no second redirect
                    // is sent here.
                    if(!isDownloaded) {
                        String message = "Can't export data.\n" + currentProcess + " is being executed." +
                                "Please try this operation later";
                        resp.sendRedirect(redirectUrl + "?errorMsg=" + URLEncoder.encode(message, "UTF-8"));
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                String message = "Exception found while exporting.";
                logger.error(message + e.getMessage(), e);
                resp.sendRedirect(redirectUrl + "?errorMsg="+message);
            }

        } catch (Exception e){
            e.printStackTrace();
            logger.error("Unknown error when launching servlet." + e.getMessage(), e);
        } finally {
            // Last release point, for exceptions thrown before the inner finally runs.
            if(blockedToZip) {
                synchro.unLock(ProcessType.EXPORTING_DATA);
            }
            logger.debug("End execution of the export servlet");
        }

    }

    /**
     * Returns the exported data file, or null with the error flag and message set when the export
     * throws.
     */
    private File createTempDataFile(String filename, ErrorMessage error) {
        File outfile = null;
        try {
            outfile = kbExportManager.exportData(filename);
        } catch (Exception e){
            e.printStackTrace();
            manageCatchError(error, outfile, e, KB_DATA_FILE_NAME);
        }
        return outfile;
    }

    /**
     * Same contract as createTempDataFile, but for the configuration export.
     */
    private File createTempConfigFile(String fileNameConfig, ErrorMessage error) throws IOException {
        File outfileConfig = null;
        try {
            outfileConfig = kbExportManager.exportConfiguration(fileNameConfig);
        } catch (Exception e) {
            e.printStackTrace();
            manageCatchError(error, outfileConfig, e, KB_CONFIG_FILE_NAME);
        }
        return outfileConfig;
    }

    /**
     * Marks the error as active, builds a message from the entry name and the exception text, and
     * deletes any partial file.
     */
    private void manageCatchError(ErrorMessage error, File outFile, Exception e, String fileName) {
        error.setActive(true);
        error.setValue("Error while backing up data in " + fileName + " : " + e.getMessage());
        e.printStackTrace();
        if(outFile != null && outFile.exists()) outFile.delete();
    }

    /**
     * Zips the two XML files either into a temporary file (download) or into the configured backup
     * path (no download); on failure it sets the error and deletes the partial zip.
     */
    private File createTempZipFile(boolean isDownload, String zipPathExport, String zipFileName, File outfile, File outfileConfig, ErrorMessage error) {
        File zipFile = null;
        try {
            if(isDownload) {
                //generate a temp zip filePath
                zipFile = zBackupManager.createTempZipFile(zipFileName + ".zip");
            } else {
                //generate the zip file in the configured backup directory
                zipFile = new File(zipPathExport);
            }
            // The two lists pair by position: the data file is stored as KB_Data.xml and the
            // configuration file as KB_Configuration.xml.
            zBackupManager.zipFileListWithCustomNames(Arrays.asList(outfile, outfileConfig), Arrays.asList(KB_DATA_FILE_NAME, KB_CONFIG_FILE_NAME), zipFile);
        } catch (Exception e) {
            e.printStackTrace();
            error.setActive(true);
            error.setValue("Error while backing up data in the zip called " + zipFileName + " : " + e.getMessage());
            logger.error(error.getValue(), e);
            if(zipFile != null && zipFile.exists()) zipFile.delete();
        } finally {
            // Both XML files are deleted on success and on failure, so callers must not reuse them
            // afterwards.
            if(outfile != null && outfile.exists()) outfile.delete();
            if(outfileConfig != null && outfileConfig.exists()) outfileConfig.delete();
        }
        return zipFile;
    }

    /**
     * Writes the zip file to the servlet response as a download and deletes it afterwards
     * @param resp
     * @param zipFileName
     * @param zipFile
     * @throws IOException
     */
    private void prepareDownload (HttpServletResponse resp, String zipFileName, File zipFile) throws IOException {
        BufferedInputStream buf = null;
        ServletOutputStream stream = null;
        try{

            resp.setContentType("application/zip");
            resp.setHeader("Cache-Control", "max-age=30");
            resp.setHeader("Pragma", "No-cache");
            resp.setDateHeader("Expires", 0);
            resp.addHeader("Content-Disposition", "attachment; filename=" + zipFileName + ".zip");
            // The file length is cast to int, so the header value is only correct for zips under 2
            // GB.
            resp.setContentLength((int)zipFile.length());
            stream = resp.getOutputStream();
            FileInputStream input = new FileInputStream(zipFile);
            buf = new BufferedInputStream(input);
            int readBytes = 0;
            //read from the file; write to the ServletOutputStream
            while((readBytes = buf.read()) != -1)
                stream.write(readBytes);

            stream.flush();
        }catch (IOException ioe){
            ioe.printStackTrace();
            logger.error("Error while preparing the download zip file: "+ioe.getMessage(), ioe);
        } finally {
            //delete the zip file and close the streams
            if(zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }

            // Closing the buffered stream also closes the FileInputStream it wraps.
            if(buf != null) buf.close();
            if(stream != null) stream.close();
        }
    }

    /**
     * Holds the per-request names and paths; createDefaultValues fills every field and returns the
     * same instance.
     */
    private class DefaultValues {
        private String dataFileName;
        private String zipFileName;
        private String configFileName;
        private String redirectUrl;
        private String exportZipPath;
        private ErrorMessage errorMessage;


        ErrorMessage getErrorMessage() { return errorMessage; }
        String getDataFileName() {
            return dataFileName;
        }
        String getZipFileName() {
            return zipFileName;
        }
        String getConfigFileName() {
            return configFileName;
        }
        String getRedirectUrl() {
            return redirectUrl;
        }
        String getExportZipPath() {
            return exportZipPath;
        }

        DefaultValues createDefaultValues(String contextPath) {
            String dateFormat;
            String configDateFormat;
            // Locking the shared formatter keeps concurrent requests from corrupting each other's
            // formatted stamps.
            synchronized (simpleDateFormat) {
                dateFormat = simpleDateFormat.format(new Date());
                // A second Date is taken, so if the clock passes a second boundary between the two
                // calls, the configuration stamp can be one second later than the data and zip
                // stamp.
                configDateFormat = simpleDateFormat.format(new Date());
            }
            this.dataFileName = "KB_Data" + dateFormat + ".xml";
            this.configFileName = "KB_Configuration" + configDateFormat + ".xml";
            this.zipFileName = "KB_Backup_" + dateFormat;

            // Every redirect goes to this page under the application's context path.
            this.redirectUrl = contextPath+"/admin/knowledge-bridge/backupAndRestore.action";
            this.errorMessage = new ErrorMessage();

            SettingsManager settingsManager = (SettingsManager)ContainerManager.getComponent("settingsManager");
            // Built from the global backup path, a separator and the zip name, so a stamp S gives
            // <backupPath>/KB_Backup_S.zip.
            this.exportZipPath = settingsManager.getGlobalSettings().getBackupPath() + File.separator + this.zipFileName + ".zip";

            return this;
        }
    }

    /**
     * Mutable holder passed into the helper methods so that they can report a failure and its
     * message without throwing.
     */
    private class ErrorMessage {
        private boolean isActive = false;
        private String value = "";

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
