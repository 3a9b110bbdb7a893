/*
 * Deletes every element that has the class wysiwyg-unknown-macro, together with all its child
 * content, and returns the same document.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class LWCMuteUnknownMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // Matching is by class, so any tag carrying that class is removed, and so are any
        // descendants that also match.
        Elements styleElements = Objects.requireNonNull(document).getElementsByClass("wysiwyg-unknown-macro");
        styleElements.forEach(Node::remove);
        return document;
    }
}
