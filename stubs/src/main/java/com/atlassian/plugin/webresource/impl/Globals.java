// Stand-in for the Confluence host API (com.atlassian.plugin.webresource.impl.Globals).
package com.atlassian.plugin.webresource.impl;

public class Globals {
}
