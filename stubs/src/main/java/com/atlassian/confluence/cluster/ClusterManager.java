// Stand-in for the Confluence host API (com.atlassian.confluence.cluster.ClusterManager): sends events to every node.
package com.atlassian.confluence.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public interface ClusterManager {
	void publishEvent(ConfluenceEvent event);
}
