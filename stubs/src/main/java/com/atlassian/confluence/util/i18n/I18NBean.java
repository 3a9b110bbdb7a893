// Stand-in for the Confluence host API (com.atlassian.confluence.util.i18n.I18NBean): texts by key.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
	String getText(String key);
}
