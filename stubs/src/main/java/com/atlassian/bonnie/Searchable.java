// Stand-in for the Confluence host API (com.atlassian.bonnie.Searchable).
package com.atlassian.bonnie;

public interface Searchable {
}
