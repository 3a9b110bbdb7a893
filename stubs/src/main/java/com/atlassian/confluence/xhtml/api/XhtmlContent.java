// Stand-in for the Confluence host API (com.atlassian.confluence.xhtml.api.XhtmlContent): walks the macros of storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface XhtmlContent {
	void handleMacroDefinitions(String storageFragment, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException;
}
