/*
 * Contract for finding pages by knowledge article id and counting published pages.
 */
package com.quatatia.confluence.kb.cql;

import com.atlassian.confluence.search.v2.SearchResults;

public interface ZSearchManager {

    SearchResults searchPagesByKnowledgeArticleId(String value, int startIndex, int limit) throws Exception;
    
    int countPublishedPages() throws Exception;
}
