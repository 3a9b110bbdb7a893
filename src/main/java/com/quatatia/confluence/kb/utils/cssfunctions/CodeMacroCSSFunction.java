/*
 * Adds four SLDS classes to each pre element marked syntaxhighlighter-pre inside a panelContent
 * element, changing the jsoup document in place and returning it.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CodeMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // The assert runs only when assertions are enabled; otherwise a null document fails at the
        // next line.
        assert document != null;
        Elements panelElements = document.getElementsByClass("panelContent");
        panelElements.forEach(panelElement -> {
            Elements preElements = panelElement.getElementsByTag("pre");

            preElements.forEach(preElement -> {
               if (preElement.hasClass("syntaxhighlighter-pre")) {
                   preElement.addClass("slds-lookup__result-meta");
                   preElement.addClass("slds-p-top_medium");
                   preElement.addClass("slds-p-left_x-small");
                   preElement.addClass("slds-text-color_default");
               }
            });
        });
        return document;
    }
}
