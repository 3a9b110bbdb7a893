/*
 * Runs on the manager's executor and removes from Salesforce either the chosen pages or every
 * matching page of a space, recording progress in a stored status row. call takes the lock, writes
 * the status row for this run, sets the acting user on the thread, then walks the id list or a CQL
 * search in batches of 50; afterwards it writes the finish date, releases the lock and clears the
 * user. deleteContent handles each page in its own transaction, checks the page belongs to the
 * run's space, reads the article id from the page property and counts a success or a failure.
 * Per-page errors are counted and do not stop the run.
 */
package com.quatatia.confluence.kb.salesforce.bulk;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceBulkUnpublishContext;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.unpublish.SalesforceBulkUnpublishService;
import com.quatatia.confluence.kb.storage.ao.BulkUnpublishStatusEntity;
import com.quatatia.confluence.kb.storage.ao.BulkUnpublishStatusEntityService;
import com.quatatia.confluence.kb.utils.BeanUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class SalesforceBulkUnpublishTask implements Callable<String> {

    /**
     * Page size and offset step alike: batch 2 starts at offset 100.
     */
    private static final Integer BATCH_SIZE = 50;
    private SalesforceBulkUnpublishManager manager;
    private SalesforceBulkUnpublishContext parameters;
    private SalesforceBulkUnpublishService salesforceBulkUnpublishService;
    private BulkUnpublishStatusEntityService bulkUnpublishStatusEntityService;

    public SalesforceBulkUnpublishTask(SalesforceBulkUnpublishManager salesforceBulkUnpublishManager,
                                       SalesforceBulkUnpublishContext parameters,
                                       SalesforceBulkUnpublishService salesforceBulkUnpublishService,
                                       BulkUnpublishStatusEntityService bulkUnpublishStatusEntityService) {
        this.manager = salesforceBulkUnpublishManager;
        this.parameters = parameters;
        this.salesforceBulkUnpublishService = salesforceBulkUnpublishService;
        this.bulkUnpublishStatusEntityService = bulkUnpublishStatusEntityService;
    }


    @Override
    public String call() {
        // Checked again here because the manager's check ran earlier on another thread.
        if (salesforceBulkUnpublishService.isLockAvailable()) {
            try {
                salesforceBulkUnpublishService.lock();
                // Writes the status row with this run's space key and user name and starting
                // values before anything is processed.
                bulkUnpublishStatusEntityService.upsert(parameters.getSpace().getKey(),
                    parameters.getRemoteUser().getName(), 0, 0, false, null);
                // Content and search calls run as the requesting user; the user is cleared in the
                // finally block because the executor thread is reused.
                AuthenticatedUserThreadLocal.set(parameters.getRemoteUser());
                bulkUnpublishStatusEntityService.updateStartUnpublish(parameters.isUnpublishAll());
                if (this.parameters.isUnpublishAll()) {
                    unpublishAll();
                } else {
                    unpublishSelection();
                }
            } catch (Exception e) {
                // Per-page errors are caught in deleteContent, so only failures outside page
                // handling land here, and the run still finishes below.
                bulkUnpublishStatusEntityService.updateErrorMessage(e.getMessage());
            } finally {
                // Runs before the unlock and even after an error, so the finish date is written
                // while this run still holds the lock.
                try {
                    bulkUnpublishStatusEntityService.updateFinishUnpublish();
                } finally {
                    salesforceBulkUnpublishService.unlock();
                    AuthenticatedUserThreadLocal.set(null);
                }
            }
        } else {
            // No status row is touched here; the error goes only to the context.
            String message = "Another bulk unpublish process is in progress.";
            parameters.error(message);
        }
        // Always null: results are kept in the status row, not returned.
        return null;
    }

    private void unpublishSelection() {
        // Total is the number of requested ids, set before any of them are fetched.
        bulkUnpublishStatusEntityService.updateTotalContents(parameters.getContentIds().size());
        ContentService.ParameterContentFinder finder = manager.getContentService()
            .find(ExpansionsParser.parse(SalesforceBulkUnpublishManager.EXPAND))
            .withId(parameters.getContentIds());
        int iteration = 0;
        PageResponse<Content> pageResponse = null;
        do {
            // Offsets go 0, 50, 100 and so on; the loop ends when a response reports no more.
            PageRequest pageRequest = new SimplePageRequest(iteration * BATCH_SIZE, BATCH_SIZE);
            pageResponse = finder.fetchMany(ContentType.PAGE, pageRequest);
            Iterator<Content> responseIterator = pageResponse.iterator();
            while (responseIterator.hasNext()) {
                Content content = responseIterator.next();
                deleteContent(content);
            }
            iteration++;
        } while (pageResponse.hasMore());
    }

    private void unpublishAll() {
        // Space key comes from the status row written in call, the same value as the request's
        // space.
        BulkUnpublishStatusEntity unpublishStatus = bulkUnpublishStatusEntityService.read();
        // Same query as the manager's listing, so "unpublish all" covers the pages that listing
        // shows.
        String cql = String
            .format("content.property[%s].%s ~ \"k*\" and space = %s order by title",
                SalesforceBulkUnpublishManager.ARTICLE_PROPERTY, SalesforceBulkUnpublishManager.PROPERTY_FIELD,
                unpublishStatus.getSpaceKey());
        CQLSearchService cqlSearchService = manager.getCqlSearchService();

        PageResponse<Content> response = null;
        int iteration = 0;
        do {
            response = cqlSearchService.searchContent(cql,
                    new SimplePageRequest(iteration * BATCH_SIZE, BATCH_SIZE),
                    ExpansionsParser.parse(SalesforceBulkUnpublishManager.EXPAND));
            // Total is updated from each batch's search count, so it follows the latest count
            // rather than the first.
            int totalSize = ((SearchPageResponse<Content>)response).totalSize();
            bulkUnpublishStatusEntityService.updateTotalContents(totalSize);
            for (Content content : response.getResults()) {
                deleteContent(content);
            }
            iteration++;
        } while (response.hasMore());
    }

    private void deleteContent(Content content) {
        TransactionTemplate transactionTemplate = manager.getTransactionTemplate();
        // Exceptions are caught inside the callback, so each page's transaction commits its
        // success or failure count and the batch loop goes on.
        transactionTemplate.execute(() -> {
            SalesforceDeleteService deleteService = manager.getDeleteService();
            // Status row is read again per page to get the run's space key.
            BulkUnpublishStatusEntity unpublishStatus = bulkUnpublishStatusEntityService.read();
            try {
                Space space = content.getSpace();
                // Ids from outside the run's space are refused; the throw sends the page to the
                // failure count.
                if (!unpublishStatus.getSpaceKey().equals(space.getKey())) {
                    throw new IllegalAccessException(
                        "Content in the request scope does not belong to space");
                }

                // A page without the property or its metadata makes this step throw, which is
                // counted as a failure below.
                JsonContentProperty jsonContentProperty = (JsonContentProperty)((Map)content.getMetadata()
                    .get("properties")).get(SalesforceBulkUnpublishManager.ARTICLE_PROPERTY);
                SalesforceArticlePropertyBean articlePropertyBean =
                    (SalesforceArticlePropertyBean)BeanUtils.jsonStringToBean(jsonContentProperty.getValue(),
                        SalesforceArticlePropertyBean.class);
                // Uses the article id stored in the page property to remove the Salesforce article
                // for this page.
                deleteService.forceDelete(content, articlePropertyBean.getKnowledgeArticleId());
                bulkUnpublishStatusEntityService.increaseSuccess();
            } catch (Exception e) {
                // Failure count keeps the page and the exception for the status row.
                bulkUnpublishStatusEntityService.increaseFail(content, e);
            }
            return null;
        });
    }

    /**
     * Gives access to the request this task was built with.
     */
    public SalesforceBulkUnpublishContext getContext() {
        return parameters;
    }

}
