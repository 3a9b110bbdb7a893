/*
 * Styles Confluence information macros in place as SLDS message boxes. Every macro gets slds-box
 * and uiMessage, and then one of four variants picks an extra class and an icon.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InformationMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements elements = document.getElementsByClass("confluence-information-macro");
        
        for(Element element : elements) {
            String imgSrc = null;
            element.addClass("slds-box");
            element.addClass("uiMessage");
            // The mapping is not name-for-name: warning becomes error, note becomes warning and
            // tip becomes confirm. A macro with none of these classes gets no icon.
            if (element.hasClass("confluence-information-macro-information")) {
                element.addClass("info");
                imgSrc = "/img/msg_icons/info16.png";
            } else if (element.hasClass("confluence-information-macro-warning")) {
                element.addClass("error");
                imgSrc = "/img/msg_icons/error16.png";
            } else if (element.hasClass("confluence-information-macro-note")) {
                element.addClass("warning");
                imgSrc = "/img/msg_icons/warning16.png";
            } else if (element.hasClass("confluence-information-macro-tip")) {
                element.addClass("confirm");
                imgSrc = "/img/msg_icons/confirm16.png";
            }
            // The icon is inserted before the first child node so that it leads the content; an
            // empty macro gets no icon.
            if (imgSrc != null && element.childNodeSize() > 0)
                element.childNode(0).before("<sub><img src=\"" + imgSrc + "\" /></sub>");
        }
        return document;
    }

}
