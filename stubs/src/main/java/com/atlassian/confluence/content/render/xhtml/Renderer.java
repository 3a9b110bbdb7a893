// Stand-in for the Confluence host API (com.atlassian.confluence.content.render.xhtml.Renderer): renders storage format to view HTML.
package com.atlassian.confluence.content.render.xhtml;

public interface Renderer {
	String render(String storage, ConversionContext context);
}
