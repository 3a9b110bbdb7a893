/*
 * Wraps the given HTML in a div with class wiki-content and passes the wrapped markup through
 * LWCStyleHandler, returning that handler's result.
 */
package com.quatatia.confluence.kb.utils;

import com.quatatia.confluence.kb.utils.cssfunctions.lwc.LWCStyleHandler;

public class ArticleStyleHandlerUtil {

    public static String handle(String html) throws Exception{
        String articleClassContent = "wiki-content";
        html = "<div class=\"" + articleClassContent + "\" " + ">\n" +
               html +  "\n" +
                "</div>";
        LWCStyleHandler cssHandler = new LWCStyleHandler();
        html = cssHandler.handle(html);
        return html;
    }

}
