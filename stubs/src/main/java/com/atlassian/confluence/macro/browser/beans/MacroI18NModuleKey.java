// Stand-in for the Confluence host API (com.atlassian.confluence.macro.browser.beans.MacroI18NModuleKey): the i18n key of a macro title.
package com.atlassian.confluence.macro.browser.beans;

public class MacroI18NModuleKey {
	private final String key;

	public MacroI18NModuleKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
