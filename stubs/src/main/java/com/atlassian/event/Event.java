// Stand-in for the Confluence host API (com.atlassian.event.Event).
package com.atlassian.event;

public class Event {
	private final Object source;

	public Event(Object src) {
		this.source = src;
	}

	public Object getSource() {
		return source;
	}
}
