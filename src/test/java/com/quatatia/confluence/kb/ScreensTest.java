/*
 * Checks the admin and space screens, web items, REST counts, the CQL field and the stylesheet as
 * the running host serves them. screen() fetches a page and fails on any status other than 200,
 * and form() posts URL-encoded forms with the same fixed authorization header. published() writes
 * the article and publications properties directly through ZPropertyStorageAccessor, so counts,
 * CQL and web items can be checked without any Salesforce records. shows() reaches each condition
 * bean's shouldDisplay by reflection, so every branch can be driven with a chosen context.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.quatatia.confluence.kb.salesforce.conditions.HasArticlePropertyBeanCondition;
import com.quatatia.confluence.kb.salesforce.conditions.HasHistoryPropertyBeanCondition;
import com.quatatia.confluence.kb.salesforce.conditions.HasUnpublishedChangesCondition;
import com.quatatia.confluence.kb.salesforce.conditions.IsSalesforceConnectedCondition;
import com.quatatia.confluence.kb.salesforce.conditions.NotHasUnpublishedChangesCondition;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationBean;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforcePublicationsPropertyBean;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.beans.HistoryPropertyBean;
import com.quatatia.confluence.kb.storage.beans.HistoryRecordBean;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

/** The screens as the start renders them (the processes screen is in BackupRestoreTest), the web items, the search fields and the CSS. */
class ScreensTest extends SalesforceTestBase {

	static final String AUTH = "/admin/knowledge-bridge/salesforceAuthentication.action";
	static final String CREDENTIALS = "/admin/knowledge-bridge/salesforceOAuthCredentials.action";
	static final String GENERAL = "/admin/knowledge-bridge/generalSettings.action";

	/**
	 * The body is passed as the assertion message, so a failing screen shows what it rendered.
	 */
	static String screen(String path) throws Exception {
		HttpResponse<String> response = call("GET", path, null);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * Uses the shared client with a fixed Basic authorization header and posts the body as
	 * application/x-www-form-urlencoded.
	 */
	static HttpResponse<String> form(String path, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("Authorization", "Basic YWRtaW46eA==")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Only the domain is encoded, so key and secret must not contain characters that have a
	 * meaning in a form body.
	 */
	static void saveCredentials(String key, String secret, String domain) throws Exception {
		form(CREDENTIALS, "action=save&consumerKey=" + key + "&consumerSecret=" + secret + "&customDomain=" + enc(domain));
	}

	/** the page made "published" through the plug-in's own property accessor, its default-language publication at a version and date */
	static void published(String pageId, String version, String day) throws Exception {
		ZPropertyStorageAccessor accessor = host.getBean(ZPropertyStorageAccessor.class);
		SalesforceArticlePropertyBean article = new SalesforceArticlePropertyBean();
		// The knowledge article id is built from the page id, so each page gets its own id.
		article.setKnowledgeArticleId("kA0" + pageId);
		accessor.setArticle(pageId, article);
		SalesforcePublicationBean publication = new SalesforcePublicationBean();
		publication.setLanguage("en_US");
		publication.setLastPublishedVersion(version);
		SalesforcePublicationsPropertyBean publications = new SalesforcePublicationsPropertyBean();
		publications.setPublications(List.of(publication));
		// Timestamp.valueOf needs the day in yyyy-mm-dd form; the time is always noon.
		publications.setPublishedDate(Timestamp.valueOf(day + " 12:00:00"));
		accessor.setPublications(pageId, publications);
	}

	static List<String> pageItems(String spaceKey, String pageId) throws Exception {
		List<String> keys = new ArrayList<>();
		// The root path with spaceKey and pageId answers the web items as a JSON array; only keys
		// starting with kb-page- are kept.
		for (JsonNode item : json(call("GET", "/?spaceKey=" + spaceKey + "&pageId=" + pageId, null))) {
			if (item.path("key").getTextValue().startsWith("kb-page-")) {
				keys.add(item.path("key").getTextValue());
			}
		}
		return keys;
	}

	@Test
	void connectionScreenSignsInThroughItsLinkAndShowsTheUser() throws Exception {
		saveCredentials(KEY, "standin-consumer-secret", host.getSalesforceUrl());
		// Reads the sign-in link's href from the connection screen.
		Matcher link = Pattern.compile("id=\"signIn\" href=\"([^\"]+)\"").matcher(screen(AUTH));
		assertTrue(link.find());
		// The href is HTML-escaped, so &amp; is turned back into & before the URL is used.
		String authorize = link.group(1).replace("&amp;", "&");
		// The link must carry the saved key, the encoded callback URL and the scope "api
		// refresh_token" with its space percent-encoded.
		assertTrue(authorize.startsWith(host.getSalesforceUrl() + "/services/oauth2/authorize?response_type=code&client_id=" + KEY + "&redirect_uri="
				+ enc(host.getBaseUrl() + "/plugins/servlet/oauth/_callback") + "&scope=api%20refresh_token"), authorize);
		// Following the authorize URL yields the callback URL, and calling that yields the
		// redirect to the admin screen.
		String callback = sf("GET", authorize.substring(host.getSalesforceUrl().length())).headers().firstValue("Location").get();
		String back = call("GET", callback.substring(host.getBaseUrl().length()), null).headers().firstValue("Location").get();
		// The redirect may be absolute, so everything before /admin/ is cut off.
		String shown = screen(back.substring(back.indexOf("/admin/")));
		assertTrue(shown.contains("Salesforce account login successful."));
		assertTrue(shown.contains("id=\"loggedUser\">Integration User (integration@example.org)<"));
		assertTrue(shown.contains("id=\"defaultLanguage\">en_US<"));
		// Preview credentials are saved with only a key and a domain, without a secret.
		assertTrue(form(AUTH, "action=preview_save&previewConsumerKey=k2&previewCustomDomain=" + enc(host.getSalesforceUrl())).body()
				.contains("Preview OAuth Credentials saved successfully."));
		assertTrue(screen(AUTH).contains("id=\"consumerKey\">k2<"));
		// The stored secret is never written into the form; the placeholder use_stored_value
		// stands in its place.
		assertTrue(screen(CREDENTIALS).contains("name=\"consumerSecret\" value=\"use_stored_value\""));
	}

	@Test
	void credentialsScreenKeepsStoredValuesBehindThePlaceholder() throws Exception {
		// The domain is sent with a trailing slash, and the screen below shows it without one.
		String saved = form(CREDENTIALS, "action=save&consumerKey=k1&consumerSecret=s1&customDomain=" + enc(host.getSalesforceUrl() + "/")).body();
		assertTrue(saved.contains("OAuth Credentials saved successfully."));
		assertTrue(saved.contains("name=\"consumerKey\" value=\"use_stored_value\""));
		assertTrue(saved.contains("value=\"" + host.getSalesforceUrl() + "\""));
		// Submitting the placeholders leaves the stored key and secret unchanged, so k1 remains.
		saveCredentials("use_stored_value", "use_stored_value", host.getSalesforceUrl());
		assertTrue(screen(AUTH).contains("id=\"consumerKey\">k1<"));
		// action=return answers with a redirect to the connection screen.
		assertTrue(form(CREDENTIALS, "action=return").headers().firstValue("Location").get().endsWith(AUTH));
	}

	@Test
	void generalSettingsScreenSavesFieldsOfTheArticleType() throws Exception {
		connect();
		assertTrue(form(GENERAL, "action=save&articleBody=Body__c&relatedPageId=ConfluencePageId__c").body().contains("value=\"ConfluencePageId__c\" selected"));
		// With empty values the article body falls back to Body__c, while the related page field
		// keeps its empty option selected.
		String cleared = form(GENERAL, "action=save&articleBody=&relatedPageId=").body();
		assertTrue(cleared.contains("value=\"Body__c\" selected"));
		assertTrue(cleared.contains("value=\"\" selected"));
	}

	@Test
	void spaceSettingsScreenShowsTheStoredSettings() throws Exception {
		// publishingSpace sends no behavior, and the screen shows free.
		publishingSpace("SS");
		String shown = screen("/spaces/knowledge-bridge/spaceSettings.action?key=SS");
		assertTrue(shown.contains("id=\"enabled\">true<"));
		assertTrue(shown.contains("id=\"behavior\">free<"));
		assertTrue(shown.contains("id=\"groups\">confluence-administrators<"));
	}

	@Test
	void unconfiguredSpaceOpensTheWizardWithItsGroups() throws Exception {
		space("WS");
		// A space without settings is redirected to the wizard instead of the settings screen.
		String wizard = call("GET", "/spaces/knowledge-bridge/spaceSettings.action?key=WS", null).headers().firstValue("Location").get();
		assertTrue(wizard.endsWith("/spaces/knowledge-bridge/spaceSettingsWizard.action?key=WS"));
		String shown = screen(wizard.substring(host.getBaseUrl().length()));
		assertTrue(shown.contains("id=\"key\">WS<"));
		assertTrue(shown.contains("value=\"writers\""));
	}

	@Test
	void publishingModeIsTheStoredBehaviourElseTheGivenOne() throws Exception {
		publishingSpace("UP");
		// The stored behaviour free wins over mode=labels; the unconfigured space UN shows the
		// given mode.
		assertTrue(screen("/spaces/knowledge-bridge/updateProperties.action?key=UP&mode=labels").contains("id=\"mode\">free<"));
		space("UN");
		assertTrue(screen("/spaces/knowledge-bridge/updateProperties.action?key=UN&mode=labels").contains("id=\"mode\">labels<"));
	}

	@Test
	void bulkScreenOpensOnlyWithSalesforceConnected() throws Exception {
		publishingSpace("BK");
		connect();
		// With Salesforce connected the bulk screen shows its start button; after logout it shows
		// a message instead.
		assertTrue(screen("/spaces/knowledge-bridge/bulkSpace.action?key=BK").contains("onclick=\"start()\""));
		call("POST", "/rest/kb/1.0/auth/logout/?isPreview=false", null);
		assertTrue(screen("/spaces/knowledge-bridge/bulkSpace.action?key=BK").contains("Salesforce is not connected"));
	}

	@Test
	void publishedPagesAreCounted() throws Exception {
		space("PC");
		String id = page("PC", "Counted");
		// The total is read before and after, so pages counted by other tests don't matter; only
		// the increase by 1 is checked.
		int before = Integer.parseInt(call("GET", "/rest/kb/1.0/sfdc-utils/totalPublishedPages", null).body());
		published(id, "1", "2024-05-01");
		assertEquals(before + 1, Integer.parseInt(call("GET", "/rest/kb/1.0/sfdc-utils/totalPublishedPages", null).body()));
	}

	@Test
	void styleServletServesScopedCssWithTheIconFont() throws Exception {
		HttpResponse<String> css = call("GET", "/plugins/servlet/knowledge-bridge/style.css", null);
		// startsWith allows a charset to follow the media type.
		assertTrue(css.headers().firstValue("Content-Type").get().startsWith("text/css"));
		assertTrue(css.body().contains(".wiki-content ul, .wiki-content ol"));
		assertTrue(css.body().contains("@font-face"));
	}

	@Test
	void cqlFindsPagesByPublishedDate() throws Exception {
		space("CQ");
		String id = page("CQ", "Dated");
		published(id, "1", "2024-05-01");
		CQLSearchService search = host.getBean(CQLSearchService.class);
		// The publication date at noon counts as on or after its day, and a day earlier as the
		// upper bound finds nothing.
		assertEquals(1, search.searchContent("space = CQ and sfPublishedDate >= \"2024-05-01\"", new SimplePageRequest(0, 10)).totalSize());
		assertEquals(0, search.searchContent("space = CQ and sfPublishedDate <= \"2024-04-30\"", new SimplePageRequest(0, 10)).totalSize());
	}

	@Test
	void pageItemsFollowThePublicationState() throws Exception {
		connect();
		publishingSpace("WI");
		String id = page("WI", "Items");
		// A page with no publications offers only the publish item.
		assertEquals(List.of("kb-page-publish"), pageItems("WI", id));
		published(id, "1", "2024-05-01");
		// The last published version "1" equals the page's version, so the page is up to date.
		assertEquals(List.of("kb-page-up-to-date"), pageItems("WI", id));
		// Editing raises the page to version 2, which no longer matches, so the update item
		// appears.
		call("PUT", "/rest/api/content/" + id, "{\"title\":\"Items\",\"body\":{\"storage\":{\"value\":\"<p>changed</p>\"}}}");
		assertEquals(List.of("kb-page-update"), pageItems("WI", id));
	}

	@Test
	void conditionBranches() throws Exception {
		connect();
		publishingSpace("CB");
		Page page = host.getBean(PageManager.class).getPage(Long.parseLong(page("CB", "Branches")));
		WebInterfaceContext onPage = new WebInterfaceContext(null, page.getSpace(), page);
		// A context without a page tests the branch where conditions have no page to read.
		WebInterfaceContext noPage = new WebInterfaceContext(null, page.getSpace(), null);
		assertFalse(shows(HasArticlePropertyBeanCondition.class, noPage));
		// A page that was never published has no unpublished changes, and the negated condition is
		// false as well.
		assertFalse(shows(HasUnpublishedChangesCondition.class, onPage));
		assertFalse(shows(NotHasUnpublishedChangesCondition.class, onPage));
		HistoryRecordBean failed = new HistoryRecordBean();
		failed.setError(true);
		HistoryPropertyBean history = new HistoryPropertyBean();
		history.addHistoryRecord(failed);
		host.getBean(ZPropertyStorageAccessor.class).setHistory(page.getIdAsString(), history);
		// A history whose only record failed does not count as having history.
		assertFalse(shows(HasHistoryPropertyBeanCondition.class, onPage));
		// The second record is not marked as an error, so the condition now holds; the property is
		// written again so the stored value changes.
		history.addHistoryRecord(new HistoryRecordBean());
		host.getBean(ZPropertyStorageAccessor.class).setHistory(page.getIdAsString(), history);
		assertTrue(shows(HasHistoryPropertyBeanCondition.class, onPage));
		assertTrue(shows(IsSalesforceConnectedCondition.class, onPage));
		call("POST", "/rest/kb/1.0/auth/logout/?isPreview=false", null);
		assertFalse(shows(IsSalesforceConnectedCondition.class, onPage));
	}

	/** shouldDisplay of the condition instance the start made for the descriptor's web items */
	static boolean shows(Class<? extends BaseConfluenceCondition> type, WebInterfaceContext context) throws Exception {
		// The method is looked up on BaseConfluenceCondition and made accessible so it can be
		// called whatever its access level.
		Method shouldDisplay = BaseConfluenceCondition.class.getDeclaredMethod("shouldDisplay", WebInterfaceContext.class);
		shouldDisplay.setAccessible(true);
		// host.getBean(type) answers the condition instance that the host registered for the web
		// items.
		return (Boolean) shouldDisplay.invoke(host.getBean(type), context);
	}
}
