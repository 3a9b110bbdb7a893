/*
 * Turns every time element into a span with the extra class time-time. Its attributes, such as
 * datetime, and its text are kept. The document is changed in place and returned.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LWCTimeCSSFunction implements Function<Document, Document> {

    private final org.apache.log4j.Logger logger = Logger.getLogger(this.getClass());

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {

        Elements timeElements = Objects.requireNonNull(document).getElementsByTag("time");
        for (Element subscriptElement : timeElements) {
            // Renaming keeps any existing class, so class="x" becomes class="x time-time".
            subscriptElement.tagName("span");
            subscriptElement.addClass("time-time");
        }

        return document;
    }
}
