/*
 * Strips every style element from the document, so embedded stylesheet blocks do not reach the
 * output. Inline style attributes are kept, and the same document instance is returned.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class LWCMuteStylesCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // getElementsByTag collects matches into a list first, so removing nodes in the next line
        // does not disturb the iteration.
        Elements styleElements = Objects.requireNonNull(document).getElementsByTag("style");
        styleElements.forEach(Node::remove);
        return document;
    }
}
