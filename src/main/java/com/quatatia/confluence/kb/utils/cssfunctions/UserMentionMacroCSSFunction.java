/*
 * Turns Confluence user mention links into SLDS pill-style links in place, adding three classes
 * and prefixing the link text with "@".
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UserMentionMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements userMetionLinkElements = document.getElementsByClass("confluence-userlink");
        for(Element userMentionLinkElement : userMetionLinkElements) {
            // Only links that carry both confluence-userlink and user-mention are changed.
            if(!userMentionLinkElement.hasClass("user-mention") ){
                continue;
            }
            userMentionLinkElement.addClass("slds-pill__action");
            userMentionLinkElement.addClass("slds-p-horizontal_xxx-small");
            userMentionLinkElement.addClass("slds-color__background_gray-4");
            // Setting the text replaces the link's children with a single text node, so any inner
            // markup is flattened; running the function twice gives "@@name".
            userMentionLinkElement.text("@" + userMentionLinkElement.text());
        }
        return document;
    }
}
