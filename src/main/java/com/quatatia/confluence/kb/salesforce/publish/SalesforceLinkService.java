/*
 * Rewrites links to other Confluence pages inside an article body so that they point at Salesforce
 * articles. targetPageLinkData fills each SalesforcePageLink with the linked page's knowledge
 * article id and one translation entry per stored publication. replaceLinks walks a link map,
 * either passed in or collected from the body, and swaps each linked page's Confluence URLs for
 * the translation URL matching the requested locale. When no translation matches and
 * forceUnpublishedUrl is set, an in-scope page gets a URL built from its title and id instead.
 */
package com.quatatia.confluence.kb.salesforce.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.quatatia.confluence.kb.beans.ZPageLink;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.publish.ZPublishUtils;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.salesforce.beans.SalesforcePageLink;
import com.quatatia.confluence.kb.salesforce.beans.SalesforceTranslationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ConfluenceComponent
public class SalesforceLinkService extends ZLinkService {

	public SalesforceLinkService(PageManager pageManager, ZPropertyStorageAccessor zPropertyStorageAccessor, ZSettingsService settingsService, ZRequestService zRequestService) {
		super(pageManager, zPropertyStorageAccessor, settingsService, zRequestService);
	}
	
	/**
	 * Passing a null map makes the six-argument overload collect the links from bodyHtml itself.
	 */
	@Override
	public String replaceLinks(Page page, String bodyHtml, String locale, String articleType, boolean forceUnpublishedUrl) {
		return this.replaceLinks(page, bodyHtml, locale, articleType, forceUnpublishedUrl, null);
	}
	
	@Override
	public ZPageLink instanceTargetPageLink() {
		return new SalesforcePageLink();
	}
	
	@Override
	public void targetPageLinkData(ZPageLink pageLink) {
		SalesforcePageLink salesforcePageLink = (SalesforcePageLink) pageLink;
		try {
			SalesforceArticlePropertyBean salesforceArticlePropertyBean = (SalesforceArticlePropertyBean) this.zPropertyStorageAccessor.getArticle(Long.toString(salesforcePageLink.getPageId()));
			if (salesforceArticlePropertyBean != null) {
				salesforcePageLink.setKnowledgeArticleId(salesforceArticlePropertyBean.getKnowledgeArticleId());
				SalesforcePublicationsPropertyBean salesforcePublicationsPropertyBean = (SalesforcePublicationsPropertyBean) this.zPropertyStorageAccessor.getPublications(Long.toString(salesforcePageLink.getPageId()));
				if (salesforcePublicationsPropertyBean != null) {
					Collection<SalesforcePublicationBean> publishedInSalesforce = salesforcePublicationsPropertyBean.getPublications();
					if (publishedInSalesforce != null) {
						for (SalesforcePublicationBean salesforcePublicationBean : publishedInSalesforce) {
							SalesforceTranslationBean salesforceTranslationBean = new SalesforceTranslationBean();
							salesforceTranslationBean.setLanguage(salesforcePublicationBean.getLanguage());
							// Every translation gets the same URL, built from the configured
							// article type's object name and the article's single url name; only
							// the language differs between entries.
							salesforceTranslationBean.setUrl(ZPublishUtils.buildLightningSmartLink(this.settingsService.getGeneralSettings().getArticleType().getObjectName(), salesforceArticlePropertyBean.getUrlName()));
							salesforcePageLink.getPublications().add(salesforceTranslationBean);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged at debug level and swallowed, leaving the link with whatever
			// was filled before it. The page then simply has fewer or no matching translations in
			// replaceLinks.
			this.logger.debug(e.getMessage());
		}
	}

	@Override
	public String replaceLinks(Page page, String bodyHtml, String locale, String articleType, boolean forceUnpublishedUrl, Map<Long, ZPageLink> pageLinks) {
		Map<Long, ZPageLink> localeLinks = pageLinks;

		// Without a given 'pageLinks' map, the links are collected from the body
		if (pageLinks == null) {
			localeLinks = this.processBodyPageLinks(bodyHtml);
		}

		for (Long pageId : localeLinks.keySet()) {
			SalesforcePageLink pageInfo = (SalesforcePageLink) localeLinks.get(pageId);

			List<SalesforceTranslationBean> publications = pageInfo.getPublications();

			boolean foundLink = false;
			for (SalesforceTranslationBean salesforceTranslationBean : publications) {
				String publicationLocale = salesforceTranslationBean.getLanguage();

				// Only the first translation whose language equals the requested locale is used;
				// the break below stops the search there.
				if (!publicationLocale.equals(locale)) {
					continue;
				}

				Set<String> confluenceUrls = pageInfo.getPageUrls();
				String sfUrl = salesforceTranslationBean.getUrl();

				// Passes the page's Confluence URLs and the Salesforce URL to replaceLinkOnBody,
				// and its result becomes the body for the next linked page.
				bodyHtml = this.replaceLinkOnBody(bodyHtml, confluenceUrls, sfUrl);
				foundLink = true;
				break;
			}

			// The fallback URL uses the articleType given by the caller, not the configured object
			// name used in targetPageLinkData. Its url name comes from the linked page's title and
			// id. A page that PageManager cannot find leaves its links unchanged.
			if (!foundLink && forceUnpublishedUrl && this.isPageInScope(pageId)) {
				Page pageLinked = pageManager.getPage(pageId);

				if (pageLinked != null) {
					String articleUrlName = ZPublishUtils.buildUrlName(pageLinked.getTitle(), pageLinked.getIdAsString());
					Set<String> confluenceUrls = pageInfo.getPageUrls();
					String sfUrl = ZPublishUtils.buildLightningSmartLink(articleType, articleUrlName);

					bodyHtml = this.replaceLinkOnBody(bodyHtml, confluenceUrls, sfUrl);
				}
			}
		}

		return bodyHtml;
	}
}
