// Stand-in for the Confluence host API (com.atlassian.confluence.renderer.PageContext): the render context of a content.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;
import com.atlassian.util.concurrent.Timeout;

public class PageContext extends RenderContext {
	private final ContentEntityObject entity;
	private Timeout timeout;
	private String outputType;
	private String outputDeviceType;

	public PageContext(ContentEntityObject entity) {
		this.entity = entity;
	}

	public static PageContext contextWithTimeout(ContentEntityObject entity, Timeout timeout) {
		PageContext context = new PageContext(entity);
		context.timeout = timeout;
		return context;
	}

	public ContentEntityObject getEntity() {
		return entity;
	}

	public Timeout getTimeout() {
		return timeout;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getOutputDeviceType() {
		return outputDeviceType;
	}

	public void setOutputDeviceType(String outputDeviceType) {
		this.outputDeviceType = outputDeviceType;
	}
}
