/*
 * Runs a fixed sequence of rewrite functions over a jsoup document during CSS injection. The
 * document is changed in place and the same instance is returned. The list order is the run order,
 * so each function sees the changes made by those before it.
 */
package com.quatatia.confluence.kb.utils;

import com.google.common.base.Function;
import com.quatatia.confluence.kb.utils.cssfunctions.CodeMacroCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.ImgCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.InformationMacroCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.MuteStylesCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.MuteUnknownMacroCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.PanelMacroCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.RelativeLinksMacroCssFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.TOCMacroCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.TableMacroCSSFunction;
import com.quatatia.confluence.kb.utils.cssfunctions.UserMentionMacroCSSFunction;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;

public class CustomCssFunction implements Function<Document, Document> {

    private static final Logger logger = Logger.getLogger(CustomCssFunction.class);
    /**
     * Built per instance, and its order matters: moving an entry changes which earlier rewrites it
     * sees.
     */
    private List<Function<Document, Document>> cssFunctions = Arrays.asList(
            new InformationMacroCSSFunction(),
            new TableMacroCSSFunction(),
            new UserMentionMacroCSSFunction(),
            new PanelMacroCSSFunction(),
            new ImgCSSFunction(),
            new CodeMacroCSSFunction(),
            new MuteStylesCSSFunction(),
            new TOCMacroCSSFunction(),
            new MuteUnknownMacroCSSFunction(),
            new RelativeLinksMacroCssFunction()
    );

    @Override
    public Document apply(Document document) {
        long startTime = System.currentTimeMillis();

        for (Function<Document, Document> cssFunction : cssFunctions) {
            // The return values are ignored, so each function must change the document in place
            // for its work to take effect.
            cssFunction.apply(document);
        }

        // The timing message is built only when debug is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Time spent for applying custom css: " + (System.currentTimeMillis() - startTime) + "ms");
        }

        return document;
    }
}
