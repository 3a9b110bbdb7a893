/*
 * Starts and reports bulk removal of Salesforce-linked pages in one space. perform checks the lock
 * kept by the unpublish service and queues a new task on a single-thread executor, so queued tasks
 * run one after another; the task reaches this manager's services through the getters. getInfo
 * builds a status view: when no lock is held it lists the space's linked pages through CQL, and
 * whenever a stored status row exists it adds that run's space, counts, start date, duration, user
 * and error. shutdownExecutorService stops the worker thread.
 */
package com.quatatia.confluence.kb.salesforce.bulk;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceBulkUnpublishContext;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceBulkUnpublishInfo;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService;
import com.quatatia.confluence.kb.salesforce.unpublish.SalesforceBulkUnpublishService;
import com.quatatia.confluence.kb.storage.ao.BulkUnpublishStatusEntity;
import com.quatatia.confluence.kb.storage.ao.BulkUnpublishStatusEntityService;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

@ConfluenceComponent
public class SalesforceBulkUnpublishManager {

    /**
     * Key of the content property holding the article data; PROPERTY_FIELD is the field inside it
     * that the CQL queries match on.
     */
    public static final String ARTICLE_PROPERTY = "salesforce_article_property";
    public static final String PROPERTY_FIELD = "knowledgeArticleId";
    /**
     * Expansion asked for on every fetched page, so the task gets the article property, the space
     * and the version without another lookup per page.
     */
    public static final String EXPAND =
        String.format("metadata.properties.%s,space,version", ARTICLE_PROPERTY);
    private TransactionTemplate transactionTemplate;
    private ContentService contentService;
    /**
     * One worker thread created in the constructor and shared by every perform call until
     * shutdownExecutorService runs.
     */
    private ExecutorService executor;
    private SalesforceDeleteService deleteService;
    /**
     * futureTask and task keep only the most recently submitted job; each perform call replaces
     * them.
     */
    private FutureTask<String> futureTask;
    private SalesforceBulkUnpublishTask task;
    private CQLSearchService cqlSearchService;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private UserAccessor userAccessor;
    private SalesforceBulkUnpublishService salesforceBulkUnpublishService;
    private BulkUnpublishStatusEntityService bulkUnpublishStatusEntityService;
    private SpaceService spaceService;

    @Inject
    public SalesforceBulkUnpublishManager(
        @ComponentImport CQLSearchService cqlSearchService, ContentService contentService,
        @ComponentImport TransactionTemplate transactionTemplate, SalesforceDeleteService deleteService,
        FormatSettingsManager formatSettingsManager, LocaleManager localeManager,
        UserAccessor userAccessor, SalesforceBulkUnpublishService salesforceBulkUnpublishService,
        BulkUnpublishStatusEntityService bulkUnpublishStatusEntityService,
        SpaceService spaceService) {
        this.deleteService = deleteService;
        this.salesforceBulkUnpublishService = salesforceBulkUnpublishService;
        this.bulkUnpublishStatusEntityService = bulkUnpublishStatusEntityService;
        this.spaceService = spaceService;
        executor = Executors.newSingleThreadExecutor();
        this.cqlSearchService = cqlSearchService;
        this.contentService = contentService;
        this.transactionTemplate = transactionTemplate;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.userAccessor = userAccessor;
    }

    public void perform(SalesforceBulkUnpublishContext parameters) {
        // The lock is taken only when the task starts on the executor thread, so this check
        // rejects a request early but does not reserve the lock; the task checks again when it
        // runs.
        if (!salesforceBulkUnpublishService.isLockAvailable()) {
            throw new IllegalStateException(
                "There is a job already running, try again in a few minutes.");
        }
        task = new SalesforceBulkUnpublishTask(this, parameters, salesforceBulkUnpublishService,
            bulkUnpublishStatusEntityService);
        futureTask = new FutureTask<String>(task);
        // The task catches its own errors and returns null, so the future carries no result that
        // callers need.
        executor.submit(futureTask);
    }

    public SalesforceBulkUnpublishInfo getInfo(Space space, int start, int limit) {
        SalesforceBulkUnpublishInfo.Builder infoBuilder = new SalesforceBulkUnpublishInfo.Builder();
        // "In progress" means the lock is held, not that the status row lacks a finish date.
        boolean isInProgress = !salesforceBulkUnpublishService.isLockAvailable();
        if (!isInProgress) {
            // Matches pages in the given space whose article field matches "k*", sorted by title;
            // for space key DOC the query ends with "space = DOC order by title". The key is
            // inserted without quotes.
            String cql = String
                .format("content.property[%s].%s ~ \"k*\" and space = %s order by title",
                    ARTICLE_PROPERTY, PROPERTY_FIELD, space.getKey());
            PageResponse<Content> relatedContents = cqlSearchService
                .searchContent(cql, new SimplePageRequest(start, limit), new Expansion[0]);
            infoBuilder.response(relatedContents);
        }
        // The status row is read even while a job runs, so the counts shown are the live ones
        // written by the task.
        BulkUnpublishStatusEntity unpublishStatus = bulkUnpublishStatusEntityService.read();
        if (unpublishStatus != null) {
            // If the stored space key no longer finds a space, no run details are added.
            Optional<Space> spaceResult = spaceService.find(new Expansion[0])
                .withKeys(new String[]{unpublishStatus.getSpaceKey()}).fetch();
            if (spaceResult.isPresent()) {
                ConfluenceUser authUser = AuthenticatedUserThreadLocal.get();
                ConfluenceUserPreferences prefs = userAccessor.getConfluenceUserPreferences(authUser);
                // Dates are shown in the viewing user's time zone, not that of the user who
                // started the run.
                DateFormatter dateFormatter = new DateFormatter(prefs.getTimeZone(), formatSettingsManager, localeManager);
                ConfluenceUser unpublishUser = userAccessor.getUserByName(unpublishStatus.getRemoteUserName());
                // Duration stays 0 until a finish date is written; start 10:00:00.000 and finish
                // 10:00:05.500 give 5500 ms.
                long duration = 0L;
                if (unpublishStatus.getFinishDate() != null) {
                    duration = unpublishStatus.getFinishDate().getTime() - unpublishStatus.getStartDate()
                        .getTime();
                }
                // Progress gets successes, processed (fails plus successes) and total: 12
                // successes, 3 fails and 40 total give 12, 15, 40.
                infoBuilder.space(spaceResult.get())
                    .progress(unpublishStatus.getSuccessContents(),
                        unpublishStatus.getFailContents().intValue() + unpublishStatus.getSuccessContents().intValue(),
                        unpublishStatus.getTotalContents())
                    .dates(dateFormatter.formatDateTime(unpublishStatus.getStartDate()), duration)
                    .user(unpublishUser, userAccessor.getUserProfilePicture(unpublishUser))
                    .error(unpublishStatus.getError(), unpublishStatus.getErrorMessage());
            }
        }
        return infoBuilder.inProgress(isInProgress).build();
    }


    /**
     * Waits up to 800 ms for a running task, then interrupts it; after shutdown the executor
     * rejects any later submit from perform.
     */
    public void shutdownExecutorService() {
        //try to shutdown gracefully
        executor.shutdown();
        try {
            if (!executor.awaitTermination(800L, TimeUnit.MILLISECONDS)) {
                //Cancel still ongoing executions
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    /**
     * These getters are how the task reaches the services injected here.
     */
    public ContentService getContentService() {
        return contentService;
    }

    public SalesforceDeleteService getDeleteService() {
        return deleteService;
    }

    public CQLSearchService getCqlSearchService() {
        return cqlSearchService;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

}
