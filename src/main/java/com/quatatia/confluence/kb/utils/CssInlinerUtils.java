/*
 * Inlines CSS into HTML with Botocss. The default stylesheet is read once from the classpath and
 * cached in a static field. It is then parsed and injected, and CustomCssFunction post-processes
 * the resulting document.
 */
package com.quatatia.confluence.kb.utils;

import com.atlassian.botocss.Botocss;
import com.atlassian.botocss.BotocssStyles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class CssInlinerUtils {
    private static final Logger logger = Logger.getLogger(CssInlinerUtils.class);
    /**
     * Cache for the stylesheet; empty means not loaded yet, so a missing or empty file is looked
     * up again on every call.
     */
    private static String content = "";

    private static String loadFileContent(String path, String charsetName) {
        if (!content.isEmpty()) {
            return content;
        }

        InputStream inputStream = null;
        try {
            ClassLoader classLoader = CssInlinerUtils.class.getClassLoader();
            inputStream = classLoader.getResourceAsStream(path);
            if (inputStream != null) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                // readLine drops line breaks, so lines are joined with no separator between them.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                content = responseStrBuilder.toString();
                streamReader.close();
                logger.debug("Reading css file for first time.");
            } else {
                logger.debug("Can't read file " + path);
            }
        } catch (IOException e) {
            logger.debug("Can't read file " + path, e);
        }

        return content;
    }

    public static String cssInliner(String html) {
        String style = loadFileContent("templates/confluence.css", StandardCharsets.UTF_8.name());
        return cssInliner(html, style);
    }

    /**
     * Parses the given style on every call; nothing is cached on this path.
     */
    public static String cssInliner(String html, String style) {
        BotocssStyles styles = Botocss.parse(style);
        return Botocss.inject(html, styles, new CustomCssFunction());
    }
}
