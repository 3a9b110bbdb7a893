/*
 * Renames every s element in the document to strike, in place. Attributes and child content stay
 * as they were, and the same document instance is returned.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LWCSubscriptCSSFunction implements Function<Document, Document> {

    private final org.apache.log4j.Logger logger = Logger.getLogger(this.getClass());

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {

        // Only the exact tag name s matches; sub and sup elements are left as they are.
        Elements subscriptElements = Objects.requireNonNull(document).getElementsByTag("s");
        for (Element subscriptElement : subscriptElements) {
            subscriptElement.tagName("strike");
        }

        return document;
    }
}
