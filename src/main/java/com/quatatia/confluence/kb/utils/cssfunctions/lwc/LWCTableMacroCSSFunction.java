/*
 * Adds the class slds-scrollable_x to the direct parent of each table that has the class
 * confluenceTable. Other tables are skipped, and the same document is returned.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LWCTableMacroCSSFunction implements Function<Document, Document> {

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {

        Elements tableElements = Objects.requireNonNull(document).getElementsByTag("table");
        for (Element tableElement : tableElements) {
            if (!tableElement.hasClass("confluenceTable")) {
                continue;
            }
            // When two such tables share one parent, jsoup's addClass leaves that parent with the
            // class only once.
            tableElement.parent().addClass("slds-scrollable_x");
        }

        return document;
    }
}
