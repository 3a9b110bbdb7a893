/*
 * Restyles table-of-contents macros in place. Each list inside gets a dotted SLDS class and loses
 * its inline margin-left declaration, and indented levels are marked as nested.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TOCMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // Unlike the sibling functions, a null document always throws here, whether or not
        // assertions are enabled.
        Elements elements = Objects.requireNonNull(document).getElementsByClass("toc-macro");
        for (Element element : elements) {
            Elements unsortedLists = element.getElementsByTag("ul");
            for (Element unsortedList : unsortedLists) {
                //Styles for the table of contents. Removes the left margin that is applied to a UL, adds the dotted styles
                unsortedList.addClass("slds-list_dotted");
                String unsortedListStyle = unsortedList.attr("style");
                int marginLeftLocation = unsortedListStyle.indexOf("margin-left");
                if (marginLeftLocation >= 0) {
                    // Without a following semicolon, the rule runs to the end of the style. For
                    // example, "margin-left: 20px;color:red" loses "margin-left: 20px" and leaves
                    // ";color:red", because the semicolon is not included in the rule.
                    String marginLeftRule = unsortedListStyle.substring(marginLeftLocation);
                    int marginLeftEndLocation = unsortedListStyle.indexOf(";", marginLeftLocation);
                    if (marginLeftEndLocation > 0) {
                        marginLeftRule = unsortedListStyle.substring(marginLeftLocation, marginLeftEndLocation);
                    }
                    unsortedListStyle = unsortedListStyle.replace(marginLeftRule, "");
                    // A style that is emptied entirely is removed rather than left as an empty
                    // attribute.
                    if (unsortedListStyle.length() > 0) {
                        unsortedList.attr("style", unsortedListStyle);
                    } else {
                        unsortedList.removeAttr("style");
                    }
                }
            }
            //Styles for the table of contents. Indented levels are marked slds-is-nested
            Elements nestedElements = element.getElementsByClass("toc-indentation");
            for (Element nestedElement : nestedElements) {
                nestedElement.addClass("slds-is-nested");
            }
        }
        return document;
    }
}
