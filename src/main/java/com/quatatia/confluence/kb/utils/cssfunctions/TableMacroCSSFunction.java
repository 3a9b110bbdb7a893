/*
 * Applies SLDS table styling in place to tables with the class confluenceTable. The table gets
 * bordered and padded classes, every row and every header or data cell gets its own classes, and
 * the table's parent is made horizontally scrollable. Other tables are left unchanged.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TableMacroCSSFunction implements Function<Document, Document> {
    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        assert document != null;
        Elements tableElements = document.getElementsByTag("table");
        for (Element tableElement : tableElements) {
            if(!tableElement.hasClass("confluenceTable")){
                continue;
            }
            tableElement.addClass("slds-table_cell-buffer");
            tableElement.addClass("slds-table_bordered");

            // getElementsByTag searches all descendants, so the rows and cells of a table nested
            // inside a matching table are styled too, even if the inner table lacks the class.
            Elements rowTableElements = tableElement.getElementsByTag("tr");
            for (Element rowElement : rowTableElements) {
                rowElement.addClass("slds-hint-parent");

                Elements itemHeaderTableElements = rowElement.getElementsByTag("th");
                for (Element itemHeaderTableElement : itemHeaderTableElements) {
                    // Header cells get a title class in addition to the side borders that data
                    // cells also get.
                    itemHeaderTableElement.addClass("slds-text-title");
                    itemHeaderTableElement.addClass("slds-border_right");
                    itemHeaderTableElement.addClass("slds-border_left");
                }
                Elements itemTableElements = rowElement.getElementsByTag("td");
                for (Element itemTableElement : itemTableElements) {
                    itemTableElement.addClass("slds-border_right");
                    itemTableElement.addClass("slds-border_left");
                }
            }
            // make the table's container horizontally scrollable
            tableElement.parent().addClass("slds-scrollable_x");
        }
        return document;
    }
}
