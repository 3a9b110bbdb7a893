// Stand-in for the Confluence host API (com.atlassian.confluence.renderer.PageContext): the render context of a content.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;
import com.atlassian.util.concurrent.Timeout;

public class PageContext extends RenderContext {
	private final ContentEntityObject entity;

	public PageContext(ContentEntityObject entity) {
		this.entity = entity;
	}

	public static PageContext contextWithTimeout(ContentEntityObject entity, Timeout timeout) {
		return new PageContext(entity);
	}

	public ContentEntityObject getEntity() {
		return entity;
	}

	/**
	 * Empty in this stub, so the type is dropped; Confluence keeps it.
	 */
	public void setOutputType(String outputType) {
	}

	public void setOutputDeviceType(String outputDeviceType) {
	}
}
