/*
 * Adds a stored "true" flag field to a content object's Lucene document when the property storage
 * holds an article record for that content. addFields looks up the article bean by the content's
 * id string and reads the field name from the same accessor; it does both inside a permission
 * exemption. Both collaborators arrive through setters, so setzPropertyStorageAccessor and
 * setPermissionManager must run before addFields is called.
 */
package com.quatatia.confluence.kb.storage;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.security.PermissionManager;
import com.opensymphony.util.TextUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;

public class PublishedInExtractor implements Extractor2 {

    private final Logger logger = Logger.getLogger(this.getClass());

    private ZPropertyStorageAccessor zPropertyStorageAccessor;
    private PermissionManager permissionManager;

    public void addFields(Document document, StringBuffer defaultSearchableText, Searchable searchable) {
        // Only ContentEntityObject instances are handled; any other Searchable leaves the document
        // unchanged.
        if (searchable instanceof ContentEntityObject) {
            final ContentEntityObject contentEntityObject = (ContentEntityObject) searchable;
            // The storage lookups run under withExemption, so the current user's permissions do
            // not limit what is read.
            permissionManager.withExemption(new Runnable() {
                @Override
                public void run() {
                    String contentPublishedIn = null;
                    try {
                        Object bean = zPropertyStorageAccessor.getArticle(contentEntityObject.getIdAsString());
                        // The field name comes from the accessor rather than a constant, so the
                        // indexed key depends on the storage implementation.
                        contentPublishedIn = zPropertyStorageAccessor.confluenceContentPublishedIn();
                        // The flag is written only when an article bean exists and the returned
                        // name is set; a missing bean or an empty or null name adds nothing.
                        if (bean != null && TextUtils.stringSet(contentPublishedIn)) {
                            logger.debug("Indexing property key=" + contentPublishedIn +
                                    " with value=" + true + " from ContentEntity=" + contentEntityObject.getId());
                            document.add(
                                    new StringField(contentPublishedIn, Boolean.TRUE.toString(), Field.Store.YES)
                            );
                        }
                    } catch (Exception e) {
                        // Any failure in the lookup is caught here, so indexing continues and the
                        // document simply lacks the flag.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public StringBuilder extractText(final Object o) {
        return null;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(final Object o) {
        return null;
    }

    public void setzPropertyStorageAccessor(ZPropertyStorageAccessor zPropertyStorageAccessor) {
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
    }

    public void setPermissionManager(final PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }
}
