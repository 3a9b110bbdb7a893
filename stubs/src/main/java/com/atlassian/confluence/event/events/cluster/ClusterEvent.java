// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.cluster.ClusterEvent): marks an event sent to every node.
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
