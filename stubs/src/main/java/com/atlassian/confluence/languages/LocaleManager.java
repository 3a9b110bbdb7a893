// Stand-in for the Confluence host API (com.atlassian.confluence.languages.LocaleManager): the locales of users.
package com.atlassian.confluence.languages;

public class LocaleManager {
}
