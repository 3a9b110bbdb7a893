// Stand-in for the Confluence host API (com.atlassian.botocss.Botocss): inlines CSS with jstyleparser and jsoup.
package com.atlassian.botocss;

import com.google.common.base.Function;
import cz.vutbr.web.css.CSSException;
import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.CombinedSelector;
import cz.vutbr.web.css.Declaration;
import cz.vutbr.web.css.RuleBlock;
import cz.vutbr.web.css.RuleSet;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;

public class Botocss {
	public static BotocssStyles parse(String... css) {
		BotocssStyles styles = new BotocssStyles();
		for (String sheet : css) {
			try {
				for (RuleBlock<?> block : CSSFactory.parseString(sheet, null)) {
					if (block instanceof RuleSet) {
						RuleSet ruleSet = (RuleSet) block;
						StringBuilder declarations = new StringBuilder();
						for (Declaration declaration : ruleSet) {
							declarations.append(declaration.toString().trim()).append(' ');
						}
						for (CombinedSelector selector : ruleSet.getSelectors()) {
							styles.rules.add(new String[] {selector.toString().trim(), declarations.toString()});
						}
					}
				}
			} catch (IOException | CSSException e) {
				throw new IllegalArgumentException("Cannot parse CSS", e);
			}
		}
		return styles;
	}

	// Stylesheet rules go before an element's own style attribute, so the attribute still wins.
	@SafeVarargs
	public static String inject(String html, BotocssStyles styles, Function<Document, Document>... functions) {
		Document document = Jsoup.parse(html);
		document.outputSettings().prettyPrint(false);
		Map<Element, StringBuilder> added = new IdentityHashMap<>();
		for (String[] rule : styles.rules) {
			Elements elements;
			try {
				elements = document.select(rule[0]);
			} catch (Selector.SelectorParseException e) {
				continue;
			}
			for (Element element : elements) {
				added.computeIfAbsent(element, k -> new StringBuilder()).append(rule[1]);
			}
		}
		for (Map.Entry<Element, StringBuilder> entry : added.entrySet()) {
			entry.getKey().attr("style", (entry.getValue() + entry.getKey().attr("style")).trim());
		}
		for (Function<Document, Document> function : functions) {
			document = function.apply(document);
		}
		return document.body().html();
	}
}
