/*
 * Subscribes, as a Confluence component, to page view events through its annotated handler method.
 */
package com.quatatia.confluence.kb.listener;

import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

@ConfluenceComponent
public class ZPageViewListener {

	@EventListener
	public void onEvent(PageViewEvent pageViewEvent) {
	}
}
