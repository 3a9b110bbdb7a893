/*
 * Indexes a page's last-updated date as a stored long field in epoch milliseconds, read from the
 * publications bean in property storage. extractFields reads under a permission exemption, passes
 * the date out of the lambda through an AtomicReference, and returns an immutable list with at
 * most one LongFieldDescriptor. The field is named by SfUpdatedDateFieldHandler's constant, so
 * that handler's range queries search these values.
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

public class SfUpdatedDateExtractor implements Extractor2 {
    private Logger logger = Logger.getLogger(this.getClass());

    private ZPropertyStorageAccessor zPropertyStorageAccessor;
    private PermissionManager permissionManager;

    @Inject
    public SfUpdatedDateExtractor(ZPropertyStorageAccessor zPropertyStorageAccessor,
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
        // Anything that is not a Page yields an empty list.
        if (searchable instanceof Page) {
            Page page = (Page) searchable;
            // This holder lets the exempted lambda hand its result back, since captured locals
            // must be effectively final.
            AtomicReference<Long> value = new AtomicReference<>();
            permissionManager.withExemption(() -> {
                try {
                    // The same publications bean used for the published date; here only its
                    // updated date is read.
                    SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) zPropertyStorageAccessor.getPublications(Long.toString(page.getId()));
                    if (salesforcePublicationsPropertyBean != null && salesforcePublicationsPropertyBean.getUpdatedDate() != null) {
                        // getTime returns epoch milliseconds, matching the unit of
                        // SfUpdatedDateFieldHandler's range bounds.
                        value.set(salesforcePublicationsPropertyBean.getUpdatedDate().getTime());
                    }
                } catch (Exception e) {
                    // The error is logged and the value stays null, so indexing proceeds without
                    // the field.
                    logger.error("Cannot extract updated date field.", e);
                }
            });

            // The field is added only when a date was actually read.
            if (value.get() != null) {
                resultBuilder.add(new LongFieldDescriptor(SfUpdatedDateFieldHandler.CQL_SF_UPDATED_FIELD_NAME, value.get(), FieldDescriptor.Store.YES));
            }
        }
        return resultBuilder.build();
    }
}
