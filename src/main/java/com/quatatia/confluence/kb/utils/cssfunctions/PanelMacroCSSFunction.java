/*
 * Applies SLDS styling to Confluence panels in place: headers get a shaded box, and content areas
 * get borders on the bottom, right and left.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PanelMacroCSSFunction implements Function<Document, Document> {

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements headers = document.getElementsByClass("panelHeader");
        for (Element element : headers) {
            // One call adds both slds-box and slds-theme_shade.
            element.addClass("slds-box slds-theme_shade");
        }

        Elements body = document.getElementsByClass("panelContent");
        for (Element element : body) {
            element.addClass("slds-border_bottom");
            element.addClass("slds-border_right");
            element.addClass("slds-border_left");
        }
        return document;
    }
}
