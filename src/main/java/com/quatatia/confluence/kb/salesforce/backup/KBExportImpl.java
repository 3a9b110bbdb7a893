/*
 * Writes backups of the plugin's per-space settings and per-page article records as hand-built XML
 * files whose element bodies are Gson JSON, and can bundle a data file and a configuration file
 * into a zip in the global backup directory. The public entry points seed progress counters in the
 * EXPORTING_DATA status record, call the internal exporters, and then write success or error
 * messages and begin and end dates back to that record. Each exported page and space bumps a
 * counter in that same record, which the getters and the percentage logging read back.
 * Cancellation works through the volatile flag and the thread's interrupt status, checked in every
 * loop. After shutdown, restoreInterruptFlags must run before the next export, or that export
 * stops at its first check.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBExportConfigAndDataException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBExportConfigException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBExportDataException;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceAttachmentsPropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatusService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.Logger;

/**
 * Registered as a container component, so the interrupt flag and the executor are instance state
 * shared by every caller of this component.
 */
@ConfluenceComponent
public class KBExportImpl extends ConfluenceBackupTags implements KBExportManager {

    /**
     * Holds a single persisted status record keyed by ProcessType.EXPORTING_DATA; counters,
     * messages and dates live there rather than in fields of this class.
     */
    private final KBSynchronizationStatusService kbSynchronizationStatusService;
    /**
     * Supplies the space settings beans, the article list of each space, and the per-page article,
     * attachment, publication and history beans that make up the export.
     */
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;
    private Logger logger = Logger.getLogger(KBExportImpl.class);
    /**
     * Volatile so that a cancel set by shutdown or shutdownExecutorService on one thread is seen
     * by the export loop running on the executor thread; it stays true until restoreInterruptFlags
     * clears it.
     */
    private volatile boolean interrupted = false;
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private SettingsManager settingsManager;
    private FormatSettingsManager formatSettingsManager;
    private ZBackupUtilManager zBackupUtilManager;
    private ZAuthService zAuthService;
    private ZSettingsService zSettingsService;
    /**
     * Shared serializer for every JSON section; the date pattern set in the constructor gives Date
     * fields millisecond precision and a numeric zone offset.
     */
    private Gson gson;
    /**
     * User-facing timestamp format, used only in the status messages.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Second-resolution stamp that is formatted once per combined export, so the data,
     * configuration and zip names of one run carry the same value.
     */
    private SimpleDateFormat fileDateFormat;
    /**
     * Tasks submitted here run one at a time on a single worker thread.
     */
    private ExecutorService executor;

    @Inject
    public KBExportImpl(ZSettingsManager zSettingsManager, ZAuthService zAuthService, ZBackupUtilManager zBackupUtilManager,
                        PageManager pageManager, SpaceManager spaceManager,
                        SettingsManager settingsManager,
                        FormatSettingsManager formatSettingsManager,
                        KBSynchronizationStatusService kbSynchronizationStatusService, ZPropertyStorageAccessor zPropertyStorageAccessor) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.zBackupUtilManager = zBackupUtilManager;
        this.zSettingsService = zSettingsManager.getSettingsService();
        this.zAuthService = zAuthService;
        this.kbSynchronizationStatusService = kbSynchronizationStatusService;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        // Date fields in the exported beans follow this fixed pattern, whatever the server locale
        // is.
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        this.settingsManager = settingsManager;
        this.formatSettingsManager = formatSettingsManager;
        // The wiki's date-time format is read once, at construction; a later change to that
        // setting does not affect this instance.
        this.simpleDateFormat = new SimpleDateFormat(this.formatSettingsManager.getDateTimeFormat());
        this.fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Replaces the executor only after the old one has fully terminated. An executor that is shut
     * down but still finishing a task is kept, and it rejects new submissions.
     */
    @Override
    public void createNewExecutor() {
        if (this.executor.isTerminated()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void shutdownExecutorService() {
        // The orderly shutdown stops new tasks, and the flag makes the running export leave at its
        // next check point.
        this.executor.shutdown();
        this.interrupted = true;
        try {
            // The export gets 800 ms to notice the flag. If it is still running, shutdownNow
            // interrupts the worker, waits up to 30 s and marks the status as interrupted. If it
            // ended within the grace period, the export's own catch block has already written the
            // status.
            if (!this.executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                this.executor.shutdownNow();
                this.executor.awaitTermination(30, TimeUnit.SECONDS);
                // A separate formatter is built from the same pattern, because SimpleDateFormat
                // keeps mutable state while formatting and the export thread may be using the
                // shared instance at the same moment.
                kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                        "Export Process - was interrupted on  " + new SimpleDateFormat(simpleDateFormat.toPattern()).format(new Date()));
                kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            }
        } catch (InterruptedException e) {
            this.executor.shutdownNow();
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                    "Export Process - was interrupted on  " + new SimpleDateFormat(simpleDateFormat.toPattern()).format(new Date()));
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
        }
    }

    @Override
    public void shutdown() {
        // Sets only the flag. The executor keeps running and accepting tasks, and a running loop
        // throws InterruptedException at its next check.
        this.interrupted = true;
    }

    @Override
    public void restoreInterruptFlags() {
        // Must run before a new export after any shutdown; otherwise the first check in
        // countSpaces or in the internal exporters throws at once.
        this.interrupted = false;
    }

    @Override
    public int getCurrentExportedDataPageNumber() {
        // Like the other status getters, this reads the stored record fresh on each call, so it
        // shows progress written by the worker thread.
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getCurrentDataPageNumber();
    }

    @Override
    public KBSynchronizationStatus getExportStatus() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA);
    }

    @Override
    public int getEstimatedDataPageNumber() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getEstimatedDataPageNumber();
    }

    @Override
    public int getEstimatedConfigSpaceNumber() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getEstimatedConfSpaceNumber();
    }

    @Override
    public String getLastMessage() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getMessage();
    }

    @Override
    public String getLastErrorMessage() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getErrorMessage();
    }

    @Override
    public void generateAutomaticBackup(Space space) throws KBExportConfigAndDataException, InterruptedException {
        // Resets both current counters to zero and sets the estimates before exporting with isAuto
        // true. Unlike generateBackupInternal, it writes no messages or dates, and exceptions
        // reach the caller.
        kbSynchronizationStatusService.updateSpaceAndDataPage(ProcessType.EXPORTING_DATA, 0, 0, countSpaces(), countPages());
        // The finished zip is written to the backup directory from the global settings; the
        // intermediate XML files go to the temp directory.
        String backupPath = settingsManager.getGlobalSettings().getBackupPath();
        internalExportConfigAndData(backupPath, true, space);
    }

    @Override
    public void generateBackupForSpace(Space selectedSpace) {
        generateBackupInternal(selectedSpace);
    }

    @Override
    public void generateBackup() {
        generateBackupInternal(null);
    }

    /**
     * Shared by the whole-instance and single-space backups: it resets progress, records the begin
     * date, exports, and turns each outcome into status messages instead of throwing.
     */
    public void generateBackupInternal(Space selectedSpace) {
        String backupPath = settingsManager.getGlobalSettings().getBackupPath();
        try {
            // Counters go back to zero and the estimates are computed first, so calculatePercent
            // has totals to work against. countSpaces and countPages can throw
            // InterruptedException themselves, which lands in the catch below.
            kbSynchronizationStatusService.updateSpaceAndDataPage(ProcessType.EXPORTING_DATA, 0, 0,
                    countSpaces(), countPages());
            kbSynchronizationStatusService.setBeginDate(ProcessType.EXPORTING_DATA, new Date());
            logger.debug("Export Process - Generating backup");
            internalExportConfigAndData(backupPath, false, selectedSpace);
            logger.debug("Export Process - Ending the backup");
            // The success wording depends on whether a single space was selected; the single-space
            // text includes that space's key.
            if (selectedSpace == null) {
                kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA,
                        "Backup process was completed successfully on  " + simpleDateFormat.format(new Date()));
            } else {
                kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA,
                        "Knowledge:Bridge " + String.format("configuration was removed from the space(%s)", selectedSpace.getKey()) +
                                " on  " + simpleDateFormat.format(new Date()));
            }
            // Clearing the error message keeps an earlier failure from being shown next to this
            // success; the end date is set only on success.
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA, null);
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, new Date());
        } catch (InterruptedException e) {
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                    "Export Process - was interrupted on  " + simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            logger.debug("Background Thread was interrupted in export Process and cached in generateBackup");
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, null);
        } catch (KBExportConfigAndDataException e) {
            e.printStackTrace();
            // The flag comes from the isAuto argument given to internalExportConfigAndData, and it
            // only changes the wording of the error message and the log.
            if (e.isAutoBackup()) {
                kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                        "Export Process - Unexpected error when generating a backup on  " +
                                simpleDateFormat.format(new Date()));
                kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
                logger.error("Export Process - Unexpected error when generating a backup", e);
            } else {
                kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                        "Export Process - Error was found when generating a backup on  " +
                                simpleDateFormat.format(new Date()));
                logger.error("Export Process - Error was found when generating a backup" +
                        e.getMessage(), e);
                kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            }
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, null);
        }
    }

    @Override
    public File exportConfiguration(String fileName) {
        // Returns the configuration temp file, or null after any failure, which is recorded in the
        // status instead; callers must check for null. Only the configuration-space counters are
        // reset here.
        File response = null;
        try {
            kbSynchronizationStatusService.setBeginDate(ProcessType.EXPORTING_DATA, new Date());
            // The current count starts at zero and the estimate is the number of KB-enabled spaces
            // across the whole instance.
            kbSynchronizationStatusService.updateConfigSpaceNumber(ProcessType.EXPORTING_DATA, 0, countSpaces());
            logger.debug("Export Process - Exporting configuration");
            response = internalExportConfiguration(fileName, null);
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA,
                    "Backup process was completed successfully on  " + simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA, null);
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, new Date());
            logger.debug("Export Process - Ending the Export process of the configuration");
        } catch (InterruptedException e) {
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                    "Export Process - was interrupted on  " + simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            logger.debug("Background Thread was interrupted in Clean Process and cached in removeData");
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, null);
        } catch (IOException | KBExportConfigException e) {
            e.printStackTrace();
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                    "Export Process - Error was found when exporting configuration on  " +
                            simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            logger.error("Export Process - " + e.getMessage(), e);
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, null);
        }
        return response;
    }

    @Override
    public File exportData(String fileName) {
        // Mirrors exportConfiguration for page data: it returns the temp file or null, and resets
        // only the data-page counters.
        File response = null;
        try {
            kbSynchronizationStatusService.setBeginDate(ProcessType.EXPORTING_DATA, new Date());
            // The estimate is the total article count over every KB-enabled space, as found by
            // countPages.
            kbSynchronizationStatusService.updateDataPageNumber(ProcessType.EXPORTING_DATA, 0, countPages());
            logger.debug("Export Process - Exporting data");
            response = internalExportData(fileName, null);
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA,
                    "Backup process was completed successfully on  " +
                            simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA, null);
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, new Date());
            logger.debug("Export Process - Ending the Export process of the data");
        } catch (InterruptedException e) {
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                    "Export Process - was interrupted on  " + simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            logger.debug("Background Thread was interrupted in Clean Process and cached in removeData");
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, null);
        } catch (IOException | KBExportDataException e) {
            e.printStackTrace();
            kbSynchronizationStatusService.setErrorMessage(ProcessType.EXPORTING_DATA,
                    "Export Process - Error was found when exporting data on  " + simpleDateFormat.format(new Date()));
            kbSynchronizationStatusService.setMessage(ProcessType.EXPORTING_DATA, null);
            logger.error("Export Process - " + e.getMessage(), e);
            kbSynchronizationStatusService.setEndDate(ProcessType.EXPORTING_DATA, null);
        }
        return response;
    }

    @Override
    public Date getBeginDate() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getBeginDate();
    }

    @Override
    public Date getEndDate() {
        return kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getEndDate();
    }

    /**
     * Writes the data file and then the configuration file to the temp directory, zips both under
     * fixed entry names, and deletes the temp files whatever the outcome. For a manual run on
     * space key "docs", the zip is KB_Backup_DOCS_<stamp>.zip in exportPath.
     */
    private void internalExportConfigAndData(String exportPath, boolean isAuto, Space selectedSpace) throws KBExportConfigAndDataException,
            InterruptedException {
        // Checked before any file is created, so a cancelled run leaves nothing behind.
        if (Thread.currentThread().isInterrupted() || interrupted) {
            throw new InterruptedException();
        }
        File dataFile = null;
        File configFile = null;
        File zipFile = null;
        try {
            // One stamp is shared by all three names. The temp files get a random part added by
            // File.createTempFile, so their final names differ from these prefixes.
            String date = fileDateFormat.format(new Date());
            String dataFileName = "KB_Data_" + ((selectedSpace != null) ? selectedSpace.getKey().toUpperCase() + "_" : "") + date + ".xml";
            String configFileName = "KB_Configuration_" + ((selectedSpace != null) ? selectedSpace.getKey().toUpperCase() + "_" : "") + date + ".xml";
            // The prefix tells automatic runs apart from manual ones; a space key is upper-cased
            // and added only for single-space backups.
            String zipFileName = (isAuto ? "KB_AutoBackup_" : "KB_Backup_") + ((selectedSpace != null) ? selectedSpace.getKey().toUpperCase() + "_" : "");
            String zipPath = exportPath + File.separator + zipFileName + date + ".zip";
            logger.debug("Export Process - Exporting data and configuration");
            dataFile = internalExportData(dataFileName, selectedSpace);
            configFile = internalExportConfiguration(configFileName, selectedSpace);
            zipFile = new File(zipPath);
            logger.debug("Can write zip file?: " + zipFile.canWrite());
            logger.debug("Export Process - Ending export process of the data and configuration");
            // The entry names are fixed, so the archive holds KB_Data.xml and KB_Configuration.xml
            // whatever the temp file names were.
            zBackupUtilManager.zipFileListWithCustomNames(Arrays.asList(dataFile, configFile),
                    Arrays.asList("KB_Data.xml", "KB_Configuration.xml"), zipFile);
        } catch (IOException | KBExportConfigException | KBExportDataException e) {
            // A partly written zip is removed, so a failed run leaves no incomplete archive in the
            // backup directory.
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
            // The isAuto flag travels in the exception, so the caller can pick its error wording.
            throw new KBExportConfigAndDataException("Error was found when exporting configuration and data" + e.getMessage(), isAuto, e);
        } finally {
            // The temp XML files are deleted on both success and failure; only the zip remains.
            if (dataFile != null && dataFile.exists()) {
                dataFile.delete();
            }
            if (configFile != null && configFile.exists()) {
                configFile.delete();
            }
        }
    }

    /**
     * Counts the KB-enabled spaces among all spaces; this becomes the estimate for
     * configuration-space progress. The loop also acts as a cancel check point.
     */
    private int countSpaces() throws InterruptedException {
        int numberPages = 0;
        final List<Space> spaces = spaceManager.getAllSpaces();
        for (final Space space : spaces) {
            if (Thread.currentThread().isInterrupted() || interrupted) {
                throw new InterruptedException();
            }
            if (isKbSpace(space.getKey())) {
                numberPages++;
            }
        }
        return numberPages;
    }

    /**
     * Writes the configuration XML to a new temp file and returns it. The completed flag makes
     * sure a partly written file is deleted instead of returned.
     */
    private File internalExportConfiguration(String fileName, Space selectedSpace) throws KBExportConfigException, IOException,
            InterruptedException {
        if (Thread.currentThread().isInterrupted() || interrupted) {
            throw new InterruptedException();
        }
        Writer out = null;
        PrintWriter printer = null;
        File xmlOut = null;
        boolean completed = false;
        try {
            logger.debug("Exporting configuration");
            // The given name is only the temp-file prefix; the file is created in the default temp
            // directory with a random middle part.
            xmlOut = File.createTempFile(fileName, ".xml");
            // The encoding is set explicitly to UTF-8 to match the XML declaration written next.
            out = new FileWriterWithEncoding(xmlOut, "UTF-8");
            printer = new PrintWriter(out);
            printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            printer.println("<kb-configuration-backup>");
            printer.print("<model-version>");
            printer.print("1.0");
            printer.println("</model-version>");
            // For a single-space export, the space id is recorded at the top of the file, which
            // marks the file as scoped to that space.
            if (selectedSpace != null) {
                printer.print("<kb-space-backup>");
                printer.print(selectedSpace.getId());
                printer.println("</kb-space-backup>");
            }
            exportConfigData(printer, selectedSpace);
            printer.println("</kb-configuration-backup>");
            logger.debug("Ending the export process of the configuration");
            completed = true;
        } catch (InterruptedException e) {
            throw new InterruptedException();
        } catch (Exception e) {
            throw new KBExportConfigException("Error was found when exporting data" + e.getMessage(), e);
        } finally {
            // Closing the PrintWriter also closes the writer it wraps.
            if (printer != null) {
                printer.close();
            }
            if (out != null) {
                out.close();
            }
            // On failure the temp file is deleted, so a file is returned only after the closing
            // root tag was written.
            if (!completed && xmlOut != null) {
                xmlOut.delete();
            }
        }
        return xmlOut;
    }

    /**
     * Space rows are always written. The credential, auth and general-settings sections are added
     * only for whole-instance exports, so a single-space file carries none of them.
     */
    private void exportConfigData(PrintWriter printer, Space selectedSpace) throws Exception {
        exportPropertyBySpace(printer, selectedSpace);
        if (selectedSpace == null) {
            exportSFCredentials(printer);
            exportSFAuth(printer);
            exportGeneralSettings(printer);
        }
    }

    private void exportSFCredentials(PrintWriter printer) throws ZGeneralSecurityException {
        printer.println("<sf-credentials>");
        // The cast assumes this concrete credentials type; any other type throws
        // ClassCastException, which internalExportConfiguration wraps as KBExportConfigException.
        SalesforceCredentials credentials = (SalesforceCredentials) zSettingsService.getEncryptedCredentials();
        String jsonStringFromObj = this.gson.toJson(credentials.asBean());
        printer.print(jsonStringFromObj);
        printer.println("</sf-credentials>");
    }

    private void exportSFAuth(PrintWriter printer) throws ZGeneralSecurityException {
        printer.println("<sf-auth>");
        // Serialized directly with Gson; a cast failure here is wrapped the same way as in
        // exportSFCredentials.
        SalesforceAuthBean salesforceAuthBean = (SalesforceAuthBean) zAuthService.getEncryptedStoredCredentials();
        String jsonStringFromObj = this.gson.toJson(salesforceAuthBean);
        printer.print(jsonStringFromObj);
        printer.println("</sf-auth>");
    }

    private void exportGeneralSettings(PrintWriter printer) {
        printer.println("<general-settings>");
        // The bean returned by the settings service is written as JSON between the tags.
        SalesforceGeneralSettingsBean bean = this.zSettingsService.getGeneralSettings();
        String jsonStringFromObj = this.gson.toJson(bean);
        printer.print(jsonStringFromObj);
        printer.println("</general-settings>");
    }

    /**
     * Writes one row per KB-enabled space. Other spaces are skipped, so a selected space that is
     * not enabled produces an empty kb-spaces element.
     */
    private void exportPropertyBySpace(PrintWriter printer, Space selectedSpace) throws Exception {
        printer.println("<kb-spaces>");
        List<Space> spaces = getSpaces(selectedSpace);
        for (Space space : spaces) {
            // The check runs once per space, so cancellation takes effect between spaces.
            if (Thread.currentThread().isInterrupted() || interrupted) {
                throw new InterruptedException();
            }
            if (isKbSpace(space.getKey())) {
                printer.println("<row>");
                printer.print("<space-key>");
                printer.print(space.getKey());
                printer.println("</space-key>");
                printer.print("<space-id>");
                printer.print(space.getId());
                printer.println("</space-id>");
                // The body is the JSON printed by exportSpaceProperty, or nothing if the space has
                // no settings bean.
                printer.print("<space-property>");
                exportSpaceProperty(space, printer);
                printer.println("</space-property>");
                printer.println("</row>");
            }
        }
        printer.println("</kb-spaces>");
    }

    /**
     * Adds up the article counts of the KB-enabled spaces to give the total used as the data-page
     * estimate. A lookup failure for a space counts as zero pages.
     */
    private int countPages() throws InterruptedException {
        int numberPages = 0;
        final List<Space> spaces = spaceManager.getAllSpaces();
        for (final Space space : spaces) {
            if (Thread.currentThread().isInterrupted() || interrupted) {
                throw new InterruptedException();
            }
            if (isKbSpace(space.getKey())) {
                // getKBPages is called again for each space during the export itself, so the
                // article lookup runs twice per space in a full backup.
                numberPages += getKBPages(space).size();
            }
        }
        return numberPages;
    }

    /**
     * Same structure, cleanup and exception mapping as internalExportConfiguration, but the body
     * comes from exportKBData and failures become KBExportDataException.
     */
    private File internalExportData(String fileName, Space selectedSpace) throws KBExportDataException, IOException, InterruptedException {
        if (Thread.currentThread().isInterrupted() || interrupted) {
            throw new InterruptedException();
        }
        PrintWriter printer = null;
        Writer out = null;
        File xmlOut = null;
        boolean completed = false;
        try {
            logger.debug("Exporting data");
            xmlOut = File.createTempFile(fileName, ".xml");
            out = new FileWriterWithEncoding(xmlOut, "UTF-8");
            printer = new PrintWriter(out);
            printer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            printer.println("<kb-data-backup>");
            printer.print("<model-version>");
            printer.print("1.0");
            printer.println("</model-version>");
            // Records the selected space's id, as the configuration file does, so both files of a
            // single-space backup are marked the same way.
            if (selectedSpace != null) {
                printer.print("<kb-space-backup>");
                printer.print(selectedSpace.getId());
                printer.println("</kb-space-backup>");
            }
            exportKBData(printer, selectedSpace);
            printer.println("</kb-data-backup>");
            logger.debug("Ending the export process of data");
            completed = true;
        } catch (InterruptedException e) {
            throw new InterruptedException();
        } catch (Exception e) {
            throw new KBExportDataException("Error was found when exporting data" + e.getMessage(), e);
        } finally {
            if (printer != null) {
                printer.close();
            }
            if (out != null) {
                out.close();
            }
            if (!completed && xmlOut != null) {
                xmlOut.delete();
            }
        }
        return xmlOut;
    }

    /**
     * Writes a row for each KB-enabled space with its key, its id and its pages; disabled spaces
     * are left out.
     */
    private void exportKBData(PrintWriter printer, Space selectedSpace) throws InterruptedException, UnsupportedEncodingException {
        printer.println("<kb-spaces>");
        List<Space> spaces = getSpaces(selectedSpace);
        for (Space space : spaces) {
            if (Thread.currentThread().isInterrupted() || interrupted) {
                throw new InterruptedException();
            }
            if (isKbSpace(space.getKey())) {
                printer.println("<row>");
                printer.print("<space-key>");
                printer.print(space.getKey());
                printer.println("</space-key>");
                printer.print("<space-id>");
                printer.print(space.getId());
                printer.println("</space-id>");
                exportKBDataBySpace(space, printer);
                printer.println("</row>");
            }
        }
        printer.println("</kb-spaces>");
    }

    /**
     * Returns a new one-element list for a selected space, otherwise every space in the instance.
     */
    private List<Space> getSpaces(Space selectedSpace) {
        if (selectedSpace != null) {
            List<Space> spaces = new LinkedList<>();
            spaces.add(selectedSpace);
            return spaces;
        } else {
            return spaceManager.getAllSpaces();
        }
    }

    /**
     * True only when a settings bean exists and is enabled. Any lookup or cast exception counts as
     * not enabled, so that space is skipped instead of stopping the export.
     */
    private boolean isKbSpace(String key) {
        SpaceSettingsPropertyBean spaceSettingsPropertyBean = null;
        try {
            spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(key);
        } catch (Exception e) {
            return false;
        }
        if (spaceSettingsPropertyBean != null) {
            return (spaceSettingsPropertyBean.isEnabled() == true);
        }
        return false;
    }

    /**
     * Writes one row per article page of the space and logs progress only when the rounded
     * percentage changes, to avoid a log line for every page.
     */
    private void exportKBDataBySpace(Space space, PrintWriter printer) throws InterruptedException, UnsupportedEncodingException {
        int perCent = calculatePercent();
        printer.println("<kb-pages>");
        for (final Long pageId : getKBPages(space)) {
            if (Thread.currentThread().isInterrupted() || interrupted) {
                throw new InterruptedException();
            }
            printer.println("<row>");
            exportKBDataByPage(pageId, printer);
            printer.println("</row>");
            // Recomputed after each page, because exportKBDataByPage has just increased the stored
            // page counter.
            int tempPerCent = calculatePercent();
            if (perCent != tempPerCent) {
                logger.debug("Export Process" + " - " + "It is running in the background. It is on" +
                        " (" + tempPerCent + ")%. ");
                perCent = tempPerCent;
            }
        }
        printer.println("</kb-pages>");
    }

    /**
     * Reads all four counters from the stored record and passes them to
     * BackupUtil.calculatePercent.
     */
    private Integer calculatePercent() {
        KBSynchronizationStatus synchronizationStatus = kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA);
        return BackupUtil.calculatePercent(synchronizationStatus.getEstimatedDataPageNumber(),
                synchronizationStatus.getEstimatedConfSpaceNumber(),
                synchronizationStatus.getCurrentDataPageNumber(),
                synchronizationStatus.getCurrentConfSpaceNumber());
    }

    /**
     * Turns the space's article beans into page ids. If the lookup throws, the error is logged and
     * an empty list is returned, so the space exports with no pages.
     */
    private List<Long> getKBPages(Space space) throws InterruptedException {
        List<Long> pagesIds = new LinkedList<>();
        List lstArticlePropertyBean = null;
        try {
            lstArticlePropertyBean = this.zPropertyStorageAccessor.findArticlesBySpace(space.getKey());
        } catch (Exception e) {
            logger.debug("Export Process: There is an error searching kb pages in " +
                            space.getKey() + " space",
                    e);
        }
        if (lstArticlePropertyBean != null) {
            for (Object objArticle : lstArticlePropertyBean) {
                if (Thread.currentThread().isInterrupted() || interrupted) {
                    throw new InterruptedException();
                }
                SalesforceArticlePropertyBean zpb = (SalesforceArticlePropertyBean) objArticle;
                // Uses the article's current page id. A value that is not a number throws
                // NumberFormatException, which internalExportData wraps as a data error.
                pagesIds.add(Long.parseLong(zpb.getCurrentPageId()));
            }
        }
        return pagesIds;
    }

    /**
     * Writes the title, the id and four property sections for one page. A page that the page
     * manager no longer returns is skipped, leaving an empty row and no counter increase.
     */
    private void exportKBDataByPage(Long pageId, PrintWriter printer) throws UnsupportedEncodingException {
        Page page = pageManager.getPage(pageId);
        // Because this skip happens before the counter increase, the current page count can end
        // below the estimate.
        if (page == null) {
            return;
        }
        printer.print("<page-title>");
        // The title is URL-encoded to keep markup characters out of the XML; for example, "A & B"
        // is written as "A+%26+B".
        printer.print(URLEncoder.encode(page.getTitle(), "UTF-8"));
        printer.println("</page-title>");
        printer.print("<page-id>");
        printer.print(pageId);
        printer.println("</page-id>");
        printer.println("<sf-article-property>");
        // Each section is wrapped on its own, so a failing property is logged and left empty while
        // the other sections and the page counter still go ahead.
        try {
            exportArticleProperty(page, printer);
        } catch (Exception e) {
            logger.error("Export Process: Error exporting Article Property from" +
                    page.getId(), e);
        }
        printer.println("</sf-article-property>");
        printer.println("<sf-attachment-property>");
        try {
            exportAttachmentsProperty(page, printer);
        } catch (Exception e) {
            logger.error("Export Process: Error Exporting Attachments Property from " +
                    page.getId(), e);
        }
        printer.println("</sf-attachment-property>");
        printer.println("<sf-publications-property>");
        try {
            exportPublicationsProperty(page, printer);
        } catch (Exception e) {
            logger.error("Export Process: Error Exporting Publications Property from" +
                    page.getId(), e);
        }
        printer.println("</sf-publications-property>");
        printer.println("<sf-history-property>");
        try {
            exportHistoryProperty(page, printer);
        } catch (Exception e) {
            logger.error("Export Process: Error Exporting History Property from" +
                    page.getId(), e);
        }
        printer.println("</sf-history-property>");
        // Counted once per written page, whether or not the individual property sections
        // succeeded.
        incrementPageNumberMemory(1);
    }

    /**
     * Reads the stored counter, adds the given amount and writes the sum back through the status
     * service; no count is kept in memory.
     */
    private void incrementPageNumberMemory(int number) {
        kbSynchronizationStatusService.setCurrentDataPageNumber(ProcessType.EXPORTING_DATA,
                kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getCurrentDataPageNumber() + number);
    }

    /**
     * Writes the space's settings bean as JSON and increases the configuration counter only when a
     * bean exists.
     */
    private void exportSpaceProperty(Space space, PrintWriter printer) throws Exception {
        SpaceSettingsPropertyBean spaceBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(space.getKey());
        if (spaceBean == null) {
            return;
        }
        String jsonStringFromObj = this.gson.toJson(spaceBean);
        printer.print(jsonStringFromObj);
        incrementSpaceNumberMemory(1);
    }

    /**
     * Same read-add-write pattern as incrementPageNumberMemory, applied to the configuration-space
     * counter.
     */
    private void incrementSpaceNumberMemory(int number) {
        kbSynchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.EXPORTING_DATA,
                kbSynchronizationStatusService.find(ProcessType.EXPORTING_DATA).getCurrentConfSpaceNumber() + number);
    }

    /**
     * The history bean is looked up by the page id written as a decimal string.
     */
    private void exportHistoryProperty(Page page, PrintWriter printer) throws Exception {
        HistoryPropertyBean historyPropertyBean = (HistoryPropertyBean) zPropertyStorageAccessor
                .getHistory(Long.toString(page.getId()));
        if (historyPropertyBean == null) {
            // Page has no history saved.
            return;
        }
        String jsonStringFromObj = this.gson.toJson(historyPropertyBean);
        printer.print(jsonStringFromObj);
    }

    /**
     * Looked up by the page id as a string; the cast assumes the storage returns this bean type,
     * and a failure is logged by exportKBDataByPage.
     */
    private void exportPublicationsProperty(Page page, PrintWriter printer) throws Exception {
        SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean)
                zPropertyStorageAccessor.getPublications(Long.toString(page.getId()));
        if (salesforcePublicationsPropertyBean == null) {
            // Nothing to do, the article has no publications.
            return;
        }
        String jsonStringFromObj = this.gson.toJson(salesforcePublicationsPropertyBean);
        printer.print(jsonStringFromObj);
    }

    /**
     * With no attachments bean, the section is left empty.
     */
    private void exportAttachmentsProperty(Page page, PrintWriter printer) throws Exception {
        SalesforceAttachmentsPropertyBean salesforceAttachmentsPropertyBean = (SalesforceAttachmentsPropertyBean)
                zPropertyStorageAccessor.getAttachments(Long.toString(page.getId()));
        if (salesforceAttachmentsPropertyBean == null) {
            return;
        }
        String jsonStringFromObj = this.gson.toJson(salesforceAttachmentsPropertyBean);
        printer.print(jsonStringFromObj);
    }

    /**
     * Writes nothing when the page has no article bean. No counter changes here, because counting
     * happens once per page in exportKBDataByPage.
     */
    private void exportArticleProperty(Page page, PrintWriter printer) throws Exception {
        SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean)
                zPropertyStorageAccessor.getArticle(Long.toString(page.getId()));
        if (salesforceArticlePropertyBean != null) {
            String jsonStringFromObj = this.gson.toJson(salesforceArticlePropertyBean);
            printer.print(jsonStringFromObj);
        }
    }
}
