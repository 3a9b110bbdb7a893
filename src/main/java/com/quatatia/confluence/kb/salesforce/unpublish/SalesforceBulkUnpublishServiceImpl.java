/*
 * Implements the bulk-unpublish lock on one Confluence cluster lock looked up by a fixed name, so
 * every node contends for the same lock. Each method fetches the lock by name afresh, and a caller
 * that gets true from lock() must later call unlock().
 */
package com.quatatia.confluence.kb.salesforce.unpublish;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

@ConfluenceComponent
public class SalesforceBulkUnpublishServiceImpl implements SalesforceBulkUnpublishService {

    private static final String SF_BULK_UNPUBLISH_LOCK_SUFFIX = "_SF_BULK_UNPUBLISH_LOCK";

    /**
     * Interface class name plus suffix; changing either part yields a different cluster lock name.
     */
    private static final String SF_BULK_UNPUBLISH_LOCK_NAME = SalesforceBulkUnpublishService.class.getName() + SF_BULK_UNPUBLISH_LOCK_SUFFIX;

    private final ClusterLockService clusterLockService;

    public SalesforceBulkUnpublishServiceImpl(ClusterLockService clusterLockService) {
        this.clusterLockService = clusterLockService;
    }

    @Override
    public boolean isLockAvailable() {
        final ClusterLock clusterLock = clusterLockService.getLockForName(SF_BULK_UNPUBLISH_LOCK_NAME);
        // Probe only: a free lock is taken and released at once, so the answer may already be out
        // of date when the caller acts on it, and only lock() returning true means the caller
        // holds it.
        boolean isAvailable = clusterLock.tryLock();
        if(isAvailable) {
            clusterLock.unlock();
        }
        return isAvailable;
    }

    @Override
    public boolean lock() {
        final ClusterLock clusterLock = clusterLockService.getLockForName(SF_BULK_UNPUBLISH_LOCK_NAME);
        return clusterLock.tryLock();
    }

    @Override
    public void unlock() {
        final ClusterLock clusterLock = clusterLockService.getLockForName(SF_BULK_UNPUBLISH_LOCK_NAME);
        clusterLock.unlock();
    }
}
