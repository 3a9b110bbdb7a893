// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.cluster.ClusterEventWrapper): an event that came from another node.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.Event;

public class ClusterEventWrapper extends ConfluenceEvent {
	private final Event event;

	public ClusterEventWrapper(Object src, Event event) {
		super(src);
		this.event = event;
	}

	public Event getEvent() {
		return event;
	}
}
