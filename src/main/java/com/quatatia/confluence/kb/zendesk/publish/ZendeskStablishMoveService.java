/*
 * Declares the service that assigns pages' articles to sections, moves them, stores descendant
 * section and category metadata, and removes section assignments; every method may throw any
 * Exception.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.zendesk.tree.ZDescendantsPageRequest;

import java.util.List;

public interface ZendeskStablishMoveService {
    ZPagePublishBean stablishOrMoveArticle(ZPagePublishBean zPagePublishRequest) throws Exception;

    List<String> stablishSections(String sectionId, List<String> pageIds) throws Exception;

    void assignDescendantsMetadata(List<ZDescendantsPageRequest> metaData) throws Exception;

    void removeSections(List<String> pageIds) throws Exception;
}
