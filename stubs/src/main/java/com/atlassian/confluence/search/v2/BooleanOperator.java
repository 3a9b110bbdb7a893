// Stand-in for the Confluence host API (com.atlassian.confluence.search.v2.BooleanOperator): how the terms of a query string are joined.
package com.atlassian.confluence.search.v2;

public enum BooleanOperator { OR }
