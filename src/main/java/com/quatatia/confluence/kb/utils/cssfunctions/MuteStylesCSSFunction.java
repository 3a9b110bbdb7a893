/*
 * Removes every style element, together with its contents, from the jsoup document in place and
 * returns the same document, so embedded stylesheets no longer apply.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MuteStylesCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements styleElements = document.getElementsByTag("style");
        styleElements.forEach(Node::remove);
        return document;
    }
}
