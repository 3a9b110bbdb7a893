/*
 * Removes every element with the class wysiwyg-unknown-macro, including its whole subtree, from
 * the jsoup document in place and returns the same document.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MuteUnknownMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements styleElements = document.getElementsByClass("wysiwyg-unknown-macro");
        styleElements.forEach(Node::remove);
        return document;
    }
}
