// Stand-in for the Confluence host API (com.atlassian.event.Event).
package com.atlassian.event;

public class Event {
	public Event(Object src) {
	}
}
