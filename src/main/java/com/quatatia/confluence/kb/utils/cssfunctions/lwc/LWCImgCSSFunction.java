/*
 * Copies each img element's integer height attribute into its inline style as a pixel height,
 * appended after any style already there. Images whose height is not a plain integer are logged at
 * info level and left untouched, and the same document is returned.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LWCImgCSSFunction implements Function<Document, Document> {

    private final Logger logger = Logger.getLogger(this.getClass());

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // A null document throws NullPointerException here despite the @Nullable parameter.
        Elements imgElements = Objects.requireNonNull(document).getElementsByTag("img");
        for (Element imgElement : imgElements) {
            String heightValue = imgElement.attr("height");
            try {
                // An empty or non-integer height such as "50%" or "12.5" throws
                // NumberFormatException and skips this image.
                int heightIntegerValue = Integer.parseInt(heightValue);
                String style = imgElement.attr("style");
                if (style != null) {
                    // For height="40" and style="color:red" the result is "color:red; height:
                    // 40px;".
                    style = style + "; height: " + heightIntegerValue + "px;";
                } else {
                    style = "height: " + heightIntegerValue + "px;";
                }
                imgElement.attr("style", style);
            } catch (NumberFormatException numberFormatException) {
                logger.info("Ignoring IMG height with value " + heightValue);
            }
        }
        return document;
    }
}
