// Stand-in for the Confluence host API (com.atlassian.confluence.macro.browser.MacroMetadataManager): describes the macros the host knows.
package com.atlassian.confluence.macro.browser;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;

public interface MacroMetadataManager {
	MacroMetadata getMacroMetadataByName(String macroName);
}
