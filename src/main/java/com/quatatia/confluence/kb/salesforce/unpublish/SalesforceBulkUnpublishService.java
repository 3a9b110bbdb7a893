/*
 * Cluster-wide lock guarding bulk unpublishing: probe, acquire without waiting, release.
 */
package com.quatatia.confluence.kb.salesforce.unpublish;

public interface SalesforceBulkUnpublishService {

    public boolean isLockAvailable();

    public boolean lock();

    void unlock();
}
