// Stand-in for the Confluence host API (com.atlassian.confluence.event.events.ConfluenceEvent): base of host events.
package com.atlassian.confluence.event.events;

import com.atlassian.event.Event;

public class ConfluenceEvent extends Event {
	public ConfluenceEvent(Object src) {
		super(src);
	}
}
