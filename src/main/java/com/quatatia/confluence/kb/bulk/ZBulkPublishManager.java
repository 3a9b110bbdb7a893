/*
 * Runs one bulk publish of a space at a time and reports its progress. perform checks the shared
 * publish lock and the last submitted future, records the space as the last one used, and hands a
 * SalesforceBulkPublishTask to a single-thread executor. The task receives this manager and a
 * shared ZTaskHandler. The manager keeps the current task, its FutureTask and a running total,
 * which cancel, isCancelled and removeTask read or reset. buildProgressResults rebuilds a progress
 * bean from the stored space publication info and the per-page status records, and lists page
 * details only once the lock is free.
 */
package com.quatatia.confluence.kb.bulk;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.beans.ZBulkPublishProgressBean;
import com.quatatia.confluence.kb.beans.ZPageBulkInfoBean;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.salesforce.bulk.SalesforceBulkPublishTask;
import com.quatatia.confluence.kb.salesforce.publish.SalesforcePublishService;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceUpgradeService;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntity;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.SpacePublicationInfoPropertyBean;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZBulkPublishManager {
    
    private Logger logger = Logger.getLogger( this.getClass() );

    /**
     * Page count for the current run. perform and removeTask reset it to zero, and
     * buildProgressResults uses it only when it is above zero.
     */
    private int total;
    
    /**
     * Delay in milliseconds that buildProgressResults waits when its sleep flag is true.
     */
    private static final int TIME_WAIT_SERVICE = 2000;

    /**
     * Pool shared by every task this manager creates; it is built once in the constructor.
     */
    private ZTaskHandler handler;
    /**
     * Task and future of the most recent perform call. Both stay set after the run ends, until
     * removeTask clears the task or the next perform replaces them.
     */
    private ZBulkPublishTask task;
    private FutureTask<String> futureTask;
    private SpaceManager spaceManager;
    private ZSettingsManager zSettingsManager;
    private BulkPublicationStatusEntityService bulkPublicationStatusEntityService;
    private TransactionTemplate transactionTemplate;
    private UserAccessor userAccessor;
    private PageManager pageManager;
    private ZPageTreeService zPageTreeService;
    /**
     * A single thread, so at most one bulk task runs at a time.
     */
    private ExecutorService executor;
    private ZRequestManager zRequestManager;
    
    private final SalesforcePublishService salesforcePublishService;
    
    private final SalesforceUpgradeService salesforceUpgradeService;
    
    private final ZPropertyStorageAccessor zPropertyStorageAccessor;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private TimeZoneManager timeZoneManager;
    
    @Inject
    public ZBulkPublishManager( ZSettingsManager zSettingsManager,
                                BulkPublicationStatusEntityService bulkPublicationStatusEntityService,
                                @ComponentImport TransactionTemplate transactionTemplate, UserAccessor userAccessor,
                                SpaceManager spaceManager, PageManager pageManager,
                                ZPageTreeService zPageTreeService, ZRequestManager zRequestManager, 
                                SalesforcePublishService salesforcePublishService, SalesforceUpgradeService salesforceUpgradeService,
                                ZPropertyStorageAccessor zPropertyStorageAccessor,
                                FormatSettingsManager formatSettingsManager, LocaleManager localeManager, TimeZoneManager timeZoneManager ) 
    {
        this.salesforcePublishService = salesforcePublishService;
        this.salesforceUpgradeService = salesforceUpgradeService;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        // 20 worker threads with room for 40 queued items per thread, 800 in all. The final true
        // flag is passed to ZTaskHandler as it is.
        int numThreads = 20;
        int queueSize = 40 * numThreads; 
        this.handler = new ZTaskHandler( numThreads, queueSize, transactionTemplate, true );
        this.zSettingsManager = zSettingsManager;
        this.bulkPublicationStatusEntityService = bulkPublicationStatusEntityService;
        this.transactionTemplate = transactionTemplate;
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.zPageTreeService = zPageTreeService;
        this.executor = Executors.newSingleThreadExecutor();
        this.zRequestManager = zRequestManager;
        this.localeManager = localeManager;
        this.formatSettingsManager = formatSettingsManager;
        this.timeZoneManager = timeZoneManager;
    }
    
    /**
     * Synchronized so that two callers cannot both pass the check below and replace task and
     * futureTask at the same time.
     */
    public synchronized void perform( final Space space, final ConfluenceUser remoteUser, String draftNewOption, String draftExistentOption, Boolean bulkNotAllowConfluenceLinks, Boolean bulkNotAllowUnsupportedMacros ) throws IllegalStateException 
    {
        // Rejects the request up front while a publish holds the lock or a submitted task has not
        // finished. The task checks the lock again and takes it only when the executor runs it.
        if (!this.salesforcePublishService.isLockAvailable() || ( futureTask != null && !futureTask.isDone() ))
        {
            throw new IllegalStateException("Another bulk publish operation is in progress");
        }

        ZSettingsService zss = zSettingsManager.getSettingsService();
        // The space key stored here is what buildProgressResults reads back to find the space and
        // its publication info.
        zss.setLastSpace( space.getKey() );
        // Reset so that buildProgressResults counts status records until the new run reports a
        // total.
        total = 0;
        task = new SalesforceBulkPublishTask(
                    space,
                    remoteUser,
                    this.zPropertyStorageAccessor,
                    handler,
                    this.salesforcePublishService,
                    this.salesforceUpgradeService,
                    zss, 
                    bulkPublicationStatusEntityService,
                    this, transactionTemplate,
                    draftNewOption,
                    draftExistentOption,
                    bulkNotAllowConfluenceLinks,
                    bulkNotAllowUnsupportedMacros,
                    pageManager,
                    zPageTreeService);
        // The FutureTask is built before submit so the manager keeps a handle that isDone,
        // isCancelled and cancel act on. The Future returned by submit is dropped.
        futureTask = new FutureTask<String>( task );
        executor.submit( futureTask );
    }

    public void shutdownExecutorService() 
    {
        // Stops accepting tasks and gives a running one 800 ms to finish, then interrupts it. An
        // interrupt during the wait also forces shutdownNow.
        executor.shutdown();
        try {
            if ( !executor.awaitTermination( 800, TimeUnit.MILLISECONDS ) ) 
            {
                executor.shutdownNow();
            } 
        } catch( InterruptedException e )
        {
            executor.shutdownNow();
        }
    }
    
    /**
     * True only while a task is set and its future was cancelled. After removeTask this returns
     * false even for a cancelled run.
     */
    public boolean isCancelled()
    {
        if ( task != null && futureTask != null )
        {
            return futureTask.isCancelled();
        } 
        else
        {
            return false;
        }
    }
    
    public void setFutureCancelled()
    {
        if ( futureTask != null )
        {
            // Cancels with interruption, so a running executor thread is interrupted and
            // isCancelled starts returning true. A future that has already finished is left as it
            // is.
            futureTask.cancel( true );
        }
    }

    /**
     * Only sets the task's cancelled flag and leaves the thread running. The result is false on
     * every path.
     */
    public boolean cancel()
    {
        if ( task != null )
        {
            logger.info( "Cancelling bulk publish process" );
            task.cancel();
        }
        return false;
    }

    public void removeTask()
    {
        // Drops the task but keeps futureTask, so perform still rejects while that future is
        // unfinished.
        this.task = null;
        total = 0;
    }
    
    public void setTotal(int total) 
    {
        this.total = total;
    }
    
    public void increaseTotal() {
        this.total++;
    }

    public FutureTask<String> getFutureTask()
    {
        return futureTask;
    }

    /**
     * Exceptions from the sleep or from the lookups below go to the caller.
     */
    public ZBulkPublishProgressBean buildProgressResults( boolean sleep ) throws Exception
    {
        // Optional delay before reading the current status
        if ( sleep )
        	Thread.sleep( TIME_WAIT_SERVICE );

        ZSettingsService zss = zSettingsManager.getSettingsService();

        ZBulkPublishProgressBean zppb = new ZBulkPublishProgressBean();
        // Progress is judged by the shared publish lock, not by this manager's future. A publish
        // holding the lock from anywhere else also counts as in progress.
        zppb.setInProgress( !this.salesforcePublishService.isLockAvailable() );
        String spaceKey = zss.getLastSpace();
        Space lastSpace = null;
        SpacePublicationInfoPropertyBean spipb = null;
        // With no last space recorded, the space fields and the started and finished data stay
        // unset.
        if ( spaceKey != null )
        {
            lastSpace = spaceManager.getSpace( spaceKey );
            spipb = (SpacePublicationInfoPropertyBean) this.zPropertyStorageAccessor.getSpacePublicationInfo( spaceKey );
        }
        ConfluenceUser authUser = AuthenticatedUserThreadLocal.get();
        DateFormatter dateFormatter = null;
        // Dates are formatted in the time zone of the user signed in on this thread, or in the
        // default time zone when there is none.
        if ( authUser == null )
        {
            dateFormatter = new DateFormatter( timeZoneManager.getDefaultTimeZone(), formatSettingsManager, localeManager );
        }
        else
        {
            ConfluenceUserPreferences prefs = userAccessor.getConfluenceUserPreferences( authUser );
            dateFormatter = new DateFormatter( prefs.getTimeZone(), formatSettingsManager, localeManager );
        }
        if ( spipb != null )
        {
            zppb.setStarted( spipb.getStarted() );
            zppb.setFinished( spipb.getFinished() );
            zppb.setStartedWithFormat( dateFormatter.formatDateTime( spipb.getStarted() ) );
            zppb.setFinishedWithFormat( dateFormatter.formatDateTime( spipb.getFinished() ) );
            // If the stored user name no longer resolves, the user name and avatar fields stay
            // empty.
            ConfluenceUser remoteUser = userAccessor.getUserByName( spipb.getUsername() );
            if ( remoteUser != null )
            {
                ProfilePictureInfo ppi = userAccessor.getUserProfilePicture( remoteUser );
                zppb.setUserName( remoteUser.getName() );
                zppb.setUserFullName( remoteUser.getFullName() );
                zppb.setAvatarUrlUser( ppi.getUriReference() );
            }
        }
        zppb.setCancelled( this.isCancelled() );
        int totalError = 0;
        int totalSuccess = 0;
        Map<Long, BulkPublicationStatusEntity> pagePublicationMap = new HashMap<Long, BulkPublicationStatusEntity>();
        List<Long> pageIds = new LinkedList<Long>();
        BulkPublicationStatusEntity[] publications = bulkPublicationStatusEntityService.getAll();
        for ( BulkPublicationStatusEntity publication : publications ) 
        {
            // Records with operation AS_BLANK count only when they hold an error. For example, one
            // record with another operation and no error, one AS_BLANK record without an error and
            // one AS_BLANK record with an error give totalSuccess 1 and totalError 1.
            if ( !publication.getOperation().equals( "AS_BLANK" ) || publication.getHasError() )
            {
                if ( publication.getHasError() )
                {
                    totalError ++;
                }
                else
                {
                    totalSuccess ++;
                }
                // Page ids are gathered only when no publish holds the lock, so per-page details
                // appear only after the run ends.
                if ( !zppb.isInProgress() )
                {
                    long pageId = Long.valueOf( publication.getPageId() ).longValue();
                    pagePublicationMap.put( Long.valueOf( pageId ), publication );
                    pageIds.add( Long.valueOf( pageId ) );
                }
            }
        }
        if ( !zppb.isInProgress() )
        {
            ZSettingsService zsettings = zSettingsManager.getSettingsService();

            // Pages are loaded in one call and each one is matched back to its status record
            // through the map by id. Only the pages that getPages returns are listed.
            List<Page> pages = pageManager.getPages( pageIds );
            for ( Page page : pages )
            {
                BulkPublicationStatusEntity publication = pagePublicationMap.get( page.getId() );
                if ( publication != null )
                {
                    ZPageBulkInfoBean zpib = ZPageBulkInfoBean.parsePage( page, publication, zsettings, zRequestManager.getZRequestService() );
                    zpib.setAction( publication.getOperation() );
                    zpib.setError( publication.getHasError() );
                    zpib.setErrorMessage( publication.getErrorMessage() );
                    zppb.addToPublishedPages( zpib );
                }
            }
        }
        zppb.setTotalError( totalError );
        zppb.setTotalSuccess( totalSuccess );
        if ( lastSpace != null )
        {
            zppb.setSpaceKey( lastSpace.getKey() );
            zppb.setSpaceName( lastSpace.getName() );
        }
        // A total reported during the run takes priority. Otherwise the page count is the number
        // of counted records; for example, 3 successes and 2 errors give 5.
        if ( this.total > 0 )
        {
            zppb.setTotalPages( this.total );
        }
        else
        {
            zppb.setTotalPages( totalSuccess + totalError );
        }
        return zppb;
    }

}
