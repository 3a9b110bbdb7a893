/*
 * Builds one stylesheet on each GET and serves it as UTF-8 CSS. It pulls a fixed list of
 * Confluence web-resource CSS files through the plugin resource system and rewrites each with the
 * cz.vutbr.web parser so its rules apply under .wiki-content. doGet calls getCSSFiles, which uses
 * getContent for the bytes and getTransformedCSS for the rewrite. getTransformedCSS relies on
 * isRuleFiltered, isRuleWithDownloadableAsset and replaceDownloadableAsset, and the last of these
 * calls getContent again to inline images as data URIs. Every lookup goes through the shared
 * globals field, which is set once by reflection when the servlet is constructed.
 */
package com.quatatia.confluence.kb.salesforce.servlet;

import com.atlassian.plugin.webresource.impl.Globals;
import com.atlassian.plugin.webresource.impl.RequestCache;
import com.atlassian.plugin.webresource.impl.helpers.Helpers;
import com.atlassian.plugin.webresource.impl.snapshot.resource.Resource;
import com.atlassian.plugin.webresource.impl.support.Content;
import com.atlassian.spring.container.ContainerManager;

import cz.vutbr.web.css.CSSException;
import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.CombinedSelector;
import cz.vutbr.web.css.Declaration;
import cz.vutbr.web.css.RuleBlock;
import cz.vutbr.web.css.RuleSet;
import cz.vutbr.web.css.Selector;
import cz.vutbr.web.css.StyleSheet;
import cz.vutbr.web.css.Term;
import cz.vutbr.web.csskit.OutputUtil;
import cz.vutbr.web.csskit.RuleFactoryImpl;
import cz.vutbr.web.csskit.RuleSetImpl;
import cz.vutbr.web.csskit.SelectorImpl;
import cz.vutbr.web.csskit.TermURIImpl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KBStyleService extends HttpServlet {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Set by the field initializer, so the container lookup in getGlobals runs when the servlet
     * instance is constructed, and every later getContent call uses whatever value it produced.
     */
    private Globals globals = getGlobals();

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.setContentType("text/css");
        response.setCharacterEncoding("utf-8");

        // The whole stylesheet is fetched, parsed and rebuilt on every request; nothing is kept
        // between calls.
        StringBuilder transformedCSS = getCSSFiles();

        ServletOutputStream outputStream = response.getOutputStream();

        // println adds a line separator after the stylesheet text before the stream is closed.
        outputStream.println(transformedCSS.toString());
        outputStream.close();
    }

    private StringBuilder getCSSFiles() {
        // Each pair is a web-resource module key and a resource name inside it. Files are emitted
        // in this order, so at equal specificity a later file's rule wins. The same name can
        // appear under different keys (icons.css, tables.css), and one key can supply several
        // names.
        String[][] css_keyResourcesNamePairs = {
                {"confluence.macros.advanced:gallery-resources", "gallery.css"},
                {"confluence.web.resources:master-styles", "master.css"},
                {"confluence.web.resources:panel-styles", "panels.css"},
                {"confluence.web.resources:content-styles", "tables.css"},
                {"confluence.web.resources:view-content", "view-content.css"},
                {"confluence.web.resources:view-content", "time.css"},
                {"confluence.macros.advanced:popular-labels-resources", "popular-labels.css"},
                {"com.atlassian.auiplugin:icons", "aui-icons.css"},
                {"com.atlassian.confluence.plugins.confluence-icons:confluence-icon-resources", "icons.css"},
                {"confluence.web.resources:master-styles", "icons.css"},
                {"com.atlassian.auiplugin:aui-page-layout", "aui-page-layout.css"},
                {"com.atlassian.auiplugin:aui-avatars", "aui-avatars.css"},
                {"confluence.web.resources:userlink", "userlink.css"},
                {"com.atlassian.confluence.plugins.confluence-page-layout:pagelayout-content-styles", "page-layout-content.css"},
                {"com.atlassian.confluence.ext.newcode-macro-plugin:syntaxhighlighter-init", "shCore.css"},
                {"com.atlassian.confluence.plugins.confluence-mentions-plugin:smart-mentions-viewcontent-resources", "fabric-mentions-view.css"},
                {"com.atlassian.confluence.plugins.confluence-inline-tasks:inline-tasks-styles", "checkboxes.css"},
                {"com.atlassian.confluence.plugins.confluence-inline-tasks:inline-tasks-styles", "inline-tasks.css"},
                {"confluence.macros.advanced:get-more", "recently-updated-common.css"},
                {"confluence.macros.advanced:recently-updated-social-resources", "recently-updated-social.css"},
                {"com.atlassian.auiplugin:aui-lozenge", "aui-lozenge.css"},
                {"com.atlassian.confluence.plugins.status-macro:view_content_status", "status-view.css"},
                {"confluence.extra.information:information-plugin-adg-styles", "information-macros-adg.css"},
                {"confluence.web.resources:content-styles", "wiki-content.css"},
                {"com.atlassian.auiplugin:aui-page-typography", "aui-page-typography.css"},
                {"com.atlassian.auiplugin:aui-experimental-iconfont", "adg-iconfont.css"},
                {"com.atlassian.confluence.plugins.confluence-icons:confluence-icon-resources", "file-icons.css"},
                {"confluence.web.resources:pagination-styles", "pagination.css"},
                {"com.atlassian.auiplugin:table", "tables.css"}
        };

        StringBuilder transformedCSS = new StringBuilder();

        for (String[] keyResourceNamePair : css_keyResourcesNamePairs) {

            // true runs the resource through the web-resource transformers first; null here means
            // the resource was not found.
            byte[] content = getContent(keyResourceNamePair[0], keyResourceNamePair[1], true);

            logger.info("Getting CSS " + keyResourceNamePair[0] + "/" + keyResourceNamePair[1]);

            if (content == null) {
                logger.warn("CSS not found " + keyResourceNamePair[0] + "/" + keyResourceNamePair[1]);
            } else {
                String contentString = new String(content, StandardCharsets.UTF_8);

                String cssFileComment = "/* " + keyResourceNamePair[0] + "/" + keyResourceNamePair[1] + " */\n";
                transformedCSS.append(cssFileComment);

                // If parsing fails, getTransformedCSS returns an empty string, so only the header
                // comment and the blank line remain for that file.
                transformedCSS.append(getTransformedCSS(contentString));

                transformedCSS.append("\n\n");
            }
        }

        // The custom rules follow every library file, so they win on source order. They are
        // already written under .wiki-content and skip getTransformedCSS.
        addCustomRules(transformedCSS);

        // Each triple is a module key, a font file path inside it and the font-family name to
        // declare for that font.
        String[][] fonts_keyResourcesNamesFontFamily = {
                {"com.atlassian.auiplugin:internal-iconfont-v2", "fonts/adgs-icons.woff", "ADGS Icons"}
        };

        for (String[] keyResourceNameFontFamily : fonts_keyResourcesNamesFontFamily) {
            // false takes the raw bytes, because the font is binary and must not go through the
            // CSS transformers.
            byte[] content = getContent(keyResourceNameFontFamily[0], keyResourceNameFontFamily[1], false);

            if (content == null) {
                logger.warn("Font not found " + keyResourceNameFontFamily[0] + "/" + keyResourceNameFontFamily[1]);
            } else {
                String fontFileComment = "/* " + keyResourceNameFontFamily[0] + "/" + keyResourceNameFontFamily[1] + " */\n";
                transformedCSS.append(fontFileComment);
                // The generated @font-face block is also passed through getTransformedCSS, so it
                // is reprinted by the parser and gets the same text cleanups as the CSS files.
                transformedCSS.append(getTransformedCSS(getFont(content, keyResourceNameFontFamily[2])));
            }
        }

        return transformedCSS;
    }

    private void addCustomRules(StringBuilder transformedCSS) {
        transformedCSS.append("/* Custom CSS */\n");
        transformedCSS.append(".wiki-content pre.syntaxhighlighter-pre { overflow-x: auto; }\n");
        transformedCSS.append(".wiki-content ul, .wiki-content ol, .wiki-content dl { padding-inline-start: 40px; }\n");
        transformedCSS.append(".wiki-content .gallery img { max-width: unset; }\n");
    }


    /**
     * Returns a fixed description string; it plays no part in building the CSS.
     */
    public String getServletInfo() {
        return "Servlet to be consumed by Salesforce to include CSS to Lightning and Lightning communities.";
    }

    private String getFont(final byte[] content, final String fontFamily) {
        String encodedFont = new String(Base64.getEncoder().encode(content), Charset.forName("utf-8"));
        return "\n@font-face {\n" +
                "   font-family: '" + fontFamily + "';\n" +
                "   src: url('data:application/font-woff;charset=utf-8;base64," +
                encodedFont +
                "') format('woff');\n" +
                "   font-weight: normal;\n" +
                "   font-style: normal;\n" +
                "}";
    }

    /**
     * Parses one stylesheet, reprints its plain rule sets scoped to .wiki-content, then applies
     * text cleanups to the printed result.
     */
    private String getTransformedCSS(String sourceCSS) {
        StyleSheet styleSheet = null;

        try {
            styleSheet = CSSFactory.parse(sourceCSS);
        } catch (IOException | CSSException e) {
            e.printStackTrace();

            // An unparsable file yields an empty string, after its stack trace is printed, so the
            // remaining files are still served.
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        List<RuleBlock<?>> ruleBlocks = styleSheet.asList();

        for (RuleBlock<?> ruleBlock : ruleBlocks) {
            if (ruleBlock instanceof RuleSetImpl) {
                RuleSetImpl ruleSet = (RuleSetImpl) ruleBlock;

                // depth stays 0, so appendTimes adds no tabs here, and the declarations below are
                // indented by one tab.
                int depth = 0;
                OutputUtil.appendTimes(stringBuilder, "\t", depth);

                // A rule whose selector starts with #footer is dropped whole, before any
                // rewriting.
                if (isRuleFiltered(ruleSet)) {
                    logger.info("Filtered CSS rule " + ruleSet);
                    continue;
                }

                // Background images that point at download/resources URLs are inlined or removed
                // in place before the selectors are rewritten.
                if (isRuleWithDownloadableAsset(ruleSet)) {
                    replaceDownloadableAsset(ruleSet);
                }

                for (CombinedSelector combinedSelector : ruleSet.getSelectors()) {
                    // A new .wiki-content simple selector is created for each combined selector
                    // and may be inserted as its first part below.
                    Selector.ElementClass elementClass = RuleFactoryImpl.getInstance().createClass("wiki-content");
                    Selector selector = RuleFactoryImpl.getInstance().createSelector();
                    selector.replaceAll(Collections.singletonList(elementClass));

                    // When the second simple selector is the element time, it is replaced by a
                    // descendant .time-time class, e.g. .x time becomes .x .time-time. The size()
                    // > 1 check keeps get(1) from running past a one-part selector.
                    if (combinedSelector.size() > 1 && combinedSelector.get(1).getElementName() != null && combinedSelector.get(1).getElementName().equals("time")) {
                        Selector timePseudoSelector = null;

                        // A pseudo part on the time selector, held as a PseudoPage, is copied into
                        // its own selector and inserted right after the replacement, so it
                        // survives the overwrite of index 1.
                        if (combinedSelector.get(1).size() > 1 && combinedSelector.get(1).get(1) instanceof Selector.PseudoPage) {
                            Selector.PseudoPage pseudoElement = (Selector.PseudoPage) combinedSelector.get(1).get(1);
                            timePseudoSelector = RuleFactoryImpl.getInstance().createSelector();
                            timePseudoSelector.replaceAll(Collections.singletonList(pseudoElement));
                        }

                        Selector.ElementClass timeElementClass = RuleFactoryImpl.getInstance().createClass("time-time");
                        Selector timeSelector = RuleFactoryImpl.getInstance().createSelector();

                        timeSelector.setCombinator(Selector.Combinator.DESCENDANT);
                        timeSelector.replaceAll(Collections.singletonList(timeElementClass));

                        combinedSelector.set(1, timeSelector);

                        if (timePseudoSelector != null) {
                            combinedSelector.add(2, timePseudoSelector);
                        }
                    }

                    // The first simple selector decides the case. body is swapped for
                    // .wiki-content, a leading .wiki-content is left as it is, and anything else
                    // gets .wiki-content put in front as an ancestor.
                    if (combinedSelector.get(0).getElementName() != null && combinedSelector.get(0).getElementName().equals("body")) {
                        // For body selectors only the first background declaration is removed. It
                        // is removed from the whole rule, so it is gone for every selector in the
                        // list, not just the body one.
                        Declaration declarationToRemove = null;
                        for (Declaration declaration : ruleSet) {
                            if (declaration.getProperty().equals("background")) {
                                declarationToRemove = declaration;
                                break;
                            }
                        }

                        if (declarationToRemove != null) {
                            ruleSet.remove(declarationToRemove);
                        }

                        // e.g. body .x becomes .wiki-content .x.
                        combinedSelector.set(0, selector);
                    } else if (combinedSelector.get(0).getClassName() != null && combinedSelector.get(0).getClassName().equals("wiki-content")) {
                        // The selector is already scoped. continue moves to the next combined
                        // selector of the same rule, not to the next rule.
                        continue;
                    } else {
                        // e.g. p.note becomes .wiki-content p.note. The old first part gets a
                        // descendant combinator so it matches anywhere inside .wiki-content. For a
                        // > b only a changes combinator, so b stays a child of a.
                        combinedSelector.add(0, selector);

                        Selector selectorParts = combinedSelector.get(1);
                        selectorParts.setCombinator(Selector.Combinator.DESCENDANT);
                    }

                }

                // Prints the selectors joined by comma and space, then the declarations indented
                // one tab, then the closing brace.
                OutputUtil.appendList(stringBuilder, ruleSet.getSelectors(), ", ");
                stringBuilder.append(" {\n");
                OutputUtil.appendList(stringBuilder, ruleSet.asList(), "", depth + 1);
                OutputUtil.appendTimes(stringBuilder, "\t", depth);
                stringBuilder.append("}\n");
            } else {
                // At-rules and other blocks that are not rule sets are appended as the parser
                // prints them, so any selectors inside them are not scoped.
                stringBuilder.append(ruleBlock.toString());
            }
        }

        String result = stringBuilder.toString();
        // Text fixes on the printed CSS, applied in this order. 10.0px becomes 10px. A standalone
        // 0px becomes 0. 0.0 not followed by a digit becomes 0, while 0.05 stays. 0em becomes 0.
        // font-weight: 700.0; becomes font-weight: 700;.
        result = result.replaceAll("\\.0px", "px");
        result = result.replaceAll("\\s0px", " 0");
        result = result.replaceAll("\\s0\\.0(?![0-9])", " 0");
        result = result.replaceAll("\\s0em", " 0");
        result = result.replaceAll("(font-weight:\\s.+).0;", "$1;");
        // Removes a space between url(' and a data URI. It then puts image/svg data URIs in double
        // quotes, e.g. url('data:image/svg+xml;base64,AAA'); becomes
        // url("data:image/svg+xml;base64,AAA");.
        result = result.replaceAll("url\\(' data", "url\\('data");
        result = result.replaceAll("url\\('data:image/svg(.+)'\\);", "url\\(\"data:image/svg$1\"\\);");
        return result;
    }

    /**
     * Returns true at the first background or background-image declaration whose first term is a
     * URI containing download/resources/; later terms are not examined. It applies the same test
     * as replaceDownloadableAsset, so true means that method will act on at least one declaration.
     */
    private boolean isRuleWithDownloadableAsset(RuleSet ruleSet) {
        for (Declaration declaration : ruleSet) {
            if (declaration.getProperty().equals("background") || declaration.getProperty().equals("background-image")) {
                Term<?> term = declaration.get(0);

                if (term instanceof TermURIImpl) {
                    TermURIImpl termURI = (TermURIImpl) term;

                    String value = (String) termURI.getValue();
                    String separator = "download/resources/";

                    if (value.contains(separator)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void replaceDownloadableAsset(RuleSet ruleSet) {
        List<Declaration> toRemove = new ArrayList<>();
        for (Declaration declaration : ruleSet) {
            if (declaration.getProperty().equals("background") || declaration.getProperty().equals("background-image")) {
                Term<?> term = declaration.get(0);

                if (term instanceof TermURIImpl) {
                    TermURIImpl termURI = (TermURIImpl) term;

                    String value = (String) termURI.getValue();
                    String separator = "download/resources/";

                    if (value.contains(separator)) {
                        // Splits the URL after download/resources/: the text up to the next slash
                        // is the module key and the rest is the resource name. e.g.
                        // /download/resources/com.x:icons/images/a.svg gives the key com.x:icons
                        // and the name images/a.svg. If no slash follows, indexOf returns -1 and
                        // substring throws.
                        int index = value.indexOf(separator) + separator.length();
                        int index2 = value.indexOf('/', index);
                        String completeKey = value.substring(index, index2);
                        String resourceKey = value.substring(index2 + 1);

                        // Images are fetched raw, without the CSS transformers.
                        byte[] content = getContent(completeKey, resourceKey, false);

                        // Only found .svg or .png files are inlined. The last three characters
                        // pick the MIME type, and svg gets +xml, giving
                        // data:image/svg+xml;base64,... or data:image/png;base64,....
                        if (content != null && (resourceKey.endsWith(".svg") || resourceKey.endsWith(".png"))) {
                            String extension = resourceKey.substring(resourceKey.length() - 3);
                            termURI.setValue("data:image/" + extension + (extension.equals("svg") ? "+xml" : "") + ";base64," + new String(Base64.getEncoder().encode(content), Charset.forName("utf-8")));
                        } else {
                            // Any other matching declaration, whether missing or of another file
                            // type, is dropped, so its download/resources URL is not served.
                            toRemove.add(declaration);
                        }
                    }
                }
            }
        }

        // Removal waits until the loop ends, because removing from the rule set while the for-each
        // walks it would disturb the iteration.
        ruleSet.removeAll(toRemove);
    }

    /**
     * Looks only at the first part of the first simple selector of each combined selector. If any
     * of them is the id footer, the whole rule is filtered, other selectors included. e.g. #footer
     * a, p matches, but div #footer does not.
     */
    private boolean isRuleFiltered(RuleSet ruleSet) {
        for (CombinedSelector combinedSelector : ruleSet.getSelectors()) {
            Selector.SelectorPart selectorPart = (Selector.SelectorPart) combinedSelector.get(0).get(0);

            if (selectorPart instanceof SelectorImpl.ElementIDImpl) {
                SelectorImpl.ElementIDImpl elementID = (SelectorImpl.ElementIDImpl) selectorPart;
                if (elementID.getID().equals("footer")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns a resource's bytes, or null when Helpers.getResource finds nothing for the key and
     * name. Each call builds a new RequestCache over the shared globals.
     */
    private byte[] getContent(String completeKey, String resourceName, boolean transform) {
        Resource resource = Helpers.getResource(new RequestCache(globals), completeKey, resourceName);

        if (resource == null) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // The transform path runs the module's transformers without the cache, using a
        // download-style path built from the key and name and a utf-8 charset parameter.
        // Exceptions on this path are not caught here.
        if (transform) {
            LinkedHashSet<String> requiredResources = new LinkedHashSet<>();
            requiredResources.add(completeKey);
            Map<String, String> params = new HashMap<>();
            params.put("charset", "utf-8");

            Content content = Helpers.transformWithoutCache(globals, requiredResources, "/confluence/download/resources/" + completeKey + "/" + resourceName, resource, params, true);
            content.writeTo(byteArrayOutputStream, true);
        } else {
            try {
                // Raw reads catch RuntimeException only; they log it and return null, which
                // callers treat like a missing resource.
                resource.getContent().writeTo(byteArrayOutputStream, true);
            } catch (RuntimeException e) {
                logger.error("unable to get " + completeKey + " " + resourceName);
                return null;
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Looks up the pluginResourceLocator container component and calls its public no-argument
     * temporaryWayToGetGlobalsDoNotUseIt method by reflection. It runs once, from the field
     * initializer.
     */
    private Globals getGlobals() {
        Object pluginResourceLocator = ContainerManager.getComponent("pluginResourceLocator");

        Method temporaryWayToGetGlobalsDoNotUseIt = null;
        try {
            temporaryWayToGetGlobalsDoNotUseIt = pluginResourceLocator.getClass().getMethod("temporaryWayToGetGlobalsDoNotUseIt");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        Object globals = null;
        try {
            // If the method lookup failed, requireNonNull throws NullPointerException here, which
            // is not caught, so the servlet cannot be constructed. An invocation failure only
            // prints the trace and leaves globals null.
            globals = Objects.requireNonNull(temporaryWayToGetGlobalsDoNotUseIt).invoke(pluginResourceLocator);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return (Globals) globals;
    }
}
