/*
 * Event that asks for bulk publishing to be cancelled; as a ClusterEvent it can reach other
 * cluster nodes.
 */
package com.quatatia.confluence.kb.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

public class CancelBulkPublishEvent extends ConfluenceEvent implements ClusterEvent {
    public CancelBulkPublishEvent(Object src) {
        super(src);
    }
}
