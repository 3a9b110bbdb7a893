/*
 * Cancels bulk publishing on this node when a CancelBulkPublishEvent arrives, either raised
 * locally or received from another cluster node inside a ClusterEventWrapper. Both handlers call
 * ZBulkPublishManager.cancel and log failures instead of rethrowing them, so a failed cancel does
 * not propagate into event dispatch.
 */
package com.quatatia.confluence.kb.listener;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.Event;
import com.atlassian.event.api.EventListener;
import com.quatatia.confluence.kb.bulk.ZBulkPublishManager;
import com.quatatia.confluence.kb.event.CancelBulkPublishEvent;

import org.apache.log4j.Logger;

public class ZClusterEventListener {

    private Logger logger = Logger.getLogger(getClass());
    private ZBulkPublishManager zBulkPublishManager;

    public ZClusterEventListener(ZBulkPublishManager zBulkPublishManager) {
        this.zBulkPublishManager = zBulkPublishManager;
    }

    @EventListener
    public void handleLocalEvent(CancelBulkPublishEvent event) {
        try {
            zBulkPublishManager.cancel();
        } catch (Exception e) {
            logger.error("Failed at cancelling bulk publish from local node", e);
        }
    }

    @EventListener
    public void handleRemoteEvent(ClusterEventWrapper wrapper) {
        Event event = wrapper.getEvent();

        // The wrapper can carry any cluster event; only the cancel event is acted on, and all
        // others are ignored.
        if (event instanceof CancelBulkPublishEvent) {
            try {
                zBulkPublishManager.cancel();
            } catch (Exception e) {
                logger.error("Failed at cancelling bulk publish from remote node", e);
            }
        }
    }
}
