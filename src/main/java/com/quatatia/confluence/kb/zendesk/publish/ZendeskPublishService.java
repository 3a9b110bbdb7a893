/*
 * Publishes Confluence pages as Zendesk Help Center articles and records each outcome in the
 * page's content properties. targetParticularCreateMeta prepares the form data, including the
 * section and category to preselect according to the space's behavior setting. publishToTarget
 * then creates the article, posts attachments and sends one translation per locale, writing
 * article id, translation ids and error flags onto the request bean. storeContentProperties must
 * run after it on the same bean, because it persists exactly those values along with publications
 * and history. buildSummary and changeDraftFlag later read and extend that stored history, and the
 * inherited status field is updated as each publishing stage starts.
 */
package com.quatatia.confluence.kb.zendesk.publish;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.component.ComponentLocator;
import com.quatatia.confluence.kb.beans.ZPageMeta;
import com.quatatia.confluence.kb.beans.ZPagePublishBean;
import com.quatatia.confluence.kb.beans.ZPublishedAttachmentBean;
import com.quatatia.confluence.kb.html.MacroBodyConversionService;
import com.quatatia.confluence.kb.mapper.ArticleLocation;
import com.quatatia.confluence.kb.mapper.LabelMapperManager;
import com.quatatia.confluence.kb.publish.ZAttachmentsService;
import com.quatatia.confluence.kb.publish.ZLinkService;
import com.quatatia.confluence.kb.publish.ZPublishService;
import com.quatatia.confluence.kb.publish.ZPublishUtils;
import com.quatatia.confluence.kb.request.ZRequestService;
import com.quatatia.confluence.kb.settings.ZSettingsService;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.storage.ao.BulkPublicationStatusEntityService;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;
import com.quatatia.confluence.kb.storage.beans.HistoryTranslationBean;
import com.quatatia.confluence.kb.storage.beans.SpaceSettingsPropertyBean;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCategorySectionRecord;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCreateMeta;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskCredentialsBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskDraftResponse;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskPublishBean;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskSectionsResponse;
import com.quatatia.confluence.kb.zendesk.beans.ZendeskTranslationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskAttachmentBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskAttachmentsPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskPublicationsPropertyBean;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Zendesk implementation of the base publishing hooks; all remote calls go through the inherited
 * zRequestService, and each HTTP method object is released in a finally block once its response
 * has been read.
 */
public class ZendeskPublishService extends ZPublishService {

	/**
	 * Source of every content property read or written here: space settings, article, descendants
	 * metadata, attachments, publications and history.
	 */
	private ZPropertyStorageManager zPropertyStorageManager;
	/**
	 * Consulted only in the "labels" behavior, to map a page to the section it should be published
	 * in.
	 */
	private LabelMapperManager labelMapperManager;

	public ZendeskPublishService(ZRequestService zRequestService, PageManager pageManager,
			MacroBodyConversionService macroBodyConversionService, ZPropertyStorageManager zPropertyStorageManager,
			ZSettingsService zSettingsService, ZAttachmentsService zAttachmentsService, ZLinkService zLinkService,
			BulkPublicationStatusEntityService bulkPublicationStatusEntityService, LabelMapperManager labelMapperManager) {
		// The cluster lock service is not a constructor parameter; it is fetched from the
		// component locator when this service is constructed and handed to the base class.
		super(zRequestService, pageManager, macroBodyConversionService, zSettingsService,
				zAttachmentsService, zLinkService, bulkPublicationStatusEntityService, ComponentLocator.getComponent(ClusterLockService.class));
		this.zPropertyStorageManager = zPropertyStorageManager;
		this.labelMapperManager = labelMapperManager;
	}

	/**
	 * Fills the create-meta bean for one page. The mode is the space behavior: "free" reuses the
	 * article and section stored from a previous publication, "labels" asks the label mapper, and
	 * "descendants" derives the section from the page tree. Any other behavior value leaves
	 * section and category unset. Every mode ends with the default locale and the full category
	 * list, which costs at least one categories request.
	 */
	@Override
	public void targetParticularCreateMeta(ZPageMeta zPageCreateMeta, long pageId) throws Exception {
		
		ZendeskCreateMeta zcm = (ZendeskCreateMeta) zPageCreateMeta;
		ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) zPropertyStorageManager.
				getPropertyStorageAccessor().
				getArticle(Long.toString(pageId));
		
		Page page = pageManager.getPage(pageId);
		
		SpaceSettingsPropertyBean spaceSettingsPropertyBean = (SpaceSettingsPropertyBean) zPropertyStorageManager
				.getPropertyStorageAccessor()
				.getSpaceSettings(page.getSpaceKey());
				
		// The mode is set before branching, so the client receives the behavior even when nothing
		// is preselected.
		zcm.setMode(spaceSettingsPropertyBean.getBehavior());
		
		if (spaceSettingsPropertyBean.getBehavior().equals("free")) {
			if (articleBean != null) {
				if (articleBean.getArticleId() != null) {
					// Stored ids are strings, written by storeContentProperties, and are parsed
					// back to long here.
					zcm.setArticleId(Long.parseLong(articleBean.getArticleId()));
				}
				
				if (articleBean.getSectionId() != null) {
					long sectionId = Long.parseLong(articleBean.getSectionId());  
					zcm.setSection(sectionId);
					// Only the section id is stored, so the section is fetched remotely to learn
					// its category.
					Map<String, Object> section = ZendeskPublishUtils.getSection(sectionId, zRequestService);
					
					if (section != null) {
						// Jackson yields an Integer or a Long depending on the size of the number;
						// going through a string parses either one, so both 42 and 360001234567
						// become longs.
						String strCatId = section.get("category_id") + "";
						zcm.setCategory(Long.parseLong(strCatId));
					}
				}
			}
		}else if (spaceSettingsPropertyBean.getBehavior().equals("labels")) {
			ArticleLocation location = labelMapperManager.findLocationForPage(page);
			
			if (location != null) {
					// A failure to parse or to look up the section is logged and swallowed so that
					// it never blocks the form. If the lookup fails after setSection, the section
					// stays set without a category.
					try {
						Long lSectionId = Long.parseLong(location.getId());						
						zcm.setSection(lSectionId);
						Map<String, Object> section = ZendeskPublishUtils.getSection(lSectionId, zRequestService);
						if (section != null) {
							String strCatId = section.get("category_id") + ""; 
							zcm.setCategory(Long.parseLong(strCatId));
						}
					}catch(Exception e) {
						logger.error("Could not parse section Id(Long) for Id: " + location.getId(), e);
					}
			}
		}else if (spaceSettingsPropertyBean.getBehavior().equals("descendants")) {
			
			ZendeskDescendantPropertyBean pageDescendantBean = (ZendeskDescendantPropertyBean) zPropertyStorageManager
					.getPropertyStorageAccessor()
					.getDescendantsMetadata(page.getIdAsString());
			
			// When the page itself carries descendants metadata, it is a category or section page
			// and is only flagged. Otherwise its location is derived from its ancestors.
			if (pageDescendantBean == null) {
				
				Page pageSection = null;
				Page pageCategory = page;
				
				// Walk up to the root page (category); the page just below it is the section
				while (pageCategory.getParent() != null) {
					pageSection = pageCategory;
					pageCategory = pageCategory.getParent();
				}
				
				if (pageSection != null && pageCategory != null) {
					
					// A page directly under the root is itself at section level, so nothing is
					// preselected for it.
					if (pageSection.getId() != page.getId()) {
							
						
						ZendeskDescendantPropertyBean categoryBean = (ZendeskDescendantPropertyBean) zPropertyStorageManager
								.getPropertyStorageAccessor()
								.getDescendantsMetadata(pageCategory.getIdAsString());
						
						ZendeskDescendantPropertyBean sectionBean = (ZendeskDescendantPropertyBean) zPropertyStorageManager
								.getPropertyStorageAccessor()
								.getDescendantsMetadata(pageSection.getIdAsString());
		
						String categoryId = categoryBean != null?categoryBean.getCategoryId():null;
						String sectionId = sectionBean != null?sectionBean.getSectionId():null;
						
						// Both ids must have been stored on the ancestor pages; if either one is
						// missing, nothing is preselected.
						if (categoryId != null && sectionId != null) {
							zcm.setSection(Long.parseLong(sectionId));
							zcm.setCategory(Long.parseLong(categoryId));
						}
						
					}
				}
				
			}else{
				zcm.setDescendantsCategorySectionPage(true);
			}
		}
		
		// These run in every mode, after any branch above.
		String defaultLocale = ((ZendeskCredentialsBean) zSettingsService.getCredentials()).getZendeskLocales().getDefault_locale();
		zcm.setDefaultLocale(defaultLocale);
		zcm.setLstCategories(getZendeskCategories());
		
	}

	@Override
	public ZPageMeta buildCretateMetaBean() {
		return new ZendeskCreateMeta();
	}
	
	/**
	 * Collects all categories by paging through /categories.json, 100 per request, until a
	 * response has no next_page. Any non-200 response throws, and categories gathered from earlier
	 * pages are discarded. For example, 230 categories take three requests: pages 1, 2 and 3.
	 */
	public List<ZendeskCategorySectionRecord> getZendeskCategories() throws Exception {
		
		
		List<ZendeskCategorySectionRecord> lstCategories = new LinkedList<ZendeskCategorySectionRecord>();
		int page = 1;
		int per_page = 100;
		// The value only matters after the first response; the do-while always sends page 1.
		String nextPage = "";
		do {
			HttpGet get = new HttpGet();
			try {
				HttpResponse response = zRequestService.get(get, "/categories.json?per_page="+per_page+"&page="+page);

				if (response.getStatusLine().getStatusCode() == 200) {
					
					String jsonString = EntityUtils.toString(response.getEntity());
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
					
					// A next_page that is missing or JSON null ends the loop after this page.
					nextPage = (String) jsonObj.get("next_page");
					logger.debug("Categories request " + page + " hasNext: " + (nextPage != null));
					
					@SuppressWarnings("unchecked")
					List<Object> zdCategories = (List<Object>) jsonObj.get("categories");
					
					for (Object zdCategoryObj : zdCategories) {
						@SuppressWarnings("unchecked")
						Map<String, Object> category = (Map<String, Object>) zdCategoryObj;
						ZendeskCategorySectionRecord zdCategory = new ZendeskCategorySectionRecord();
						// The id goes through a string for the same reason as the category_id
						// above: Jackson may give an Integer or a Long.
						String strCatId = category.get("id") + "";
						zdCategory.setId(Long.parseLong(strCatId));
						zdCategory.setName((String) category.get("name"));
						zdCategory.setDescription((String) category.get("description"));
						zdCategory.setLocale((String) category.get("locale"));
						zdCategory.setSource_locale((String) category.get("source_locale"));
						zdCategory.setUrl((String) category.get("url"));
						zdCategory.setHtml_url((String) category.get("html_url"));
						zdCategory.setOutdated((Boolean) category.get("outdated"));
						zdCategory.setPosition((Integer) category.get("position"));

						lstCategories.add(zdCategory);
					}
				} else {
					String errorMessage = "Unable to get categories at this moment, " + 
								response.getStatusLine().getReasonPhrase() + "(" + 
								response.getStatusLine().getStatusCode() + ")";
					logger.debug(errorMessage);
					throw new Exception(errorMessage);
				}
			} finally {
				// Released once per page, so the connection is freed even when the status check
				// throws.
				get.releaseConnection();
			}
			page++;
		}while(nextPage != null);
		
		return lstCategories;
		
	}
	
	/**
	 * Same paging scheme as getZendeskCategories, but over the sections of one category. The
	 * result carries the category id next to the collected sections, which reuse the category
	 * record type.
	 */
	public ZendeskSectionsResponse getZendeskSections(long categoryId) throws Exception {
		
		ZendeskSectionsResponse zsr = new ZendeskSectionsResponse();
		zsr.setCategoryId(categoryId);
		List<ZendeskCategorySectionRecord> lstSections = new LinkedList<ZendeskCategorySectionRecord>();
		
		int page = 1;
		int per_page = 100;
		String nextPage = "";
		do {
			HttpGet get = new HttpGet();
			try {
				HttpResponse response = zRequestService.get(get, "/categories/" + categoryId + "/sections.json?per_page="+per_page+"&page="+page);

				if (response.getStatusLine().getStatusCode() == 200) {
					String jsonString = EntityUtils.toString(response.getEntity());
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
					nextPage = (String) jsonObj.get("next_page");
					logger.debug("Sections request " + page + " hasNext: " + (nextPage != null));
					
					@SuppressWarnings("unchecked")
					List<Object> zdSections = (List<Object>) jsonObj.get("sections");
					
					for (Object zdSectionObj : zdSections) {
						@SuppressWarnings("unchecked")
						Map<String, Object> section = (Map<String, Object>) zdSectionObj;
						ZendeskCategorySectionRecord zdCategory = new ZendeskCategorySectionRecord();
						String strSectionId = section.get("id") + "";
						zdCategory.setId(Long.parseLong(strSectionId)); 
						zdCategory.setName((String) section.get("name"));
						zdCategory.setDescription((String) section.get("description"));
						zdCategory.setLocale((String) section.get("locale"));
						zdCategory.setSource_locale((String) section.get("source_locale"));
						zdCategory.setUrl((String) section.get("url"));
						zdCategory.setHtml_url((String) section.get("html_url"));
						zdCategory.setOutdated((Boolean) section.get("outdated"));
						zdCategory.setPosition((Integer) section.get("position"));

						lstSections.add(zdCategory);
					}
					
				} else {
					String errorMessage = "Unable to get sections at this moment, " + 
								response.getStatusLine().getReasonPhrase() + "(" + 
								response.getStatusLine().getStatusCode() + ")";
					logger.debug(errorMessage);
					throw new Exception(errorMessage);
				}
			} finally {
				get.releaseConnection();
			}
			page++;
		}while(nextPage != null);
		
		zsr.setLstSections(lstSections);
		
		return zsr;
		
	}
	
	/**
	 * Makes one request, for page 1 with up to 100 sections, on a path that begins with the given
	 * locale, and maps the response the same way getZendeskSections does. A non-200 response
	 * throws.
	 */
	public ZendeskSectionsResponse getZendeskSectionsByLocale(String locale) throws Exception {
		
		ZendeskSectionsResponse zsr = new ZendeskSectionsResponse();
		List<ZendeskCategorySectionRecord> lstSections = new LinkedList<ZendeskCategorySectionRecord>();
		
		int page = 1;
		int per_page = 100;
		String nextPage = "";
		HttpGet get = new HttpGet();
		try {
			HttpResponse response = zRequestService.get(get, locale + "/sections.json?per_page="+per_page+"&page="+page);

			if (response.getStatusLine().getStatusCode() == 200) {
				String jsonString = EntityUtils.toString(response.getEntity());
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
				nextPage = (String) jsonObj.get("next_page");
				logger.debug("Sections request " + page + " hasNext: " + (nextPage != null));
				
				@SuppressWarnings("unchecked")
				List<Object> zdSections = (List<Object>) jsonObj.get("sections");
				
				for (Object zdSectionObj : zdSections) {
					@SuppressWarnings("unchecked")
					Map<String, Object> section = (Map<String, Object>) zdSectionObj;
					ZendeskCategorySectionRecord zdCategory = new ZendeskCategorySectionRecord();
					String strSectionId = section.get("id") + "";
					zdCategory.setId(Long.parseLong(strSectionId)); 
					zdCategory.setName((String) section.get("name"));
					zdCategory.setDescription((String) section.get("description"));
					zdCategory.setLocale((String) section.get("locale"));
					zdCategory.setSource_locale((String) section.get("source_locale"));
					zdCategory.setUrl((String) section.get("url"));
					zdCategory.setHtml_url((String) section.get("html_url"));
					zdCategory.setOutdated((Boolean) section.get("outdated"));
					zdCategory.setPosition((Integer) section.get("position"));

					lstSections.add(zdCategory);
				}
				
			} else {
				String errorMessage = "Unable to get sections at this moment, " + 
							response.getStatusLine().getReasonPhrase() + "(" + 
							response.getStatusLine().getStatusCode() + ")";
				logger.debug(errorMessage);
				throw new Exception(errorMessage);
			}
		} finally {
			get.releaseConnection();
		}
		page++;
			
		zsr.setLstSections(lstSections);
		
		return zsr;
		
	}

	@Override
	public void publishToTarget(ZPagePublishBean zPagePublishRequest, Page page, String htmlBody) throws Exception {
		
		// The wrapper is added before attachments and links are processed, so every locale's body
		// contains it.
		htmlBody = "<div class=\"container-article\" >\n" + htmlBody + "\n</div>";
		
		ZendeskPublishBean zendeskPublishRequest = (ZendeskPublishBean) zPagePublishRequest;
		
		// Inherited progress text, reset at each stage of the publication.
		status = "Publishing to Zendesk...";
		
		ZendeskCredentialsBean zcb = (ZendeskCredentialsBean) zSettingsService.getCredentials();
		
 		Map<String, Object> mapArticleBody = new HashMap<String, Object>();
		Map<String, Object> article = new HashMap<String, Object>();
		article.put("title", page.getTitle());
		
		List<String> lstLabels = ZPublishUtils.getPageLabels(page); 
		article.put("label_names", lstLabels);
		
		// The article is created with an empty body so that an article id exists before
		// attachments and translations are sent. The content itself goes out only in the
		// translation requests.
		article.put("body", "");
		
		mapArticleBody.put("article", article);
		
		HttpPost post = new HttpPost();
		try {
			HttpResponse response = zRequestService.post(post,
					"/sections/" + zendeskPublishRequest.getSectionId() + "/articles.json", mapArticleBody);
			int responseCode = response.getStatusLine().getStatusCode();
			
			// The body is read before the status check so that it is logged on failure as well.
			String jsonString = EntityUtils.toString(response.getEntity());
			logger.debug("Create Article response code:" + responseCode);
			logger.debug("body:" + jsonString);
			if (responseCode == 201 || responseCode == 200) {
				Map<String, Object> jsonObj = new HashMap<String, Object>();
				ObjectMapper mapper = new ObjectMapper();
				jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
				
				Map<String , Object> createdArticle = (Map<String,Object>) jsonObj.get("article");
				String articleId = createdArticle.get("id") + "";
				zendeskPublishRequest.setArticleId(Long.parseLong(articleId));
			} else {
				// A rejected create marks the request and the default-locale translation as failed
				// and stops; no attachments or translations are attempted.
				String errorMessage = "Unable to publish at this moment, " + 
									response.getStatusLine().getReasonPhrase() + "(" + responseCode + ")";
				zendeskPublishRequest.setError(true);
				zendeskPublishRequest.setErrorMessage(errorMessage);
				ZendeskPublishUtils.giveErrorToTranslation(zendeskPublishRequest, zcb.getZendeskLocales().getDefault_locale(), errorMessage); 
				return;
			}
		} catch(Exception exe) {
			zendeskPublishRequest.setError(true);
			zendeskPublishRequest.setErrorMessage(exe.getMessage());
			ZendeskPublishUtils.giveErrorToTranslation(zendeskPublishRequest, zcb.getZendeskLocales().getDefault_locale(), exe.getMessage());
			return;
		} finally {
			post.releaseConnection();
		}
		
		// A blank publication stops once the empty article exists.
		if (zendeskPublishRequest.isAsBlank()) return;
		
		//Posting attachments if there are any
		status = "Publishing attachment(s)...";
		// Attachments are posted before links are rewritten, and replaceLinks receives the same
		// request bean that postAttachments has just handled.
		zAttachmentsService.postAttachments(zPagePublishRequest, page, htmlBody);		
		
		//Replacing links
		htmlBody = zAttachmentsService.replaceLinks(htmlBody, zPagePublishRequest);
		
		//Posting translations
		status = "Publishing translation(s)...";
		// Translations are sent in the bean's order. The first failure returns, leaving later
		// locales unsent and without their own error flag.
		for(ZendeskTranslationBean zTrans : zendeskPublishRequest.getTranslations()) {
			
			// Each locale's link replacement runs on the original body, not on the output of the
			// previous locale.
			String localeBody = zLinkService.replaceLinks(page, htmlBody, zTrans.getLocale(), "", true);
			
			Map<String, Object> mapTranslationBody = new HashMap<String, Object>();
			Map<String, Object> translation = new HashMap<String, Object>();
			translation.put("body", localeBody);
			translation.put("title", page.getTitle());
			translation.put("draft", zTrans.isDraft());
			translation.put("locale", zTrans.getLocale());
			mapTranslationBody.put("translation", translation);
			
			// Both a PUT and a fresh POST are built on each pass so that the finally block can
			// release both, whichever one was used.
			HttpPut put = new HttpPut();
			post = new HttpPost();
			try {
				
				HttpResponse response = null;
				// The default locale updates the article's existing translation with a PUT; other
				// locales create one with a POST. With default "en-us" and translations en-us and
				// de, en-us goes to PUT /articles/{id}/translations/en-us.json and de to POST
				// /articles/{id}/translations.json.
				if (zTrans.getLocale().equals(zcb.getZendeskLocales().getDefault_locale())) {
					response = zRequestService.put(put,
							"/articles/" + zendeskPublishRequest.getArticleId() + "/translations/" + zTrans.getLocale() + ".json", 
							mapTranslationBody);
				}else{
					response = zRequestService.post(post,
							"/articles/" + zendeskPublishRequest.getArticleId() + "/translations.json", 
							mapTranslationBody);
				}
				int responseCode = response.getStatusLine().getStatusCode();
				
				String jsonString = EntityUtils.toString(response.getEntity());
				logger.debug("Creating Translation response code:" + responseCode);
				logger.debug("body:" + jsonString);
				if (responseCode == 201 || responseCode == 200) {
					Map<String, Object> jsonObj = new HashMap<String, Object>();
					ObjectMapper mapper = new ObjectMapper();
					jsonObj = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {});
					
					Map<String , Object> updatedTranslation = (Map<String,Object>) jsonObj.get("translation");
					
					String strTranslationId = updatedTranslation.get("id") + "";
					Long translationId = Long.parseLong(strTranslationId);
					
					// The translation id is kept for the publication records written by
					// storeContentProperties.
					zTrans.setTranslationId(translationId);
					zTrans.setError(false);
					
				} else {
					// A rejected translation flags both the translation and the whole request,
					// then stops the loop.
					String message = "Unable to publish translation at this moment, " + 
								response.getStatusLine().getReasonPhrase() + "(" + responseCode + ")";
					zTrans.setError(true);
					zendeskPublishRequest.setError(true);
					zendeskPublishRequest.setErrorMessage(message);
					zTrans.setErrorMessage(message);
						return;
				}
			} catch(Exception exe) {
				zTrans.setError(true);
				zendeskPublishRequest.setError(true);
				zendeskPublishRequest.setErrorMessage(exe.getMessage());
				zTrans.setErrorMessage(exe.getMessage());
				return;
			} finally {
				put.releaseConnection();
				post.releaseConnection();
			}
		}
	}

	/**
	 * Persists the outcome held on the request bean. The article property is written only without
	 * a request error, the attachments property only when there is at least one attachment, and
	 * the publications property only for error-free translations. A history record is appended
	 * unless the publication came from a bulk run.
	 */
	@Override
	public void storeContentProperties(ZPagePublishBean zPagePublishRequest, Page page) throws Exception {
		
		ZendeskPublishBean zendeskPublishRequest = (ZendeskPublishBean) zPagePublishRequest;
		
		status = "Storing content properties...";
		
		// One date and one transaction id are shared by every publication and history record
		// written in this call, tying them to a single publish action.
		Date publicationDate = new Date();
		UUID transactionId = UUID.randomUUID();
		
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		
		List<HistoryTranslationBean> publishedLocales = new LinkedList<HistoryTranslationBean>();
		
		if (!zPagePublishRequest.isError()) {
			ZendeskArticlePropertyBean articleBean = new ZendeskArticlePropertyBean.Builder()
					.articleId(Long.toString(zendeskPublishRequest.getArticleId()))
					.sectionId(Long.toString(zendeskPublishRequest.getSectionId()))
					.pageId(Long.toString(zendeskPublishRequest.getPageId()))
					.build();

			// This is the property that the "free" branch of targetParticularCreateMeta reads back
			// to preselect the article and section.
			zPropertyStorageManager.getPropertyStorageAccessor().setArticle(page.getIdAsString(), articleBean);
		}
		
		// Prevents writing an attachments property with no entries.
		boolean writeAttachments = false;
		ZendeskAttachmentsPropertyBean.Builder attsBeanBuilder = new ZendeskAttachmentsPropertyBean.Builder();
		for(ZPublishedAttachmentBean zpublishedAttach : zPagePublishRequest.getAttachments()) {
			
			writeAttachments = true;
			ZendeskAttachmentBean attBean = new ZendeskAttachmentBean.Builder()
					.confluenceAttachmentId(Long.toString(zpublishedAttach.getConfluenceAttachmentId()))
					.zendeskAttachmentId(zpublishedAttach.getExternalAttachmentId()).build();
			
			attsBeanBuilder.addAttachment(attBean);	
		}
		
		if (writeAttachments) {
			ZendeskAttachmentsPropertyBean attsBean = attsBeanBuilder.build();
			zPropertyStorageManager.getPropertyStorageAccessor().setAttachments(page.getIdAsString(), attsBean);
		}
		
		ZendeskPublicationsPropertyBean.Builder publicationBuilder = new ZendeskPublicationsPropertyBean.Builder();
		
		boolean writePublications = false;
		for(ZendeskTranslationBean zTranslation : zendeskPublishRequest.getTranslations()) {
			
			// Bulk runs upsert a status row for every translation, failed ones included, passing
			// the translation's error message.
			if (zendeskPublishRequest.isFromBulk()){
				bulkPublicationStatusEntityService.zendeskUpsert(
						Long.toString(page.getSpace().getId()),
						Long.toString(page.getId()),
						Long.toString(zendeskPublishRequest.getArticleId()),
						zTranslation.getLocale(),
						Long.toString(zTranslation.getTranslationId()),
						zTranslation.getErrorMessage(),  
						"AS_BLANK");
			}
			
			
			// History lists every locale that was attempted, with its draft and error flags.
			publishedLocales.add(new HistoryTranslationBean(
					zTranslation.getLocale(), 
					zTranslation.isDraft(), 
					zTranslation.isError(), 
					zTranslation.getErrorMessage()));
			
			// Only successful translations get publication entries; if none succeed, no
			// publications property is written in this call.
			if (!zTranslation.isError()){
				writePublications |= true;
				ZendeskPublicationBean pubBean = new ZendeskPublicationBean.Builder()
						.locale(zTranslation.getLocale())
						.lastPublishedVersion(Integer.toString(page.getVersion()))
						.publishedBy(user != null?user.getName():"Anonymous")
						.publishedDate(publicationDate)
						.transactionId(transactionId)
						.translationId(Long.toString(zTranslation.getTranslationId()))
						.updatedDate(publicationDate)
						.build();

				publicationBuilder.addPublication(pubBean);
			}
		}
		
		if (writePublications) {
			zPropertyStorageManager.getPropertyStorageAccessor().setPublications(page.getIdAsString(), publicationBuilder.build());
		}
		
		// Bulk publications end here, so their history is not appended.
		if (zendeskPublishRequest.isFromBulk()) return;
		
		HistoryRecordBean hreBean = new HistoryRecordBean.Builder()
				.actionDate(publicationDate)
				.transactionId(transactionId)
				.user(user != null?user.getName():"Anonymous")
				.version(Integer.toString(page.getVersion()))
				.target(Target.ZENDESK.getName())
				.action("PUBLISH")
				.translations(publishedLocales)
				.build();
		
		// History is created on the first publication and appended to afterwards, then the whole
		// bean is written back.
		HistoryPropertyBean hbean = (HistoryPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getHistory(page.getIdAsString());
		if (hbean == null) {
			hbean = new HistoryPropertyBean.Builder().addHistoryRecord(hreBean).build();
		}else{
			hbean.addHistoryRecord(hreBean);
		}
		
		zPropertyStorageManager.getPropertyStorageAccessor().setHistory(page.getIdAsString(), hbean);
	}

	/**
	 * Rebuilds a request bean from the stored article id and the history, for displaying the last
	 * Zendesk publication. It expects both properties to exist and returns null when no Zendesk
	 * "PUBLISH" record is found.
	 */
	@Override
	public ZPagePublishBean buildSummary(Page page) throws Exception {
		ZendeskPublishBean zendeskPublishRequest = new ZendeskPublishBean();
		
		ZendeskArticlePropertyBean articleBean = (ZendeskArticlePropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getArticle(page.getIdAsString());
		HistoryPropertyBean hbean = (HistoryPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getHistory(page.getIdAsString());
		
		zendeskPublishRequest.setArticleId(Long.parseLong(articleBean.getArticleId()));
		
		Collection<HistoryRecordBean> history = hbean.getHistory();
		
		Iterator<HistoryRecordBean> itr = history.iterator();
		HistoryRecordBean lastEntryHistory = null;
		
		// The whole collection is scanned and each match overwrites the previous one, so the last
		// matching record in iteration order wins.
		while(itr.hasNext()) {
			HistoryRecordBean entryHistory = itr.next();
				if (entryHistory.getTarget().equals(Target.ZENDESK.getName())){
					if (entryHistory.getAction().equals("PUBLISH") || entryHistory.getAction().equals("PUBLISH")) {
						lastEntryHistory = entryHistory;
					}
				}
		}
		
		if (lastEntryHistory != null) {
			zendeskPublishRequest.setError(lastEntryHistory.isError());
			zendeskPublishRequest.setErrorMessage(lastEntryHistory.getErrorMessage());
			for (HistoryTranslationBean htranslation : lastEntryHistory.getTranslations()) {
				ZendeskTranslationBean translation = new ZendeskTranslationBean();
				translation.setLocale(htranslation.getLocale());
				translation.setError(htranslation.isError());
				translation.setErrorMessage(htranslation.getErrorMessage());
				// Each locale gets its public article URL, built from the configured credentials.
				translation.setUrl(ZendeskPublishUtils.getZendeskUrl(zSettingsService.getCredentials(), htranslation.getLocale(), articleBean.getArticleId()));
				zendeskPublishRequest.addTranslation(translation);
			}
		}else return null;
		return zendeskPublishRequest;
	}

	/**
	 * Returns null without making any request.
	 */
	@Override
	public JSONObject getAndValidateLicense() throws Exception {
		return null;
	}

	
	/**
	 * Sets or clears the draft flag of one article translation with a PUT. On a 200 or 201
	 * response, a MAKE_PUBLIC history record carrying the locale and the new draft value is
	 * appended. A rejected status is reported through the returned bean, while exceptions
	 * propagate to the caller.
	 */
	public ZendeskDraftResponse changeDraftFlag(long pageId, long articleId, String locale, boolean draft) throws Exception {
		
		ZendeskDraftResponse zrd = new ZendeskDraftResponse();
		Page page = pageManager.getPage(pageId);
		
		// An unknown page id fails before any request is sent.
		if (page == null) {
			throw new Exception("Invalid page Id");
		}
		
		Map<String, Object> mapTranslationBody = new HashMap<String, Object>();
		Map<String, Object> translation = new HashMap<String, Object>();
		// The request body carries only the draft field.
		translation.put("draft", draft);
		mapTranslationBody.put("translation", translation);
		HttpPut put = new HttpPut();
		try {
			HttpResponse response = zRequestService.put(put,
					"/articles/" + articleId + "/translations/" + locale + ".json", mapTranslationBody);
			int responseCode = response.getStatusLine().getStatusCode();
			
			String jsonString = EntityUtils.toString(response.getEntity());
			logger.debug("Updating Translation response code:" + responseCode);
			logger.debug("body:" + jsonString);
			if (responseCode == 201 || responseCode == 200) {
				zrd.setError(false);
				
				// History is written only after the remote update has succeeded.
				Date publicationDate = new Date();
				UUID transactionId = UUID.randomUUID();
				
				ConfluenceUser user = AuthenticatedUserThreadLocal.get();
				
				List<HistoryTranslationBean> publishedLocales = new LinkedList<HistoryTranslationBean>();
				
				publishedLocales.add(new HistoryTranslationBean(
						locale, 
						draft));
				
				HistoryRecordBean hreBean = new HistoryRecordBean.Builder()
						.actionDate(publicationDate)
						.transactionId(transactionId)
						.user(user != null?user.getName():"Anonymous")
						.version(Integer.toString(page.getVersion()))
						.target(Target.ZENDESK.getName())
						.action(HistoryRecordBean.Actions.MAKE_PUBLIC)
						.translations(publishedLocales)
						.build();
				
				HistoryPropertyBean hbean = (HistoryPropertyBean) zPropertyStorageManager.getPropertyStorageAccessor().getHistory(page.getIdAsString());
				if (hbean == null) {
					hbean = new HistoryPropertyBean.Builder().addHistoryRecord(hreBean).build();
				}else{
					hbean.addHistoryRecord(hreBean);
				}
				
				zPropertyStorageManager.getPropertyStorageAccessor().setHistory(page.getIdAsString(), hbean);
				
			} else {
				String message = "Unable to publish translation at this moment, " + 
							response.getStatusLine().getReasonPhrase() + "(" + responseCode + ")";
				zrd.setError(true);
				zrd.setErrorMessage(message);
			}
		} finally {
			put.releaseConnection();
		}
		
		return zrd;
	}

	
	/**
	 * Looks up the section, then its category, making two requests, and returns
	 * "category/section", for example "Billing/Invoices". It throws if either lookup returns
	 * nothing.
	 */
	public String getCategoryDescription(long lSectionId) throws Exception {
			
		Map<String, Object> section = ZendeskPublishUtils.getSection(lSectionId, zRequestService);
		String sectionName = "";
		String categoryId = "";
		
		if (section != null) {
			sectionName =  (String) section.get("name");
			categoryId = section.get("category_id") + "";
			Map<String, Object> category = ZendeskPublishUtils.getCategory(categoryId, zRequestService);
			String categoryName = "";
			if (category != null) {
				categoryName = (String) category.get("name");
				
				return categoryName + "/" + sectionName;
				
			}else{
				throw new Exception("Unable to retrieve Category at this moment");
			}
			
		}else{
			throw new Exception("Unable to retrieve Section at this moment");
		}
		
	}
}
