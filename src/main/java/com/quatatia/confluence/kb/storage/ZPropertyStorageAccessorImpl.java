/*
 * Stores and reads the plugin's per-page and per-space data as Confluence content and space
 * properties, each held as a JSON string under a fixed key. Public setters, getters and deleters
 * each choose a key and, for reads, a bean class taken from the current target. They then call a
 * few private helpers, which look up the page or space, find the property, and create, update,
 * read or delete it. Writes run under one of two locks, one for pages and one for spaces, so that
 * one write's read-version-then-write sequence does not interleave with another write through the
 * same instance. Failures in the single-property helpers are wrapped in storage exceptions that
 * name the operation, the key and the property involved, while the finders log bad entries and
 * skip them.
 */
package com.quatatia.confluence.kb.storage;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.quatatia.confluence.kb.exceptions.Operation;
import com.quatatia.confluence.kb.exceptions.StorageContentPropertyException;
import com.quatatia.confluence.kb.exceptions.StorageSpacePropertyException;
import com.quatatia.confluence.kb.storage.beans.ArticlePropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

@ConfluenceComponent
public class ZPropertyStorageAccessorImpl implements ZPropertyStorageAccessor
{
    /**
     * Logger named after the runtime class; nearly every method checks isDebugEnabled first, so
     * the argument concatenation, which calls their toString, only runs when debug logging is on.
     */
    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Finds, creates, updates and deletes the JSON properties attached to pages; shared by every
     * content-property helper and by the batch article finder.
     */
    @ComponentImport
    private final ContentPropertyService contentPropertyService;
    /**
     * Counterpart for properties attached to spaces, used by every space-property helper.
     */
    @ComponentImport
    private final SpacePropertyService spacePropertyService;

    /**
     * Resolves a content id to a page before its properties are touched; a null result is how the
     * helpers detect that the page is gone.
     */
    private final ContentService contentService;
    /**
     * Looked up through ComponentLocator in the constructor rather than passed in; used only to
     * list the page ids of a space.
     */
    private final PageManager pageManager;
    /**
     * Resolves a space key to a space before any space property is read, written or deleted.
     */
    private final SpaceService spaceService;
    /**
     * Also fetched through ComponentLocator; turns a space key into the space object that the page
     * listing in findArticlesBySpace needs.
     */
    private final SpaceManager spaceManager;
    /**
     * Names the bean classes the stored properties are read into.
     */
    private Target target = Target.SALESFORCE;

    /**
     * Public prefix shared by most property keys below, so a stored key reads like
     * salesforce_article_property.
     */
    public static final String SALESFORCE_PROPERTY_PREFIX = "salesforce";

    /**
     * Page property holding the article bean; it is also the only key the batch finder searches
     * for.
     */
    private static final String ARTICLE_PROPERTY = SALESFORCE_PROPERTY_PREFIX + "_article_property";
    /**
     * Page property holding the publications bean.
     */
    private static final String PUBLICATIONS_PROPERTY_NAME = SALESFORCE_PROPERTY_PREFIX + "_publications_property";
    /**
     * Page property holding the attachments bean.
     */
    private static final String ATTACHMENTS_PROPERTY_NAME = SALESFORCE_PROPERTY_PREFIX + "_attachments_property";
    /**
     * Page property holding the history bean.
     */
    private static final String HISTORY_PROPERTY_NAME = SALESFORCE_PROPERTY_PREFIX + "_history_property";
    /**
     * Page property holding descendants metadata, used only by the descendants methods at the end
     * of the class.
     */
    private static final String DESCENDANTS_PROPERTY_NAME = SALESFORCE_PROPERTY_PREFIX + "_descendants_property_postfix";
    /**
     * Space property holding the space publication info bean.
     */
    private static final String SPACE_PUBLICATION_INFO = SALESFORCE_PROPERTY_PREFIX + "_space_publication_info";
    /**
     * Unlike the other space keys this one carries no prefix, so it is stored under exactly
     * kb-space-settings.
     */
    private static final String SPACE_SETTINGS_KEY = "kb-space-settings";
    /**
     * Space property holding the label mapping, which is read without a target bean class.
     */
    private static final String SPACE_LABEL_MAPPING_NAME = SALESFORCE_PROPERTY_PREFIX + "_space_label_mapping";
    /**
     * Here the prefix goes at the end, giving confluence_content_published_in_salesforce; only
     * confluenceContentPublishedIn uses it.
     */
    private static final String CONFLUENCE_CONTENT_PUBLISHED_IN = "confluence_content_published_in_" + SALESFORCE_PROPERTY_PREFIX;

    /**
     * Page size for findArticlesByContentIds; with 250 ids the finder asks for three pages,
     * starting at offsets 0, 100 and 200.
     */
    private static final Integer FIND_BATCH_SIZE = 100;


    // Thread synchronization.
    private final Lock pageWriteLocker = new ReentrantLock();
    /**
     * pageWriteLocker guards content-property writes and this lock guards space-property writes,
     * so a page write and a space write can run at once. Reads and deletes take neither lock. Both
     * locks are instance fields, so they only order callers of this one object.
     */
    private final Lock spaceWriteLocker = new ReentrantLock();

    /**
     * The four services come in as arguments, while PageManager and SpaceManager are looked up
     * once through ComponentLocator here and kept for the life of the object. The target keeps its
     * SALESFORCE default.
     */
    @Inject
    public ZPropertyStorageAccessorImpl(ContentPropertyService contentPropertyService, ContentService contentService, SpacePropertyService spacePropertyService, SpaceService spaceService)
    {
        this.contentPropertyService = contentPropertyService;
        this.contentService = contentService;

        this.pageManager = ComponentLocator.getComponent(PageManager.class);

        this.spacePropertyService = spacePropertyService;
        this.spaceService = spaceService;

        this.spaceManager = ComponentLocator.getComponent(SpaceManager.class);
    }

    /**
     * Builds the same object with another target, which changes the bean classes that every getter
     * and the article finder parse into; the property keys stay the same.
     */
    public ZPropertyStorageAccessorImpl(Target target, ContentPropertyService contentPropertyService, ContentService contentService, SpacePropertyService spacePropertyService, SpaceService spaceService)
    {
        this(contentPropertyService, contentService, spacePropertyService, spaceService);
        // Set after the delegated constructor has left the default in place, so this value wins.
        this.target = target;
    }

    // START setters.
    public void setArticle(String contentId, Object articlePropertyObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setArticle"
                    + "(contentId=" + contentId
                    + ", articlePropertyObject=" + articlePropertyObject
                    + ")");
        }

        // Serialized to JSON and written under the article key: created on first use, replaced
        // with a new version afterwards. A missing page surfaces as a
        // StorageContentPropertyException.
        createOrUpdateContentProperty(contentId, ARTICLE_PROPERTY, articlePropertyObject);
    }

    public void setPublications(String contentId, Object publicationsPropertyObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setPublications"
                    + "(contentId=" + contentId
                    + ", publicationsPropertyObject=" + publicationsPropertyObject
                    + ")");
        }

        // Same locked create-or-update path as setArticle, under the publications key.
        createOrUpdateContentProperty(contentId, PUBLICATIONS_PROPERTY_NAME, publicationsPropertyObject);
    }

    public void setAttachments(String contentId, Object attachmentsPropertyObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setAttachments"
                    + "(contentId=" + contentId
                    + ", attachmentsPropertyObject=" + attachmentsPropertyObject
                    + ")");
        }

        // Same create-or-update path, under the attachments key.
        createOrUpdateContentProperty(contentId, ATTACHMENTS_PROPERTY_NAME, attachmentsPropertyObject);
    }

    public void setHistory(String contentId, Object historyPropertyObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setHistory"
                    + "(contentId=" + contentId
                    + ", historyPropertyObject=" + historyPropertyObject
                    + ")");
        }

        // Same create-or-update path, under the history key.
        createOrUpdateContentProperty(contentId, HISTORY_PROPERTY_NAME, historyPropertyObject);
    }

    public void setSpacePublicationInfo(String spaceKey, Object spacePublicationInfoObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setSpacePublicationInfo"
                    + "(spaceKey=" + spaceKey
                    + ", spacePublicationInfoObject=" + spacePublicationInfoObject
                    + ")");
        }

        // Space counterpart: the space key must resolve to an existing space, and the write runs
        // under spaceWriteLocker.
        createOrUpdateSpaceProperty(spaceKey, SPACE_PUBLICATION_INFO, spacePublicationInfoObject);
    }

    public void setSpaceSettings(String spaceKey, Object spaceSettingsObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setSpaceSettings"
                    + "(spaceKey=" + spaceKey
                    + ", spaceSettingsObject=" + spaceSettingsObject
                    + ")");
        }

        // Written under the unprefixed settings key through the same space write path.
        createOrUpdateSpaceProperty(spaceKey, SPACE_SETTINGS_KEY, spaceSettingsObject);
    }

    public void setSpaceLabelMapping(String spaceKey, Object spaceLabelMappingObject)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setSpaceLabelMapping"
                    + "(spaceKey=" + spaceKey
                    + ", spaceLabelMappingObject=" + spaceLabelMappingObject
                    + ")");
        }

        // Label mapping goes through the same space write path; reading it back uses no target
        // bean class.
        createOrUpdateSpaceProperty(spaceKey, SPACE_LABEL_MAPPING_NAME, spaceLabelMappingObject);
    }
    // END setters.


    // START getters.
    public Object getArticle(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getArticle"
                    + "(contentId=" + contentId
                    + ")");
        }

        // The bean class comes from target, so the same stored JSON is parsed into whatever class
        // the current target names; a missing page or property gives null rather than an
        // exception.
        Object object = getContentProperty(contentId, ARTICLE_PROPERTY, target.getArticlePropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getArticle(): " + object);
        }

        return object;
    }

    public Object getPublications(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getPublications"
                    + "(contentId=" + contentId
                    + ")");
        }

        // Parsed into the target's publications bean class; null when the page or property is
        // missing.
        Object object = getContentProperty(contentId, PUBLICATIONS_PROPERTY_NAME, target.getPublicationsPropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getPublications(): " + object);
        }

        return object;
    }

    public Object getAttachments(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getAttachments"
                    + "(contentId=" + contentId
                    + ")");
        }

        // Parsed into the target's attachments bean class; null when the page or property is
        // missing.
        Object object = getContentProperty(contentId, ATTACHMENTS_PROPERTY_NAME, target.getAttachmentsPropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getAttachments(): " + object);
        }

        return object;
    }

    public Object getHistory(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getHistory"
                    + "(contentId=" + contentId
                    + ")");
        }

        // Parsed into the target's history bean class; null when the page or property is missing.
        Object object = getContentProperty(contentId, HISTORY_PROPERTY_NAME, target.getHistoryPropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getHistory(): " + object);
        }

        return object;
    }

    public Object getSpacePublicationInfo(String spaceKey)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getSpacePublicationInfo"
                    + "(spaceKey=" + spaceKey
                    + ")");
        }

        // Parsed into the target's space publication info class; null when the space or property
        // is missing.
        Object object = getSpaceProperty(spaceKey, SPACE_PUBLICATION_INFO, target.getSpacePublicationInfoPropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getSpacePublicationInfo(): " + object);
        }

        return object;
    }

    public Object getSpaceLabelMapping(String spaceKey)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getSpaceLabelMapping"
                    + "(spaceKey=" + spaceKey
                    + ")");
        }

        // The cast selects the Class overload of getSpaceProperty; a bare null would match both
        // that overload and the TypeReference one and not compile. What the JSON becomes with no
        // class rests on how BeanUtils.jsonStringToBean handles a null class.
        Object object = getSpaceProperty(spaceKey, SPACE_LABEL_MAPPING_NAME, (Class)null);

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getSpaceLabelMapping(): " + object);
        }

        return object;
    }

    public Object getSpaceSettings(String spaceKey)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getSpaceSettings"
                    + "(spaceKey=" + spaceKey
                    + ")");
        }

        // Parsed into the target's space settings class; null when the space or property is
        // missing.
        Object object = getSpaceProperty(spaceKey, SPACE_SETTINGS_KEY, target.getSpaceSettingsPropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getSpaceSettings(): " + object);
        }

        return object;
    }
    // END getters.


    // START deleters.
    public void deleteArticle(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteArticle"
                    + "(contentId=" + contentId
                    + ")");
        }

        // Removes the article property only when both the page and the property exist; a missing
        // page only logs a warning, and a missing property does nothing.
        deleteContentProperty(contentId, ARTICLE_PROPERTY);
    }

    public void deletePublications(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deletePublications"
                    + "(contentId=" + contentId
                    + ")");
        }

        deleteContentProperty(contentId, PUBLICATIONS_PROPERTY_NAME);
    }

    public void deleteAttachments(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteAttachments"
                    + "(contentId=" + contentId
                    + ")");
        }

        deleteContentProperty(contentId, ATTACHMENTS_PROPERTY_NAME);
    }

    public void deleteHistory(String contentId)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteHistory"
                    + "(contentId=" + contentId
                    + ")");
        }

        deleteContentProperty(contentId, HISTORY_PROPERTY_NAME);
    }

    public void deleteSpacePublicationInfo(String spaceKey)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteSpacePublicationInfo"
                    + "(spaceKey=" + spaceKey
                    + ")");
        }

        // Space counterpart of the content deleters: a missing space logs a warning and a missing
        // property does nothing.
        deleteSpaceProperty(spaceKey, SPACE_PUBLICATION_INFO);
    }

    public void deleteSpaceSettings(String spaceKey)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteSpaceSettings"
                    + "(spaceKey=" + spaceKey
                    + ")");
        }

        deleteSpaceProperty(spaceKey, SPACE_SETTINGS_KEY);
    }

    public void deleteSpaceLabelMapping(String spaceKey) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteSpaceLabelMapping"
                    + "(spaceKey=" + spaceKey
                    + ")");
        }

        deleteSpaceProperty(spaceKey, SPACE_LABEL_MAPPING_NAME);
    }
    // END deleters.


    // START finders.
    // Get results in batches.
    public List findArticlesBySpace(String spaceKey) {
        // Lists every page id of the space through PageManager and turns each one into a ContentId
        // through its decimal string, so the shared batch finder can take them.
        Collection<Long> pageIds = pageManager.getPageIds(spaceManager.getSpace(spaceKey));

        List<ContentId> newContentIdList = new ArrayList<ContentId>();
        for (Long pageId : pageIds) {
            newContentIdList.add(ContentId.valueOf(String.valueOf(pageId)));
        }

        // Pages without an article property add nothing, so the result can be shorter than the
        // page list.
        return findArticlesByContentIds(newContentIdList);
    }

    // Get results in batches.
    public List findArticlesBySelectedContents(List<String> contentIds) {
        List<ContentId> newContentIdList = new ArrayList<ContentId>();
        for (String contentId : contentIds) {
            // Any exception from ContentId.valueOf is not caught here, so it leaves the method
            // before any lookup runs.
            newContentIdList.add(ContentId.valueOf(contentId));
        }

        return findArticlesByContentIds(newContentIdList);
    }


    /**
     * Reads the descendants metadata of each given page in input order. Pages whose read returns
     * null and pages whose read throws are both left out, so the result can be shorter than
     * contentIds, and its positions do not line up with the input.
     */
    public List findDescendantsMetaBySelectedContents(List<String> contentIds) {
        List result = new ArrayList();
        for (String contentId : contentIds) {
            try {
                Object descendantsBean = getDescendantsMetadata(contentId);
                if (descendantsBean != null) {
                    result.add(descendantsBean);
                }
            } catch (Exception e) {
                // A failure on one page is only logged, and the loop moves on to the next id.
                this.logger.warn("Could not read the descendants metadata of content " + contentId, e);
            }
        }
        return result;
    }

    // END finders.

    public String confluenceContentPublishedIn() {
        // Appends the prefix to a constant that already ends in it, giving
        // confluence_content_published_in_salesforcesalesforce.
        return CONFLUENCE_CONTENT_PUBLISHED_IN + SALESFORCE_PROPERTY_PREFIX;
    }

    // START private methods.
    private void createOrUpdateContentProperty(String contentId, String contentPropertyKey, Object contentPropertyValue)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering createOrUpdateContentProperty"
                    + "(contentId=" + contentId
                    + ", contentPropertyKey=" + contentPropertyKey
                    + ", contentPropertyValue=" + contentPropertyValue
                    + ")");
        }

        // Records which branch was reached, so the wrapped exception reports CREATE for any
        // failure before or during a create, and UPDATE only once an existing property was found.
        boolean createOperation = true;

        // Declared outside the try so the exception can carry whichever property was last found or
        // built, or null if the failure came first.
        JsonContentProperty jsonContentProperty = null;
        try {
            // Taken inside the try and released in finally, so the find, version read and write do
            // not interleave with another content write through this object.
            pageWriteLocker.lock();

            Content content = contentService.find()
                    .withId(ContentId.valueOf(contentId))
                    .fetchOneOrNull();

            if (content == null) {
                // Caught by the catch below, so callers see it as a
                // StorageContentPropertyException with operation CREATE.
                throw new Exception("Could not find content with id: " + contentId);
            }

            // The version expansion is requested so that the found property carries its version,
            // from which the update branch builds the next one.
            jsonContentProperty = contentPropertyService.find(new Expansion("version"))
                    .withContentId(content.getId())
                    .withPropertyKey(contentPropertyKey)
                    .fetchOneOrNull();

            if (jsonContentProperty == null) {

                jsonContentProperty =
                        JsonContentProperty.builder()
                                .content(content)
                                .key(contentPropertyKey)
                                .value(BeanUtils.beanToJsonString(contentPropertyValue))
                                .build();

                // First write for this page and key; no version is given here.
                contentPropertyService.create(jsonContentProperty);
            } else {

                createOperation = false;

                // An update must name the version after the stored one: with stored version 3,
                // nextBuilder builds 4, and the new JSON replaces the old value under the same
                // key.
                jsonContentProperty =
                        JsonContentProperty.builder()
                                .content(content)
                                .version(jsonContentProperty.getVersion().nextBuilder().build())
                                .key(jsonContentProperty.getKey())
                                .value(BeanUtils.beanToJsonString(contentPropertyValue))
                                .build();

                contentPropertyService.update(jsonContentProperty);
            }
        } catch (Exception e) {

            Operation operation = (createOperation ? Operation.CREATE : Operation.UPDATE);

            // Printed to standard error as well; the wrapping exception is also handed e.
            e.printStackTrace();

            throw new StorageContentPropertyException(operation, contentId, contentPropertyKey, jsonContentProperty, e);
        } finally {
            // Runs on every path, including the not-found throw, so the lock is released before
            // the exception reaches the caller.
            pageWriteLocker.unlock();
        }
    }

    private void createOrUpdateSpaceProperty(String spaceKey, String spacePropertyKey, Object spacePropertyValue)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering createOrUpdateSpaceProperty"
                    + "(spaceKey=" + spaceKey
                    + ", spacePropertyKey=" + spacePropertyKey
                    + ", spacePropertyValue=" + spacePropertyValue
                    + ")");
        }

        boolean createOperation = true;

        JsonSpaceProperty jsonSpaceProperty = null;
        try {
            // Same locking as the content path, but on the separate space lock.
            spaceWriteLocker.lock();

            Space space = spaceService.find()
                    .withKeys(spaceKey)
                    .fetchOneOrNull();

            // Caught below and reported as a StorageSpacePropertyException with operation CREATE.
            if (space == null) {
                throw new Exception("Could not find space with key: " + spaceKey);
            }

            // Version expansion again, so that the update branch can take the stored version.
            jsonSpaceProperty = spacePropertyService.find(new Expansion("version"))
                    .withSpaceKey(spaceKey)
                    .withPropertyKey(spacePropertyKey)
                    .fetchOneOrNull();

            if (jsonSpaceProperty == null) {

                jsonSpaceProperty = JsonSpaceProperty.builder()
                        .space(space)
                        .key(spacePropertyKey)
                        .value(BeanUtils.beanToJsonString(spacePropertyValue))
                        .build();

                spacePropertyService.create(jsonSpaceProperty);
            } else {

                createOperation = false;

                // Same versioning as the content path: the builder gets the version that follows
                // the stored one.
                jsonSpaceProperty = JsonSpaceProperty.builder()
                        .space(space)
                        .key(spacePropertyKey)
                        .value(BeanUtils.beanToJsonString(spacePropertyValue))
                        .version(jsonSpaceProperty.getVersion().nextBuilder().build())
                        .build();

                spacePropertyService.update(jsonSpaceProperty);
            }
        } catch (Exception e) {

            Operation operation = (createOperation ? Operation.CREATE : Operation.UPDATE);

            e.printStackTrace();

            throw new StorageSpacePropertyException(operation, spaceKey, spacePropertyKey, jsonSpaceProperty, e);
        } finally {
            spaceWriteLocker.unlock();
        }
    }

    /**
     * Returns null rather than throwing when either the page or the property is missing; only
     * lookup or JSON parsing failures become a StorageContentPropertyException with operation
     * READ. Unlike the write path it takes no lock.
     */
    private <T> Object getContentProperty(String contentId, String contentPropertyKey, Class<T> beanClass)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getContentProperty"
                    + "(contentId=" + contentId
                    + ", contentPropertyKey=" + contentPropertyKey
                    + ", beanClass=" + beanClass
                    + ")");
        }

        JsonContentProperty jsonContentProperty = null;
        try {
            Content content = contentService.find()
                    .withId(ContentId.valueOf(contentId))
                    .fetchOneOrNull();

            if (content == null) {
                return null;
            }

            jsonContentProperty = contentPropertyService.find()
                    .withContentId(ContentId.valueOf(contentId))
                    .withPropertyKey(contentPropertyKey)
                    .fetchOneOrNull();

            if (jsonContentProperty == null) {
                return null;
            }

            // The stored JSON string is parsed into beanClass, the class the target names.
            return BeanUtils.jsonStringToBean(jsonContentProperty.getValue(), beanClass);
        } catch (Exception e) {
            throw new StorageContentPropertyException(Operation.READ, contentId, contentPropertyKey, jsonContentProperty, e);
        }
    }

    /**
     * Space version of getContentProperty: null for a missing space or property, READ exception on
     * failure.
     */
    private <T> Object getSpaceProperty(String spaceKey, String spacePropertyKey, Class<T> beanClass)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getSpaceProperty"
                    + "(spaceKey=" + spaceKey
                    + ", spacePropertyKey=" + spacePropertyKey
                    + ", beanClass=" + beanClass
                    + ")");
        }

        JsonSpaceProperty jsonSpaceProperty = null;
        try {
            Space space = spaceService.find()
                    .withKeys(spaceKey)
                    .fetchOneOrNull();

            if (space == null) {
                return null;
            }

            jsonSpaceProperty = spacePropertyService.find(new Expansion("version"))
                    .withSpaceKey(spaceKey)
                    .withPropertyKey(spacePropertyKey)
                    .fetchOneOrNull();

            if (jsonSpaceProperty == null) {
                return null;
            }

            return BeanUtils.jsonStringToBean(jsonSpaceProperty.getValue(), beanClass);
        } catch (Exception e) {
            throw new StorageSpacePropertyException(Operation.READ, spaceKey, spacePropertyKey, jsonSpaceProperty, e);
        }
    }

    /**
     * Same lookup as the Class overload, but parses through a Jackson TypeReference, which can
     * describe generic types such as a typed list or map that a plain Class cannot.
     */
    private <T> Object getSpaceProperty(String spaceKey, String spacePropertyKey, TypeReference<T> typeReference)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getSpaceProperty"
                    + "(spaceKey=" + spaceKey
                    + ", spacePropertyKey=" + spacePropertyKey
                    + ", typeReference=" + typeReference
                    + ")");
        }

        JsonSpaceProperty jsonSpaceProperty = null;
        try {
            Space space = spaceService.find()
                    .withKeys(spaceKey)
                    .fetchOneOrNull();

            if (space == null) {
                return null;
            }

            jsonSpaceProperty = spacePropertyService.find()
                    .withSpaceKey(spaceKey)
                    .withPropertyKey(spacePropertyKey)
                    .fetchOneOrNull();

            if (jsonSpaceProperty == null) {
                return null;
            }

            return BeanUtils.jsonStringToBean(jsonSpaceProperty.getValue(), typeReference);
        } catch (Exception e) {
            throw new StorageSpacePropertyException(Operation.READ, spaceKey, spacePropertyKey, jsonSpaceProperty, e);
        }
    }

    /**
     * Deletes one page property if present. A vanished page is logged as a warning and counts as
     * success, and an absent property is a silent no-op. Takes no lock.
     */
    private void deleteContentProperty(String contentId, String contentPropertyKey)
        throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getContentProperty"
                    + "(contentId=" + contentId
                    + ", contentPropertyKey=" + contentPropertyKey
            );
        }

        JsonContentProperty jsonContentProperty = null;
        try {
            Content content = contentService.find()
                    .withId(ContentId.valueOf(contentId))
                    .fetchOneOrNull();

            if (content!= null) {
                jsonContentProperty = contentPropertyService.find()
                        .withContentId(ContentId.valueOf(contentId))
                        .withPropertyKey(contentPropertyKey)
                        .fetchOneOrNull();

                if (jsonContentProperty != null) {
                    // Deletes the found property object, not just a key, so it must be looked up
                    // first.
                    contentPropertyService.delete(jsonContentProperty);
                }
            } else {
                // Ignore since content does not exist anymore.
                this.logger.warn("Could not find content with id: " + contentId
                        + " when trying to delete property: " + contentPropertyKey
                        + ". Ignoring delete."
                );
            }
        } catch (Exception e) {

            e.printStackTrace();

            // Only failures from the lookups or the delete itself reach here, wrapped with
            // operation DELETE.
            throw new StorageContentPropertyException(Operation.DELETE, contentId, contentPropertyKey, jsonContentProperty, e);
        }
    }

    /**
     * Space counterpart of deleteContentProperty, with the same warning for a missing space and
     * the same silent no-op for a missing property.
     */
    private void deleteSpaceProperty(String spaceKey, String spacePropertyKey)
            throws Exception
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteSpaceProperty"
                    + "(spaceKey=" + spaceKey
                    + ", spacePropertyKey=" + spacePropertyKey
            );
        }

        JsonSpaceProperty jsonSpaceProperty = null;
        try {
            Space space = spaceService.find()
                    .withKeys(spaceKey)
                    .fetchOneOrNull();

            if (space != null) {
                // Asks for both the version and space expansions, so the property passed to delete
                // carries both.
                jsonSpaceProperty = spacePropertyService.find(new Expansion("version"), new Expansion("space"))
                            .withSpaceKey(spaceKey)
                            .withPropertyKey(spacePropertyKey)
                            .fetchOneOrNull();

                if (jsonSpaceProperty != null) {
                    spacePropertyService.delete(jsonSpaceProperty);
                }
            } else {
                // Ignore since space does not exist anymore.
                this.logger.warn("Could not find space with key: " + spaceKey
                        + " when trying to delete property: " + spacePropertyKey
                        + ". Ignoring delete."
                );
            }
        } catch (Exception e) {
            // Unlike the content delete path there is no printStackTrace here; the failure reaches
            // callers only through this exception.
            throw new StorageSpacePropertyException(Operation.DELETE, spaceKey, spacePropertyKey, jsonSpaceProperty, e);
        }
    }

    /**
     * Fetches the article property of many pages with one finder, reused for each page of results.
     * The batch count is the id count divided by FIND_BATCH_SIZE and rounded up: 250 ids give
     * ceil(2.5) = 3, and 0 ids give 0, so no request is made. Entries that cannot be parsed or
     * cast are logged and skipped, so the result holds only beans that could be built.
     */
    private List findArticlesByContentIds(List<ContentId> contentIds) {
        // The Double keeps the division fractional; integer division would turn 250/100 into 2
        // before ceil and drop the last batch.
        int numberOfBatches = (int) Math.ceil(new Double(contentIds.size()) / FIND_BATCH_SIZE);

        List result = new ArrayList<ArticlePropertyBean>();

        // Built once; each loop pass only changes the page request.
        ContentPropertyService.ParameterContentPropertyFinder finder = contentPropertyService.find()
                .withContentIds(contentIds)
                .withPropertyKeys(Collections.singletonList(ARTICLE_PROPERTY));

        for (int i = 0; i < numberOfBatches; i++) {
            // Offsets step by the batch size: pass i asks for up to 100 results starting at i*100.
            PageRequest pageRequest = new SimplePageRequest(i * FIND_BATCH_SIZE, FIND_BATCH_SIZE);
            PageResponse<JsonContentProperty> pageResponse = finder.fetchMany(pageRequest);

            Iterator<JsonContentProperty> responseIterator = pageResponse.iterator();

            while (responseIterator.hasNext()) {
                JsonContentProperty jsonContentProperty = null;

                try {
                    jsonContentProperty = responseIterator.next();

                    ArticlePropertyBean articlePropertyBean =
                            (ArticlePropertyBean) BeanUtils.jsonStringToBean(jsonContentProperty.getValue(),
                                    target.getArticlePropertyBeanClass());

                    // The id comes from the property's content reference and is stored on the bean
                    // as a decimal string, so callers can tell which page each bean came from.
                    articlePropertyBean.setCurrentPageId(Long.toString(((ContentId) jsonContentProperty.getContentRef().getIdProperties().get(Content.IdProperties.id)).asLong()));

                    result.add(articlePropertyBean);
                } catch (Exception e) {
                    // Covers both parse failures and a bean that is not an ArticlePropertyBean;
                    // the entry is dropped and the loop continues.
                    this.logger.warn("It's not possible cast to '" + target.getArticlePropertyBeanClass()
                            + "' from jsonContentProperty=" + jsonContentProperty,
                            e
                    );
                }
            }
        }

        return result;
    }
    // END private methods.

    // START descendants.
    public void setDescendantsMetadata(String contentId, Object descendantPropertyObject) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering setDescendantsMetadata"
                    + "(contentId=" + contentId
                    + ", descendantPropertyObject=" + descendantPropertyObject
                    + ")");
        }

        createOrUpdateContentProperty(contentId, DESCENDANTS_PROPERTY_NAME, descendantPropertyObject);
    }

    /**
     * Called once per page by findDescendantsMetaBySelectedContents; returns null when the page or
     * the property is missing.
     */
    public Object getDescendantsMetadata(String contentId) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getDescendantsMetadata"
                    + "(contentId=" + contentId
                    + ")");
        }

        // Parsed into the target's descendants bean class.
        Object object = getContentProperty(contentId, DESCENDANTS_PROPERTY_NAME, target.getDescendantsPropertyBeanClass());

        if (logger.isDebugEnabled()) {
            logger.debug("Returning getDescendantsMetadata(): " + object);
        }

        return object;
    }

    public void deleteDescendantsMetadata(String contentId) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering deleteDescendantsMetadata"
                    + "(contentId=" + contentId
                    + ")");
        }

        // Same tolerant delete as the other page deleters: a missing page is only logged.
        deleteContentProperty(contentId, DESCENDANTS_PROPERTY_NAME);
    }
    // END descendants.
}
