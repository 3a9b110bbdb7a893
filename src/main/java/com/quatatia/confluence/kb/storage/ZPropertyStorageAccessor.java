/*
 * Defines the contract for storing, reading and deleting per-content and per-space property beans,
 * keyed by content id, history id or space key. Each of the eight bean kinds has a matching set,
 * get and delete method. Beans are passed and returned as Object, so callers cast to the concrete
 * type, as the date extractors do with getPublications. Every method except
 * confluenceContentPublishedIn and the find methods declares Exception.
 */
package com.quatatia.confluence.kb.storage;

import java.util.List;

public interface ZPropertyStorageAccessor {

    void setArticle(String confluenceContentId, Object articleBean) throws Exception;

    void setPublications(String confluenceContentId, Object salesforcePublicationsPropertyBean) throws Exception;

    void setAttachments(String confluenceContentId, Object articleAttachmentPropertyBean) throws Exception;

    void setHistory(String historyId, Object historyContentBean) throws Exception;

    void setDescendantsMetadata(String confluenceContentId, Object articleDescendantsMetadataPropertyBean) throws Exception;

    void setSpacePublicationInfo(String confluenceSpaceKey, Object publicationInfoPropertyBean) throws Exception;

    void setSpaceSettings(String confluenceSpaceKey, Object zSpaceSettingsPropertyBean) throws Exception;

    void setSpaceLabelMapping(String confluenceSpaceKey, Object labelSpaceMappingPropertyBean) throws Exception;

    /**
     * PublishedInExtractor only tests this result for null to decide whether to add its flag
     * field.
     */
    Object getArticle(String confluenceContentId) throws Exception;

    /**
     * SfPublishedDateExtractor and SfUpdatedDateExtractor cast this result to
     * SalesforcePublicationsPropertyBean and read its dates.
     */
    Object getPublications(String confluenceContentId) throws Exception;

    Object getAttachments(String confluenceContentId) throws Exception;

    Object getHistory(String historyId) throws Exception;

    Object getSpaceLabelMapping(String confluenceSpaceKey) throws Exception;

    Object getSpacePublicationInfo(String confluenceSpaceKey) throws Exception;

    Object getSpaceSettings(String confluenceSpaceKey) throws Exception;

    Object getDescendantsMetadata(String confluenceContentId) throws Exception;

    /**
     * Supplies the index field name PublishedInExtractor writes its flag under; an empty or null
     * value makes that extractor add nothing.
     */
    String confluenceContentPublishedIn();

    void deleteArticle(String confluenceContentId) throws Exception;

    void deletePublications(String confluenceContentId) throws Exception;

    void deleteAttachments(String confluenceContentId) throws Exception;

    void deleteHistory(String historyId) throws Exception;

    void deleteDescendantsMetadata(String confluenceContentId) throws Exception;

    void deleteSpacePublicationInfo(String confluenceSpaceKey) throws Exception;

    void deleteSpaceSettings(String confluenceSpaceKey) throws Exception;

    void deleteSpaceLabelMapping(String confluenceSpaceKey) throws Exception;

    /**
     * The raw List return leaves the element type to the implementation, so callers must cast
     * elements.
     */
    List findArticlesBySpace(String confluenceSpaceId);

    List findArticlesBySelectedContents(List<String> contents);

    List findDescendantsMetaBySelectedContents(List<String> contents);

}
