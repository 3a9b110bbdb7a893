/*
 * Maps links between Confluence pages to Zendesk article URLs. The overridden hooks create a
 * ZendeskPageLink and fill it from storage with the article id and one translation per stored
 * publication. replaceLinks then replaces the Confluence URLs of each linked page in a body with
 * the Zendesk URL for the requested locale.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.quatatia.confluence.kb.beans.ZPageLink;
import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPageLink;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationsPropertyBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZendeskLinkService extends ZLinkService{

	/**
	 * The base class receives the accessor that the Zendesk target derives from this manager,
	 * while the lookups here go through the manager's own accessor.
	 */
	private ZPropertyStorageManager zPropertyStorageManager;

	public ZendeskLinkService(PageManager pageManager, ZPropertyStorageManager zPropertyStorageManage, ZSettingsService settingsService) {
		super(pageManager, Target.ZENDESK.getPropertyStorageAccessor(zPropertyStorageManage), settingsService, null);
		this.zPropertyStorageManager = zPropertyStorageManage;
	}
	
	@Override
	public ZPageLink instanceTargetPageLink() {
		return new ZendeskPageLink();
	}

	/**
	 * A page without a stored article keeps its defaults. Any failure, such as a non-numeric id,
	 * is only logged at debug level and leaves the link partly filled.
	 */
	@Override
	public void targetPageLinkData(ZPageLink pageLink) {
		ZendeskPageLink zdLink = (ZendeskPageLink) pageLink;
		try{
			ZendeskArticlePropertyBean zArticle = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor()
											   .getArticle(Long.toString(zdLink.getPageId()));
			if(zArticle != null){
				zdLink.setArticleId(Long.parseLong(zArticle.getArticleId()));
				ZendeskPublicationsPropertyBean zdPublication = (ZendeskPublicationsPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getPublications(Long.toString(zdLink.getPageId()));
				if(zdPublication != null){
					Collection<ZendeskPublicationBean> publishedInZendesk = zdPublication.getPublications();
					if(publishedInZendesk != null){
						for(ZendeskPublicationBean publication: publishedInZendesk){
							ZendeskTranslationBean zdTranslation = new ZendeskTranslationBean();
							zdTranslation.setLocale(publication.getLocale());
							// Translation ids must be numeric strings; e.g. "123" parses, while a
							// non-numeric value throws and the remaining translations are not
							// added.
							zdTranslation.setTranslationId(Long.parseLong(publication.getTranslationId()));
							
							zdTranslation.setUrl(ZendeskPublishUtils.getZendeskUrl(settingsService.getCredentials(), publication.getLocale(), zArticle.getArticleId()));
							zdLink.getPublications().add(zdTranslation);
						}
					}
				}
			}
		} catch(Exception e){
			logger.debug(e.getMessage());
		}
	}

	public String replaceLinks(Page page, String bodyHtml, String locale, String articleType, boolean forceUnpublishedUrl) throws ZGeneralSecurityException {
		return replaceLinks(page, bodyHtml, locale, articleType, forceUnpublishedUrl, null);
	}
	
	public String replaceLinks(Page page, String bodyHtml, String locale, String articleType, boolean forceUnpublishedUrl, Map<Long, ZPageLink> pageLinks) throws ZGeneralSecurityException {
		// The links are taken from the body itself, keyed by Confluence page id.
		Map<Long, ZPageLink> localeLinks = processBodyPageLinks(bodyHtml);
		for(Long pageId: localeLinks.keySet()){
			ZendeskPageLink pageInfo = (ZendeskPageLink) localeLinks.get(pageId);
			List<ZendeskTranslationBean> publications = pageInfo.getPublications();
			long articleId = pageInfo.getArticleId();
			
			boolean foundLink = false;
			for(ZendeskTranslationBean publication: publications){
				String publicationLocale = publication.getLocale();
				// Locales must match exactly, case included; the first matching translation
				// replaces all of that page's Confluence URLs, and the search stops.
				if(publicationLocale.compareTo(locale) == 0){
					Set<String> confluenceUrls = pageInfo.getPageUrls();
					String zdUrl = publication.getUrl();
					bodyHtml = replaceLinkOnBody(bodyHtml, confluenceUrls, zdUrl);
					foundLink = true;
					break;
				}
			}
			// No publication in this locale: fall back to the article URL when requested
			if(!foundLink && forceUnpublishedUrl && articleId != 0){
				Set<String> confluenceUrls = pageInfo.getPageUrls();
				// Pages whose article id is 0 keep their Confluence URLs; for the others, the URL
				// is built for the requested locale even though no translation in that locale was
				// recorded.
				String zdUrl = ZendeskPublishUtils.getZendeskUrl(settingsService.getCredentials(), locale, articleId);
				
				bodyHtml = replaceLinkOnBody(bodyHtml, confluenceUrls, zdUrl);
			}
		}
		
		return bodyHtml;
	}
}
