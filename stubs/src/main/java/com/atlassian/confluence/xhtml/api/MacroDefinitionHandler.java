// Stand-in for the Confluence host API (com.atlassian.confluence.xhtml.api.MacroDefinitionHandler): receives each macro found in storage format.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
	void handle(MacroDefinition macroDefinition);
}
