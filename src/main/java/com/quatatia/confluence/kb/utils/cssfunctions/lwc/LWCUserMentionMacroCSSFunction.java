/*
 * A no-op step of the style pipeline: apply returns the given document unchanged.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;

public class LWCUserMentionMacroCSSFunction implements Function<Document, Document> {

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // No need to apply any features
        return document;
    }

}
