/*
 * Runs a fixed, ordered chain of jsoup document transformers over HTML. Each step's returned
 * document becomes the input of the next. Callers can pass either a parsed Document, which is
 * changed in place by most steps, or a raw HTML string. The string is parsed, run through the
 * chain and serialized back.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LWCStyleHandler {

    private static final Logger logger = Logger.getLogger(LWCStyleHandler.class);

    private List<Function<Document, Document>> cssFunctions = Arrays.asList(
            // Order matters (It's the order we apply styles)
            new LWCInformationMacroCSSFunction(),
            new LWCTableMacroCSSFunction(),
            new LWCUserMentionMacroCSSFunction(),
            new LWCPanelMacroCSSFunction(),
            new LWCImgCSSFunction(),
            new LWCCodeMacroCSSFunction(),
            new LWCMuteStylesCSSFunction(),
            new LWCTOCMacroCSSFunction(),
            new LWCMuteUnknownMacroCSSFunction(),
            new LWCSubscriptCSSFunction(),
            new LWCTimeCSSFunction(),
            new LWCLinksMacroCSSFunction()
    );

    /**
     * A null document reaches the first steps unchecked and then fails in LWCImgCSSFunction's
     * requireNonNull.
     */
    public Document handle(Document document) {
        for (Function<Document, Document> documentFunction : cssFunctions) {
            document = documentFunction.apply(document);
        }
        return document;
    }

    /**
     * Jsoup.parse wraps fragments, so "<p>a</p>" comes back as a full document with html, head and
     * body elements.
     */
    public String handle(String html) {
        return handle(Jsoup.parse(html)).toString();
    }

}
