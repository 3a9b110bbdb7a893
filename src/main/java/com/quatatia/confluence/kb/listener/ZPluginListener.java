/*
 * Reacts to this plugin's own lifecycle events. On enable, it generates and saves a new crypto
 * keyset inside a SAL transaction. On disable, it shuts down the executor services held by the
 * clean, import, export, bulk publish and bulk unpublish managers, and the request service. Each
 * handler first compares the event's plugin key with this plugin's key, so events for other
 * plugins do nothing.
 */
package com.quatatia.confluence.kb.listener;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;
import com.quatatia.confluence.kb.request.ZRequestManager;
import com.quatatia.confluence.kb.salesforce.backup.KBCleanManager;
import com.quatatia.confluence.kb.salesforce.backup.KBExportManager;
import com.quatatia.confluence.kb.salesforce.backup.KBImportManager;
import com.quatatia.confluence.kb.salesforce.bulk.SalesforceBulkUnpublishManager;
import com.quatatia.confluence.kb.storage.ZCryptoManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ZPluginListener {

    private KBExportManager kbExportManager;
    private KBImportManager kbImportManager;
    private KBCleanManager kbCleanManager;
    private ZBulkPublishManager zBulkPublishManager;
    private ZRequestManager zRequestManager;
    private ZCryptoManager zCryptoManager;
    private SalesforceBulkUnpublishManager salesforceBulkUnpublishManager;
    private TransactionTemplate transactionTemplate;
    private final Logger logger = Logger.getLogger(getClass());

    @Inject
    public ZPluginListener(
            KBExportManager kbExportManager,
            KBImportManager kbImportManager,
            KBCleanManager kbCleanManager,
            ZBulkPublishManager zBulkPublishManager,
            ZRequestManager zRequestManager,
            ZCryptoManager zCryptoManager,
            SalesforceBulkUnpublishManager salesforceBulkUnpublishManager,
            TransactionTemplate transactionTemplate) {

        this.kbExportManager = kbExportManager;
        this.kbImportManager = kbImportManager;
        this.kbCleanManager = kbCleanManager;
        this.zBulkPublishManager = zBulkPublishManager;
        this.zRequestManager = zRequestManager;
        this.zCryptoManager = zCryptoManager;
        this.salesforceBulkUnpublishManager = salesforceBulkUnpublishManager;
        this.transactionTemplate = transactionTemplate;
    }

    @EventListener
    public void onPluginEnabledEvent(PluginEnabledEvent event) {
        // Calling equals on the constant key means a null plugin key is simply treated as no
        // match.
        if ("com.quatatia.confluence.kb.knowledge-bridge".equals(event.getPlugin().getKey())) {
            // The keyset is generated and saved inside one transaction; the callback returns null
            // because its result is not used.
            transactionTemplate.execute(() -> {
                try {
                    zCryptoManager.generateAndSaveNewKeyset();
                } catch (IOException | GeneralSecurityException e) {
                    // Key generation errors are logged and swallowed, so enabling the plugin goes
                    // on even when no keyset was saved.
                    logger.error("Unable to generate/retrieve crypto key", e);
                }
                return null;
            });
        }
    }

    @EventListener
    public void onEvent(PluginDisableEvent event) {
        // The disable event supplies the key directly through getPluginKey, unlike the enable
        // event, which supplies the plugin object.
        if ("com.quatatia.confluence.kb.knowledge-bridge".equals(event.getPluginKey())) {
            // The shutdowns run in sequence with no exception handling, so an exception from one
            // of them stops every shutdown after it.
            kbCleanManager.shutdownExecutorService();
            kbImportManager.shutdownExecutorService();
            kbExportManager.shutdownExecutorService();
            zBulkPublishManager.shutdownExecutorService();
            salesforceBulkUnpublishManager.shutdownExecutorService();
            zRequestManager.getZRequestService().shutdown();
        }
    }
}
