/*
 * Searches Confluence content through SearchManager for pages whose knowledgeArticleId content
 * property matches a query string. searchPagesByKnowledgeArticleId builds a QueryStringQuery on
 * one property field, wraps it in a ContentSearch built by reflection in newContentSearch, and
 * runs it. countPublishedPages reuses that search with a wildcard query and a limit of one, and
 * reads only the result count. An invalid search becomes a generic Exception, and a ContentSearch
 * that cannot be built becomes ZUnsupportedEnvironmentException.
 */
package com.quatatia.confluence.kb.cql;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.QueryStringQuery;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.quatatia.confluence.kb.exceptions.ZUnsupportedEnvironmentException;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZSearchManagerImpl implements ZSearchManager {
    
    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * Wildcard query string used by countPublishedPages, matching property values that begin with
     * k.
     */
    private static final String QUERY = "k*";

    /**
     * Filled with a property key and a field, for example
     * "content-property-salesforce_article_property-knowledgeArticleId".
     */
    private static final String CONTENT_PROPERTY_FORMAT = "content-property-%s-%s";

    @ConfluenceImport
    private final SearchManager searchManager;

    @Inject
    public ZSearchManagerImpl(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    public SearchResults searchPagesByKnowledgeArticleId(String knowledgeArticleIdQuery, int start, int limit) throws Exception {
        String fieldName = String.format(CONTENT_PROPERTY_FORMAT, "salesforce_article_property", "knowledgeArticleId");
        List <String> fieldNames = Collections.singletonList(fieldName);

        // The caller's string is parsed as query syntax against that single field, and OR joins
        // its terms.
        SearchQuery sq = new QueryStringQuery(fieldNames, knowledgeArticleIdQuery, BooleanOperator.OR);
        ContentSearch search = newContentSearch(sq, start, limit);

        SearchResults searchResults;
        try {
            searchResults = searchManager.search(search);
        } catch (InvalidSearchException e) {
            logger.error("Can`t search pages by KnowledgeArticleId", e);
            // Only the message of the InvalidSearchException is carried over; the full cause is in
            // the log above.
            throw new Exception("It was not possible to search for published pages: " + e.getMessage());
        }

        return searchResults;
    }

    /**
     * getConstructors returns constructors in no set order, so each pairing is checked both ways
     * round, and any extra arguments beyond the query, start and limit are passed as null.
     */
    private ContentSearch newContentSearch(SearchQuery sq, int start, int limit) throws Exception {
        // Picks the ContentSearch constructor by its parameter count, since it differs between Confluence versions
        Constructor<?>[] constructors = ContentSearch.class.getConstructors();
        try {
            // Only a class with exactly two public constructors is handled; any other count skips
            // to the throw at the end.
            if (
                    constructors != null
                    && constructors.length == 2
            ) {
                int firstConstructorLength = constructors[0].getParameterTypes().length;
                int secondConstructorLength = constructors[1].getParameterTypes().length;
                if (
                        firstConstructorLength == 4
                        &&   secondConstructorLength == 2
                ) {
                    // With constructors of 4 and 2 parameters, the 4-parameter one is used and the
                    // 2-parameter one is ignored.
                    return (ContentSearch) constructors[0].newInstance(sq, null, start, limit);
                }
                else if (
                        firstConstructorLength == 2
                        && secondConstructorLength == 4
                ) {
                    return (ContentSearch) constructors[1].newInstance(sq, null, start, limit);
                }
                else if (
                        firstConstructorLength == 5
                        && secondConstructorLength == 4
                ) {
                    // With constructors of 5 and 4 parameters, the 5-parameter one is used, with
                    // two nulls between the query and start.
                    return (ContentSearch) constructors[0].newInstance(sq, null, null, start, limit);
                }
                else if (
                        firstConstructorLength == 4
                        && secondConstructorLength == 5
                ) {
                    return (ContentSearch) constructors[1].newInstance(sq, null, null,start, limit);
                }
            }
        }
        catch (Exception e) {
            // A reflection failure, such as an argument type mismatch, is logged and falls
            // through, so every path that does not return ends in the exception below.
            logger.error("Cannot get a suitable ContentSearch constructor.", e);
        }
        throw new ZUnsupportedEnvironmentException("Knowledge:Bridge is apparently installed on unsupported Confluence server. Could not instantiate ContentSearch.");
    }

    public int countPublishedPages() throws Exception {
        // Start 0 and limit 1 load at most one result; the count comes from
        // getUnfilteredResultsCount rather than the size of the returned results.
        return searchPagesByKnowledgeArticleId(QUERY, 0, 1).getUnfilteredResultsCount();
    }
}
