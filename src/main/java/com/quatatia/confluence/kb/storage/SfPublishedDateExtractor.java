/*
 * Indexes a page's published date as a stored long field in epoch milliseconds, read from the
 * publications bean in property storage. extractFields reads the bean under a permission exemption
 * and carries the date out of the lambda through an AtomicReference. It then returns an immutable
 * list holding at most one LongFieldDescriptor. The field name is SfPublishedDateFieldHandler's
 * constant, which is what lets CQL range queries built by that handler match these values.
 */
package com.quatatia.confluence.kb.storage;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.LongFieldDescriptor;
import com.atlassian.confluence.security.PermissionManager;
import com.google.common.collect.ImmutableList;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class SfPublishedDateExtractor implements Extractor2 {
    private Logger logger = Logger.getLogger(this.getClass());

    private ZPropertyStorageAccessor zPropertyStorageAccessor;
    private PermissionManager permissionManager;

    @Inject
    public SfPublishedDateExtractor(ZPropertyStorageAccessor zPropertyStorageAccessor,
                                    PermissionManager permissionManager) {
        this.zPropertyStorageAccessor = zPropertyStorageAccessor;
        this.permissionManager = permissionManager;
    }

    @Override
    public StringBuilder extractText(final Object searchable) {
        // An empty builder means this extractor adds no text to the searchable body.
        return new StringBuilder();
    }

    @Override
    public Collection<FieldDescriptor> extractFields(final Object searchable) {
        ImmutableList.Builder<FieldDescriptor> resultBuilder = ImmutableList.builder();
        // Non-Page inputs fall through and get an empty list.
        if (searchable instanceof Page) {
            Page page = (Page) searchable;
            // A lambda can capture only effectively final locals, so the AtomicReference is the
            // slot the lambda fills.
            AtomicReference<Long> value = new AtomicReference<>();
            permissionManager.withExemption(() -> {
                try {
                    // The cast expects getPublications to return a
                    // SalesforcePublicationsPropertyBean; a ClassCastException is caught by the
                    // handler below.
                    SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) zPropertyStorageAccessor.getPublications(Long.toString(page.getId()));
                    if (salesforcePublicationsPropertyBean != null && salesforcePublicationsPropertyBean.getPublishedDate() != null) {
                        // getTime gives milliseconds since the epoch, the same unit as the bounds
                        // SfPublishedDateFieldHandler builds.
                        value.set(salesforcePublicationsPropertyBean.getPublishedDate().getTime());
                    }
                } catch (Exception e) {
                    // After a failure the value stays null, so the page is indexed without this
                    // field.
                    logger.error("Cannot extract published date field.", e);
                }
            });

            // The value is null when there is no bean, no published date, or an exception; in each
            // case nothing is added.
            if (value.get() != null) {
                resultBuilder.add(new LongFieldDescriptor(SfPublishedDateFieldHandler.CQL_SF_PUBLISHED_FIELD_NAME, value.get(), FieldDescriptor.Store.YES));
            }
        }
        return resultBuilder.build();
    }
}
