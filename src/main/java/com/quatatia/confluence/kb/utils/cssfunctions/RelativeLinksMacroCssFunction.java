/*
 * Rewrites anchors in a jsoup document. A link whose href starts with a slash and has no
 * preview=/digits/digits/ segment becomes a span with an empty href. A link that has that segment
 * gets the text of its nested spans appended to itself, and those spans are removed. An exception
 * on one link is logged, and the loop moves on to the next link.
 */
package com.quatatia.confluence.kb.utils.cssfunctions;

import com.google.common.base.Function;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RelativeLinksMacroCssFunction implements Function<Document, Document> {

    private final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Matches a segment such as preview=/123/456/; it is tested only against the URL-decoded href,
     * so percent-encoded slashes still match.
     */
    private final Pattern previewPattern = Pattern.compile("preview=/(\\d+)/(\\d+)/");

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        // A null document throws NullPointerException here rather than being returned.
        Elements linkElements = Objects.requireNonNull(document).getElementsByTag("a");
        for(Element linkElement : linkElements) {
            String href = linkElement.attr("href");
            try {
                if (href != null && href.length() > 0) {
                    String hrefD = URLDecoder.decode(href, StandardCharsets.UTF_8.toString());
                    Matcher matcher = previewPattern.matcher(hrefD);
                    boolean findMatch = matcher.find();
                    // The slash test reads the raw trimmed href, while the preview test reads the
                    // decoded one.
                    if (href.trim().charAt(0) == '/' && !findMatch) {
                        linkElement.tagName("span");
                        linkElement.attr("href", "");
                    }
                    if(findMatch) {
                        Elements child = linkElement.getElementsByTag("span");
                        // The spans' combined text is added as a text node at the end of the link,
                        // so the text stays after the spans are removed below.
                        linkElement.appendText(child.text());
                        for(Element c : child) {
                            c.remove();
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error processing relative links with message: " + e.getMessage(), e);
            }
        }

        return document;
    }
}
