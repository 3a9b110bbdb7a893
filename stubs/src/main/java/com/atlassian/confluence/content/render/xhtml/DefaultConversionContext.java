// Stand-in for the Confluence host API (com.atlassian.confluence.content.render.xhtml.DefaultConversionContext): a conversion context over a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {
	public DefaultConversionContext(RenderContext renderContext) {
	}
}
