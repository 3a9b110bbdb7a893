// Stand-in for the Confluence host API (com.atlassian.confluence.xhtml.api.MacroDefinition): a macro found in storage format.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinition {
	String getName();
}
