/*
 * Clears the plugin's stored article data and configuration, optionally after an automatic backup,
 * and records progress in one persisted status record keyed by ProcessType.REMOVING_DATA. The
 * public remove* methods reset the counters, run the backup, delegate to the internalRemove*
 * helpers and turn the outcome into status messages and dates. The deleteXForImport methods
 * instead let exceptions reach the caller. Data removal first collects the current page ids of
 * articles in enabled spaces, then deletes each page's stored properties; configuration removal
 * resets global settings and then deletes bulk publication status and per-space settings.
 * Cancellation is cooperative: the volatile interrupted flag and the thread's interrupt status are
 * checked before each step and become an InterruptedException.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.salesforce.backup.KBSynchronizationImpl.ProcessType;
import com.quatatia.confluence.kb.auth.ZAuthService;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBCleanConfigAndDataException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBCleanConfigException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBCleanDataException;
import com.quatatia.confluence.kb.salesforce.backup.exceptions.KBExportConfigAndDataException;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleBodyBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceArticleTypeBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceAuthBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceGeneralSettingsBean;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceLanguagesBean;
import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatus;
import com.quatatia.confluence.kb.storage.ao.KBSynchronizationStatusService;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class KBCleanImpl extends ConfluenceBackupTags implements KBCleanManager {

    /**
     * Persisted record behind every getter here; counters, messages and begin/end dates all live
     * in it, so they survive between calls and are shared by every entry point.
     */
    private final KBSynchronizationStatusService synchronizationStatusService;

    //always a negative number
    private static final int DEFAULT_CURRENT_VALUE = -1;
    //always an enough large number
    private static final int DEFAULT_ESTIMATED_VALUE = Integer.MAX_VALUE - 2;

    private Logger log = Logger.getLogger(KBCleanImpl.class);


    /**
     * Set by shutdown or shutdownExecutorService on a caller's thread and read by the worker at
     * each check; volatile makes that write visible to the worker. It stays true, so every later
     * run fails at its first check until restoreInterruptFlags clears it.
     */
    private volatile boolean interrupted = false;

    private final SpaceManager spaceManager;
    private ZSettingsService zSettingsService;
    private ZSettingsManager zSettingsManager;
    private ZRequestManager zRequestManager;
    private final ZAuthService zAuthService;
    /**
     * Built once from the date-time pattern configured in Confluence. SimpleDateFormat is not
     * thread-safe, which is why shutdownExecutorService formats with a fresh copy built from the
     * same pattern.
     */
    private SimpleDateFormat simpleDateFormat;
    private KBExportManager kbExportManager;
    /**
     * A single worker thread, so tasks submitted here run one after another and never overlap.
     */
    private ExecutorService executor;
    private FormatSettingsManager formatSettingsManager;
    private final TransactionTemplate transactionTemplate;
    private final BulkPublicationStatusEntityService bulkPublicationStatusEntityService;
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;

    /**
     * SpaceManager is looked up through ComponentLocator rather than injected, and the date
     * pattern is read once here, so later changes to the date-format setting do not reach this
     * component's messages.
     */
    @Inject
    public KBCleanImpl(KBSynchronizationStatusService synchronizationStatusService,
                       ZSettingsManager zSettingsManager, ZAuthService zAuthService, KBExportManager kbExportManager,
                       FormatSettingsManager formatSettingsManager,
                       @ComponentImport TransactionTemplate transactionTemplate,
                       BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
                       ZPropertyStorageAccessor zPropertyStorageAccessor) {

        this.synchronizationStatusService = synchronizationStatusService;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.spaceManager = ComponentLocator.getComponent(SpaceManager.class);
        this.zSettingsManager = zSettingsManager;
        this.zSettingsService = zSettingsManager.getSettingsService();
        this.zAuthService = zAuthService;
        this.kbExportManager = kbExportManager;
        this.formatSettingsManager = formatSettingsManager;
        this.simpleDateFormat = new SimpleDateFormat(this.formatSettingsManager.getDateTimeFormat());
        this.executor = Executors.newSingleThreadExecutor();
        this.transactionTemplate = transactionTemplate;
        this.bulkPublicationStatusEntityService = bulkPublicationStatusEntityService;

    }

    @Override
    public ExecutorService getExecutor(){
        return executor;
    }

    /**
     * Replaces the executor only after the old one has fully terminated, so a live worker is never
     * orphaned. A call made while shutdown is still in progress does nothing.
     */
    @Override
    public void createNewExecutor(){
        if(executor.isTerminated()){
            executor =  Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Sets the flag only; the executor keeps running, and the current job stops at its next
     * interrupt check by throwing InterruptedException.
     */
    @Override
    public void shutdown(){
        interrupted = true;
    }

    /**
     * Must run before a new job is started after shutdown or shutdownExecutorService; otherwise
     * that job aborts at its first check.
     */
    @Override
    public void restoreInterruptFlags(){
        interrupted = false;
    }

    /**
     * Refuses new tasks and raises the flag, then gives the running job 800 ms to stop at a check.
     * If it is still running, shutdownNow interrupts the worker, the method waits up to 30 seconds
     * more and records the interruption. A job that stops in time writes its own interrupted
     * status instead.
     */
    @Override
    public void shutdownExecutorService(){
        executor.shutdown();
        this.interrupted = true;
        try {
            if(!executor.awaitTermination(800L, TimeUnit.MILLISECONDS)){
                executor.shutdownNow();
                executor.awaitTermination(30, TimeUnit.SECONDS);
                synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
                synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - was interrupted on  " +
                                                                        new SimpleDateFormat(simpleDateFormat.toPattern()).format(new Date()));
            }
        } catch (InterruptedException e) {
            // Reached when the thread waiting here is itself interrupted; the executor is forced
            // down without the extra 30 second wait.
            executor.shutdownNow();
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - was interrupted on  " +
                    new SimpleDateFormat(simpleDateFormat.toPattern()).format(new Date()));
        }
    }

    /**
     * These getters read the shared status record. During the backup phase they report the -1 and
     * placeholder values; once removal is under way they report real counts.
     */
    @Override
    public int getCurrentRemovedDataPageNumber(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getCurrentDataPageNumber();
    }

    @Override
    public int getCurrentRemovedConfigSpaceNumber(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getCurrentConfSpaceNumber();
    }

    @Override
    public int getEstimatedDataPageNumber(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getEstimatedDataPageNumber();
    }

    @Override
    public int getEstimatedConfigSpaceNumber(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getEstimatedConfSpaceNumber();
    }

    @Override
    public String getLastMessage(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getMessage();
    }

    @Override
    public String getLastErrorMessage(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getErrorMessage();
    }

    /**
     * If the backup fails, the method returns without deleting anything, and the only trace is the
     * error message backupPreviousData stored. Unlike removeData, it resets no counters and sets
     * no dates, and its exceptions go to the caller.
     */
    @Override
    public void deleteDataForImport(boolean backup, boolean isSpaceBackup, Long spaceInImport) throws KBCleanDataException, InterruptedException {
        if(backup && !backupPreviousData()){
            return;
        }
        internalRemoveData(isSpaceBackup, spaceInImport);
    }

    /**
     * Same flow as deleteDataForImport, but for configuration. With isSpaceBackup true,
     * spaceInImport must be non-null, because it is unboxed while the spaces are scanned.
     */
    @Override
    public void deleteConfigurationForImport(boolean backup, boolean isSpaceBackup, Long spaceInImport) throws KBCleanConfigException, InterruptedException {
        if(backup && !backupPreviousData()){
            return;
        }
        internalRemoveConfiguration(isSpaceBackup, spaceInImport);
    }

    /**
     * Always cleans the whole instance. Either cleaning exception is wrapped together with the
     * backup flag, so the caller can tell whether a backup ran before the failure.
     */
    @Override
    public void deleteDataAndConfigForImport(boolean backup) throws KBCleanConfigAndDataException, InterruptedException {
        if(backup && !backupPreviousData()){
            return;
        }
        try {
            internalRemoveConfigAndData();
        } catch (KBCleanDataException | KBCleanConfigException e) {
            e.printStackTrace();
            throw new KBCleanConfigAndDataException("Error was found when cleaning configuration and data" + e.getMessage(), backup , e);
        }
    }

    /**
     * Shared body of both removeDataAndConfig overloads. A null space cleans every enabled space
     * and the global settings; a non-null space limits the work to that space's data, status and
     * settings. Failures are recorded in the status record, not thrown.
     */
    private void removeDataAndConfigInternal(boolean backup, Space space) {
        try {
            // Both current counters become -1 and both totals become the placeholder before the
            // possibly long backup, so a poll during the backup cannot show figures from the
            // previous run.
            synchronizationStatusService.updateSpaceAndDataPage(ProcessType.REMOVING_DATA, DEFAULT_CURRENT_VALUE,
                    DEFAULT_CURRENT_VALUE, DEFAULT_ESTIMATED_VALUE, DEFAULT_ESTIMATED_VALUE);
            synchronizationStatusService.setBeginDate(ProcessType.REMOVING_DATA, new Date());

            log.debug("Clean Process - Removing data and configuration");
            // A failed backup exits here with the begin date set and the end date left unchanged;
            // backupPreviousData has already written the error message.
            if(backup && !backupPreviousData(space)){
                return;
            }
            synchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.REMOVING_DATA, 0);
            synchronizationStatusService.setCurrentDataPageNumber(ProcessType.REMOVING_DATA, 0);
            // For example, space id 42 gives internalRemoveConfigAndData(true, 42), which touches
            // only that space; a null space gives (false, null).
            internalRemoveConfigAndData(space != null, space != null ? space.getId(): null);
            log.debug("Clean Process - Ending the process of removing data and configuration");
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, "Knowledge:Bridge " +
                                                                (space == null ? "configuration and data deleted successfully":
                                                                        String.format("configuration and data were removed from the space(%s)", space.getKey())) +
                                                                " on  " + simpleDateFormat.format(new Date()));
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, new Date());
        } catch (InterruptedException e) {
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - was interrupted on  " +
                                                                        simpleDateFormat.format(new Date()));
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, null);
            log.debug("The background thread was interrupted in the Clean Process - removeDataAndConfig");
        } catch(KBCleanDataException | KBCleanConfigException e){
            e.printStackTrace();
            String msg = "Clean Process - Error was found when cleaning configuration and data" + e.getMessage() + " on  " + simpleDateFormat.format(new Date());
            log.error(msg, e);
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, msg);
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, null);
        }
    }

    @Override
    public void removeDataAndConfig(boolean backup, Space space) {
        removeDataAndConfigInternal(backup, space);
    }

    /**
     * Deletes bulk publication status for one space only, and only if that space exists and is
     * enabled. It writes nothing to the status record and lets exceptions reach the caller.
     */
    @Override
    public void removeSpaceBulkStatus(Long spaceId) throws Exception {
         internalRemoveSpaceBulkStatus(true, spaceId);
    }

    @Override
    public void removeDataAndConfig(boolean backup) {
        removeDataAndConfigInternal(backup, null);
    }

    /**
     * Resets only the data-page counters, so the configuration counters keep whatever the previous
     * run left, and the combined percentage includes them.
     */
    @Override
    public void removeData(boolean backup){
        try {

            synchronizationStatusService.updateDataPageNumber(ProcessType.REMOVING_DATA, DEFAULT_CURRENT_VALUE, DEFAULT_ESTIMATED_VALUE);
            synchronizationStatusService.setBeginDate(ProcessType.REMOVING_DATA, new Date());

            log.debug("Clean Process - Removing data");
            if(backup && !backupPreviousData()){
                return;
            }
            synchronizationStatusService.setCurrentDataPageNumber(ProcessType.REMOVING_DATA, 0);
            // Cleans every enabled space; the no-argument helper passes isSpaceBackup false.
            internalRemoveData();
            log.debug("Clean Process - Ending the process of removing data");
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, "Knowledge:Bridge data deleted successfully" + " on  " + simpleDateFormat.format(new Date()));
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, new Date());

        } catch (InterruptedException e) {
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - was interrupted on  " + simpleDateFormat.format(new Date()));
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            log.debug("Background Thread was interrupted in Clean Process - removeData");
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, null);
        } catch(KBCleanDataException e){
            e.printStackTrace();
            String msg = "Clean Process - " + e.getMessage() + " on  " + simpleDateFormat.format(new Date());
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA,msg);
            log.error(msg, e);
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, null);
        }
    }

    /**
     * Mirror of removeData for configuration: it resets only the space counters and always
     * includes the global settings.
     */
    @Override
    public void removeConfiguration(boolean backup){
        try {

            synchronizationStatusService.updateConfigSpaceNumber(ProcessType.REMOVING_DATA,DEFAULT_CURRENT_VALUE, DEFAULT_ESTIMATED_VALUE);
            synchronizationStatusService.setBeginDate(ProcessType.REMOVING_DATA, new Date());
            log.debug("Clean Process - Removing configuration");
            if(backup && !backupPreviousData()){
                return;
            }
            synchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.REMOVING_DATA,0);
            internalRemoveConfiguration();
            log.debug("Clean Process - Ending the process of removing configuration");
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, "Knowledge:Bridge configuration deleted successfully" + " on  " + simpleDateFormat.format(new Date()));
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, null);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, new Date());

        } catch (InterruptedException e) {
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - was interrupted on  " + simpleDateFormat.format(new Date()));
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            log.debug("Background Thread was interrupted in Clean Process - removeConfiguration");
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, null);
        } catch(KBCleanConfigException e){
            e.printStackTrace();
            synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
            String msg = "Clean Process - " + e.getMessage() + " on  " + simpleDateFormat.format(new Date());
            synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA,msg);
            log.error(msg, e);
            synchronizationStatusService.setEndDate(ProcessType.REMOVING_DATA, null);
        }
    }

    @Override
    public Date getBeginDate(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getBeginDate();
    }

    @Override
    public Date getEndDate(){
        return synchronizationStatusService.find(ProcessType.REMOVING_DATA).getEndDate();
    }

    /**
     * Backs up the whole instance by passing a null space to the export manager.
     */
    private boolean backupPreviousData() throws InterruptedException {
        return backupPreviousData(null);
    }

    /**
     * Returns false instead of throwing when the export fails, so callers skip deletion quietly.
     * The export's isAutoBackup flag only chooses the wording of the stored error. An interruption
     * during the export is rethrown as a fresh InterruptedException, so it takes the interrupted
     * path in the callers.
     */
    private boolean backupPreviousData(Space space) throws InterruptedException {
        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        boolean response = true;
        try {
            log.debug("Clean Process - Generating an automatic backup");
            kbExportManager.generateAutomaticBackup(space);
            log.debug("Clean Process - Ending the automatic backup");
        } catch (InterruptedException e) {
            throw new InterruptedException();
        } catch (KBExportConfigAndDataException e){
            e.printStackTrace();
            if (e.isAutoBackup()){
                synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - Error was found when generating an automatic backup" + " on  " +
                        simpleDateFormat.format(new Date()));
                synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
                log.error("Clean Process - Error was found when generating an automatic backup" +  e.getMessage(), e);

            } else {
                synchronizationStatusService.setErrorMessage(ProcessType.REMOVING_DATA, "Clean Process - Unexpected error when generating an automatic backup" + " on  " + simpleDateFormat.format(new Date()));
                synchronizationStatusService.setMessage(ProcessType.REMOVING_DATA, null);
                log.error("Clean Process - Unexpected error when generating an automatic backup" +  e.getMessage(), e);
            }
            response = false;
        }
        return response;
    }

    private void internalRemoveData() throws KBCleanDataException, InterruptedException {
        internalRemoveData(false, null);
    }

    /**
     * Collects every id first and only then deletes, so the page total is known before the first
     * deletion. For example, enabled spaces A with 3 articles and C with 2, plus a disabled space
     * B, give 5 ids in a full clean. With isSpaceBackup true and spaceInImport equal to C's id,
     * only C's 2 ids are kept and the loop stops at C; an import space that is not enabled yields
     * an empty list.
     */
    private void internalRemoveData(boolean isSpaceBackup, Long spaceInImport) throws KBCleanDataException, InterruptedException {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        try {
            log.debug("Deleting Data ...");

            // Resets the counter here as well, because the import entry points reach this method
            // without going through removeData's reset.
            synchronizationStatusService.setCurrentDataPageNumber(ProcessType.REMOVING_DATA, 0);

            List<String> pagesIds = new LinkedList<>();
            for (Space space : spaceManager.getAllSpaces()) {

                if(Thread.currentThread().isInterrupted() || interrupted){
                    throw new InterruptedException();
                }
                if (!isKbSpace(space.getKey())) {
                    continue;
                }

                if (isSpaceBackup && spaceInImport.longValue() == space.getId()){
                    getAndListKBPageIds(space, pagesIds);
                    break;
                }

                if (!isSpaceBackup){
                    getAndListKBPageIds(space, pagesIds);
                }
            }

            // The collected count becomes the page total before deleting, so the percentage gets a
            // real denominator.
            synchronizationStatusService.updateDataPageNumber(ProcessType.REMOVING_DATA, null, pagesIds.size());
            removePropertiesByPageIds(pagesIds);

            log.debug("The process of deleting data has finalized");
        } catch (InterruptedException e) {
            throw new InterruptedException();
        }catch(Exception e){
            e.printStackTrace();
            throw new KBCleanDataException("Error was found when cleaning data" + e.getMessage(), e);
        }
    }

    /**
     * Logs only when the whole-number percentage changes, so 1,000 pages produce about 100
     * progress lines rather than 1,000.
     */
    private void removePropertiesByPageIds(List<String> pagesIds) throws Exception {

        int perCent = calculatePercent();

        for (String pageId : pagesIds) {

            if(Thread.currentThread().isInterrupted() || interrupted){
                throw new InterruptedException();
            }

            removePropertiesByPage(pageId);

            int tempPerCent = calculatePercent();
            if(perCent != tempPerCent){
                log.debug("Clean Process - It is running in the background. " + "It is on (" + tempPerCent + ")%. ");
                perCent = tempPerCent;
            }
        }
    }

    /**
     * Re-reads the stored record on each call, so the value includes both the page and the space
     * counters as they stand in storage.
     */
    private Integer calculatePercent() {

        KBSynchronizationStatus synchronizationStatus = synchronizationStatusService.find(ProcessType.REMOVING_DATA);

        return BackupUtil.calculatePercent(synchronizationStatus.getEstimatedDataPageNumber(), synchronizationStatus.getEstimatedConfSpaceNumber(),
                synchronizationStatus.getCurrentDataPageNumber(), synchronizationStatus.getCurrentConfSpaceNumber());
    }

    /**
     * A space counts as a knowledge-base space only if its stored settings exist and are enabled;
     * a settings lookup that throws is treated the same as a disabled space. Each call reads
     * storage again.
     */
    private boolean isKbSpace(String key) {

        SpaceSettingsPropertyBean spaceSettingsPropertyBean = null;
        try {
            spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageAccessor.getSpaceSettings(key);
        } catch (Exception e) {
            return false;
        }

        if (spaceSettingsPropertyBean != null) {
            return spaceSettingsPropertyBean.isEnabled();
        }

        return false;
    }

    /**
     * Reads the stored counter and writes back that value plus the increment, so the stored
     * record, not a local variable, carries the running count.
     */
    private void incrementRemovedDataPageNumber(int number){
        synchronizationStatusService.setCurrentDataPageNumber(ProcessType.REMOVING_DATA,
                                         synchronizationStatusService.find(ProcessType.REMOVING_DATA).getCurrentDataPageNumber() + number);
    }

    /**
     * Appends each article's current page id to the caller's list. Every element returned for the
     * space must be a SalesforceArticlePropertyBean, or the cast fails and the whole data removal
     * is aborted.
     */
    private void getAndListKBPageIds(Space space, List<String> pagesIds) throws Exception {

        List lstArticlePropertyBean = zPropertyStorageAccessor.findArticlesBySpace(space.getKey());

        if(lstArticlePropertyBean != null){

            for (Object objArticle : lstArticlePropertyBean) {

                if(Thread.currentThread().isInterrupted() || interrupted){
                    throw new InterruptedException();
                }

                SalesforceArticlePropertyBean zpb = (SalesforceArticlePropertyBean) objArticle;
                pagesIds.add(zpb.getCurrentPageId());
            }
        }
    }


    /**
     * The counter advances only after all four deletions succeed; if one throws, the run aborts,
     * and that page is counted as not removed even if earlier deletions already happened.
     */
    private void removePropertiesByPage(String pageId) throws Exception {
        // Remove Articles
        zPropertyStorageAccessor.deleteArticle(pageId);
        // Remove Attachments
        zPropertyStorageAccessor.deleteAttachments(pageId);
        // Remove Article History
        zPropertyStorageAccessor.deleteHistory(pageId);
        // Remove Article Publications
        zPropertyStorageAccessor.deletePublications(pageId);

        incrementRemovedDataPageNumber(1);
    }

    private void internalRemoveConfigAndData() throws KBCleanConfigException, KBCleanDataException, InterruptedException {
       internalRemoveConfigAndData(false, null);
    }

    /**
     * Writes the space total before the data phase starts, so the percentage shown during page
     * deletion already accounts for the configuration work still to come.
     * internalRemoveConfiguration then writes the same total again.
     */
    private void internalRemoveConfigAndData(boolean isSpaceBackup, Long spaceInImport) throws KBCleanConfigException, KBCleanDataException, InterruptedException{

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }
        synchronizationStatusService.updateConfigSpaceNumber(ProcessType.REMOVING_DATA, 0, countKbSpacesToClean(isSpaceBackup, spaceInImport));
        internalRemoveData(isSpaceBackup, spaceInImport);
        internalRemoveConfiguration(isSpaceBackup, spaceInImport);
    }

    private void internalRemoveConfiguration() throws KBCleanConfigException, InterruptedException {
        internalRemoveConfiguration(false, null);
    }

    /**
     * Global auth, credentials and general settings are reset only in a full clean; an import of a
     * single space leaves them alone.
     */
    private void internalRemoveConfiguration(boolean isSpaceBackup, Long spaceInImport) throws KBCleanConfigException, InterruptedException{

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        try{
            log.debug("Deleting Configuration ...");
            // Recounted here because removeConfiguration and deleteConfigurationForImport reach
            // this method without going through internalRemoveConfigAndData.
            synchronizationStatusService.updateConfigSpaceNumber(ProcessType.REMOVING_DATA, 0, countKbSpacesToClean(isSpaceBackup, spaceInImport));

            if(!isSpaceBackup){
                cleanSFAuth();
                cleanSFCredentials();
                cleanGeneralSettings();
            }

            // Runs before cleanSpaceProperty because, in the single-space case,
            // cleanSpacePublishStatus checks isKbSpace, which reads the space settings that
            // cleanSpaceProperty deletes.
            internalRemoveSpaceBulkStatus(isSpaceBackup, spaceInImport);

            cleanSpaceProperty(isSpaceBackup, spaceInImport);

            log.debug("The process of deleting configuration has finalized");
        } catch (InterruptedException e){
            throw new InterruptedException();
        } catch (Exception e) {
            throw new KBCleanConfigException("Error was found when cleaning configuration" + e.getMessage(), e);
        }

    }

    private void internalRemoveSpaceBulkStatus(boolean isSpaceBackup, Long spaceInImport) throws Exception {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }
        cleanSpacePublishStatus(isSpaceBackup, spaceInImport);
    }

    /**
     * Saving a newly constructed credentials object overwrites the stored encrypted credentials.
     */
    private void cleanSFCredentials() throws InterruptedException, GeneralSecurityException {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        SalesforceCredentials credentials = new SalesforceCredentials();
        zSettingsService.setEncryptedCredentials(credentials);
    }

    /**
     * Replaces the stored general settings with a fresh bean whose article body, article type and
     * language parts are fresh nested beans as well.
     */
    private void cleanGeneralSettings() throws InterruptedException {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        SalesforceGeneralSettingsBean salesforceGeneralSettingsBean = new SalesforceGeneralSettingsBean();
        salesforceGeneralSettingsBean.setArticleBody(new SalesforceArticleBodyBean());
        salesforceGeneralSettingsBean.setArticleType(new SalesforceArticleTypeBean());
        salesforceGeneralSettingsBean.setLanguages(new SalesforceLanguagesBean());
        zSettingsService.saveGeneralSettings(salesforceGeneralSettingsBean);
    }

    /**
     * In the single-space case the loop stops after the matching space; in a full clean every
     * enabled space has its settings and publication info deleted.
     */
    private void cleanSpaceProperty(boolean isSpaceBackup, Long spaceInImport) throws Exception {

        for (Space space : spaceManager.getAllSpaces()) {

            if(Thread.currentThread().isInterrupted() || interrupted){
                throw new InterruptedException();
            }

            if (isKbSpace(space.getKey()) && isSpaceBackup && spaceInImport.longValue() == space.getId()) {
                removeConfigurationsBySpace(space);
                break;
            }

            if(isKbSpace(space.getKey()) && !isSpaceBackup ) {
                removeConfigurationsBySpace(space);
            }
        }

    }

    /**
     * The single-space branch looks the space up by id and does nothing if it is missing or not
     * enabled. A full clean deletes every bulk status row, whether or not the space is enabled.
     */
    private void cleanSpacePublishStatus(boolean isSpaceBackup, Long spaceInImport) throws Exception {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        if(isSpaceBackup){
            Space space = spaceManager.getSpace(spaceInImport.longValue());
            if(space != null && isKbSpace(space.getKey()) ){
                removePublishStatusBySpace(space);
            }
        } else {
            removeAllSpacesPublishStatus();
        }
    }

    /**
     * The space counter advances by one only after both deletions for the space succeed.
     */
    private void removeConfigurationsBySpace(Space space) throws Exception {
        zPropertyStorageAccessor.deleteSpaceSettings(space.getKey());
        zPropertyStorageAccessor.deleteSpacePublicationInfo(space.getKey());

        incrementRemovedConfigSpaceNumber(1);
    }

    /**
     * Runs inside a SAL transaction, and rows are matched by the space id written as a decimal
     * string.
     */
    private void removePublishStatusBySpace(final Space space) throws Exception {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {

                try {
                    bulkPublicationStatusEntityService.deleteAllBySpaceId(Long.toString(space.getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * The exception is rethrown as a RuntimeException so that the transaction template sees the
     * failure, and it reaches internalRemoveConfiguration, which wraps it.
     */
    private void removeAllSpacesPublishStatus() throws Exception {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {

                try {
                    bulkPublicationStatusEntityService.deleteAll();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                return null;
            }
        });

    }

    private void incrementRemovedConfigSpaceNumber(int number){
        synchronizationStatusService.setCurrentConfigSpaceNumber(ProcessType.REMOVING_DATA,
                                                synchronizationStatusService.find(ProcessType.REMOVING_DATA).getCurrentConfSpaceNumber() + number);
    }

    /**
     * Applies the same selection as cleanSpaceProperty. For example, with enabled spaces 7 and 9,
     * a full clean counts 2 and an import of space 9 counts 1. The check short-circuits on
     * isKbSpace, so spaceInImport is only unboxed for enabled spaces.
     */
    private int countKbSpacesToClean(boolean isSpaceBackup, Long spaceInImport) {
        int count = 0;
        for (Space space : spaceManager.getAllSpaces()) {
            if (isKbSpace(space.getKey()) && (!isSpaceBackup || spaceInImport.longValue() == space.getId())) {
                count++;
            }
        }
        return count;
    }


    /**
     * Saving a newly constructed auth bean overwrites the stored encrypted auth settings.
     */
    private void cleanSFAuth() throws InterruptedException, GeneralSecurityException, ZGeneralSecurityException {

        if(Thread.currentThread().isInterrupted() || interrupted){
            throw new InterruptedException();
        }

        SalesforceAuthBean authBean = new SalesforceAuthBean();
        zAuthService.saveEncryptedCredentials(authBean);
    }

    public ZSettingsManager getzSettingsManager() {
        return zSettingsManager;
    }

    /**
     * The settings service was taken from the manager passed to the constructor, so setting a
     * different manager here does not change which service the cleanup writes to.
     */
    public void setzSettingsManager(ZSettingsManager zSettingsManager) {
        this.zSettingsManager = zSettingsManager;
    }

    public ZRequestManager getzRequestManager() {
        return zRequestManager;
    }

    /**
     * zRequestManager is never set by the constructor; it is set only through this setter, and
     * none of the cleanup code here reads it.
     */
    public void setzRequestManager(ZRequestManager zRequestManager) {
        this.zRequestManager = zRequestManager;
    }
}
