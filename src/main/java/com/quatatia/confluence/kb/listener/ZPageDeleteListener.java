/*
 * When a page is moved to the trash, asks SalesforceDeleteService to delete that page's
 * publication. Failures are caught and logged at debug level, so they never reach the code that
 * trashed the page.
 */
package com.quatatia.confluence.kb.listener;

import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.event.api.EventListener;
import com.quatatia.confluence.kb.salesforce.publish.SalesforceDeleteService;
import com.quatatia.confluence.kb.settings.ZSettingsManager;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ZPageDeleteListener {

    private ZSettingsManager zSettingsManager;
    private SalesforceDeleteService salesforceDeleteService;
    private Logger logger;

    @Inject
    public ZPageDeleteListener(ZSettingsManager zSettingsManager, SalesforceDeleteService salesforceDeleteService) {
        logger = Logger.getLogger(getClass());
        this.zSettingsManager = zSettingsManager;
        this.salesforceDeleteService = salesforceDeleteService;
    }

    @EventListener
    public void onEvent(PageTrashedEvent pte) {

        try {
            // The page id is logged before the delete call, so a debug log shows which page was
            // attempted even if the call fails.
            logger.debug("Deleting page: " + pte.getPage().getId());
            salesforceDeleteService.publicationDelete(pte.getPage());
        } catch (Exception e) {
            // Only the exception message is logged, at debug level, so failed deletions are
            // invisible unless debug logging is enabled.
            logger.debug("Deletion not completed: " + e.getMessage());
        }


    }
}
