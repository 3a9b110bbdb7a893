/*
 * Link step of the style pipeline: apply calls the inherited RelativeLinksMacroCssFunction apply
 * and returns whatever that yields, adding no handling of its own.
 */
package com.quatatia.confluence.kb.utils.cssfunctions.lwc;

import com.quatatia.confluence.kb.utils.cssfunctions.RelativeLinksMacroCssFunction;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;

public class LWCLinksMacroCSSFunction extends RelativeLinksMacroCssFunction {

    private final org.apache.log4j.Logger logger = Logger.getLogger(this.getClass());

    @Nullable
    @Override
    public Document apply(@Nullable Document document) {
        return super.apply(document);
    }
}
