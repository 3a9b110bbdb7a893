/*
 * Lists the macros used in a page body and flags which ones publishing should treat as blacklisted
 * or unknown. The XHTML content service walks the body's macro definitions and calls back once per
 * definition. Each definition becomes a ZPageMacro whose name is replaced, when possible, by its
 * localized title from the macro metadata. The metadata manager and i18n bean are optional
 * container lookups; without them a macro keeps its raw name and is not marked unknown.
 */
package com.quatatia.confluence.kb.publish;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.browser.MacroMetadataManager;
import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;
import com.quatatia.confluence.kb.beans.ZPageMacro;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@ConfluenceComponent
public class ZConfluenceMacrosService {
	
	private Logger logger = Logger.getLogger(getClass());
	private XhtmlContent xhtmlContent;
	/**
	 * Matched against the raw macro name; a listed macro is blacklisted and is never marked
	 * unknown.
	 */
	private String[] blackListMacros = { "im", "attachments", "blog-posts", "change-history", "create-from-template",
			"create-space-button", "favpages", "multimedia", "network", "viewxls", "viewppt", "viewdoc", "viewpdf",
			"recently-updated-dashboard", "space-details", "jira", "jirachart", "jirareport", "gadget", "rss",
			"livesearch", "roadmap", "global-reports" };
	/**
	 * A non-blacklisted macro counts as known only when its plugin key starts with one of these
	 * prefixes.
	 */
	private String[] whiteListPluginsPrefix = { "com.atlassian.confluence", "confluence.extra", "confluence.macros", "org.randombits.confluence" };
	private Set<String> blackListMacrosSet = new HashSet<String>(Arrays.asList(blackListMacros));
	private I18NBean i18NBean = null;
	private MacroMetadataManager macroMetadataManager = null;
	
	@Inject
	public ZConfluenceMacrosService(XhtmlContent xhtmlContent) {
		this.xhtmlContent = xhtmlContent;
		Object i18NBeanObject = ContainerManager.getComponent("i18NBean");
		if(i18NBeanObject!=null) {
			this.i18NBean = (I18NBean)i18NBeanObject;
		}
		
		Object macroMetadataManagerObject = ContainerManager.getComponent("macroMetadataManager");
		if(macroMetadataManagerObject!=null) {
			this.macroMetadataManager = (MacroMetadataManager)macroMetadataManagerObject;
		}
	}

	Collection<ZPageMacro> getPageMacros(final String bodyHtml) {

		Set<ZPageMacro> pageMacros = new HashSet<>();
		try {
			this.xhtmlContent.handleMacroDefinitions(bodyHtml, new DefaultConversionContext(new RenderContext()), macroDefinition -> {
				ZPageMacro pageMacro = new ZPageMacro();
				pageMacro.setId(macroDefinition.getName());
				pageMacro.setName(macroDefinition.getName());
				pageMacro.setBlackListed(blackListMacrosSet.contains(pageMacro.getId()));
				pageMacro.setUnknown(false);

				// The gadget macro gets a fixed display name and skips metadata, so it is neither
				// localized nor checked against plugin prefixes; it is still blacklisted by the
				// list.
				if (macroDefinition.getName().equals("gadget")) {
					pageMacro.setName("Activity Stream, Confluence Page Gadget, Confluence QuickNav or Confluence: News");
				}else if(this.i18NBean!=null && this.macroMetadataManager!=null) {
					try {
						// requireNonNull turns missing metadata into a NullPointerException, which
						// the catch below logs. The macro is still added with whatever name and
						// flags were set before the failure.
						MacroMetadata macroMetadata = Objects
								.requireNonNull(this.macroMetadataManager.getMacroMetadataByName(macroDefinition.getName()));
						String macroName = macroMetadata.getTitle().getKey();
	
						if (macroName != null) {
							pageMacro.setName(this.i18NBean.getText(macroName));
						}
	
						if (!pageMacro.isBlackListed()) {
							pageMacro.setUnknown(true);
							for (String pluginPrefix : whiteListPluginsPrefix) {
								if (macroMetadata.getPluginKey().startsWith(pluginPrefix)) {
									pageMacro.setUnknown(false);
									break;
								}
							}
						}
					} catch (NullPointerException e1) {
						logger.error("Unable to get Macro Name of " + macroDefinition.getName());
					}
				}
				pageMacros.add(pageMacro);
			});
		} catch (XhtmlException e) {
			// The macros the callback collected before the parse failure are still returned.
			logger.error("Error getting macros definitions ", e);
		}
		return pageMacros;
	}
}
