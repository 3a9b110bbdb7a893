// Stand-in for the Confluence host API (com.atlassian.confluence.content.render.xhtml.ConversionContext): the context of a storage-format conversion.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
