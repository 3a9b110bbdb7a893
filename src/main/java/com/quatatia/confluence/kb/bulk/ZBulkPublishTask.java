/*
 * Base for a bulk publish run that the manager executes through a FutureTask. call checks for and
 * takes the shared publish lock, sets the requesting user on the thread and stores the start time
 * and user name for the space. It then runs the subclass's perform, releases the lock and stores
 * the finish time. Subclasses get the shared ZTaskHandler for page work and waitTasks to block
 * until its futures complete. cancel only sets a flag held in a protected field.
 */
package com.quatatia.confluence.kb.bulk;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.publish.ZPublishService;
import com.quatatia.confluence.kb.publish.ZUpgradeService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.SpacePublicationInfoPropertyBean;
import com.quatatia.confluence.kb.task.ZTaskHandler;
import com.quatatia.confluence.kb.tree.ZPageTreeService;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public abstract class ZBulkPublishTask implements Callable<String> {

    private Logger logger = Logger.getLogger( this.getClass() );

    private ConfluenceUser remoteUser;
    
    protected ZPropertyStorageAccessor zPropertyStorageAccessor;
    
    protected ZTaskHandler handler;
    
    protected Space space;
    
    /**
     * AtomicBoolean so that a flag set from another thread is seen by the thread running call.
     */
    protected AtomicBoolean cancelled;
    
    protected ZPublishService zPublishService;
    
    protected ZUpgradeService zUpgradeService;
    
    protected ZSettingsService zSettingsService;
    
    protected BulkPublicationStatusEntityService bulkPublicationStatusEntityService;

    protected TransactionTemplate transactionTemplate;

    protected String draftNewOption;
    
    protected String draftExistentOption;

    protected ZBulkPublishManager zBulkPublishManager;

    protected PageManager pageManager;

    protected ZPageTreeService zPageTreeService;
    
    public ZBulkPublishTask( Space space, ConfluenceUser remoteUser, ZPropertyStorageAccessor zPropertyStorageAccessor, 
            ZTaskHandler handler, ZPublishService zPublishService, ZUpgradeService zUpgradeService,
            ZSettingsService zss, BulkPublicationStatusEntityService bulkPublicationStatusEntityService, 
            ZBulkPublishManager zBulkPublishManager, TransactionTemplate transactionTemplate, String draftNewOption, String draftExistentOption,
            PageManager pageManager, ZPageTreeService zPageTreeService) 
    {
        this.space = space;
        this.remoteUser = remoteUser;
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.handler = handler;
        cancelled = new AtomicBoolean( false );
        this.zPublishService = zPublishService;
        this.zUpgradeService = zUpgradeService;
        this.zSettingsService = zss;
        this.bulkPublicationStatusEntityService = bulkPublicationStatusEntityService;
        this.transactionTemplate = transactionTemplate;
        this.zBulkPublishManager = zBulkPublishManager;
        this.draftNewOption = draftNewOption;
        this.draftExistentOption = draftExistentOption;
        this.pageManager = pageManager;
        this.zPageTreeService = zPageTreeService;
    }
    
    @Override
    public final String call() throws Exception
    {
        // Checked before lock() so that a run which finds the lock busy leaves the thread user and
        // the stored info untouched.
        if ( this.zPublishService.isLockAvailable() )
        {
            AuthenticatedUserThreadLocal.set( remoteUser );
            // The start time and user are stored only once lock() has succeeded.
            SpacePublicationInfoPropertyBean spipb = new SpacePublicationInfoPropertyBean.Builder().started( new Date() ).username( remoteUser.getName() ).build(); 
            boolean locked = false;
            Exception failure = null;
            try
            {
                if ( this.zPublishService.lock() )
                {
                    locked = true;
                    this.zPropertyStorageAccessor.setSpacePublicationInfo( this.space.getKey(), spipb );
                    this.perform();
                }
                else
                {
                    logger.warn( "Cannot acquire lock to bulk publish." );
                }
            }
            catch ( Exception exe )
            {
                // Exceptions from perform are printed here and rethrown once the finish time is
                // stored and the user cleared, so the run's future ends with the error.
                exe.printStackTrace();
                failure = exe;
            }
            finally
            {
                // Only a run that took the lock releases it.
                if ( locked )
                {
                    this.zPublishService.unlock();
                }
            }
            // The finish time goes into the same bean, so the stored info keeps the start time and
            // user set above.
            if ( locked )
            {
                spipb.setFinished( new Date() );
                this.zPropertyStorageAccessor.setSpacePublicationInfo( this.space.getKey(), spipb );
            }
            // The executor thread is pooled, so the user is cleared once the run's own writes are done.
            AuthenticatedUserThreadLocal.set( null );
            if ( failure != null )
            {
                throw failure;
            }
        }
        else
        {
            logger.debug( "Cluster lock is not available for bulk publish." );
        }
        return "success";
    }
    
    public abstract void perform() throws Exception;
    
    /**
     * Blocks on each handler future in order. A task that threw is printed and skipped, so the
     * remaining futures are still awaited.
     */
    protected final void waitTasks()
    {
        for( Future<Integer> future: handler.getFutures() )
        {
            try 
            {
                future.get();
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
                // On interrupt the flag is restored and the method returns at once, leaving the
                // futures list uncleared.
                Thread.currentThread().interrupt();
                return;
            }
            catch( ExecutionException e )
            {
                e.printStackTrace();
            }
        }
        // Cleared so that a later waitTasks does not wait again on finished futures.
        handler.getFutures().clear();
    }
    
    /**
     * Sets the flag only. It does not interrupt the thread or release the lock.
     */
    public void cancel()
    {
        cancelled.set( true );
    }

}
