/*
 * Exercises the Zendesk side of the plug-in against the server at host.getZendeskUrl() with fixed
 * sample categories, sections and article 300. Before each test loggedIn saves the agent's login
 * with the valid token, so every test starts connected even after a test saved a wrong token.
 * Outcomes are checked through the plug-in's zendesk-utils endpoints, by reading the server
 * directly with zendesk(), and through the property accessor of the ZENDESK target. Page ids are
 * sent unquoted where the bean takes a number and as strings in the array endpoints.
 */
package com.quatatia.confluence.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatatia.confluence.kb.salesforce.credentials.SalesforceCredentials;
import com.quatatia.confluence.kb.salesforce.credentials.ZendeskCredentials;
import com.quatatia.confluence.kb.salesforce.storage.beans.SalesforceArticlePropertyBean;
import com.quatatia.confluence.kb.settings.ZSettingsManager;
import com.quatatia.confluence.kb.storage.ZPropertyStorageAccessor;
import com.quatatia.confluence.kb.storage.ZPropertyStorageManager;
import com.quatatia.confluence.kb.target.Target;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskArticlePropertyBean;
import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Zendesk conditions, login, settings, sections and article moves, against the Zendesk stand-in with its sample data. */
class ZendeskTest extends PluginTestBase {

	/**
	 * Saves the login through the admin action with the URL's trailing slash and answers the
	 * rendered screen, which reports either the connected user or the server's error.
	 */
	static String login(String token) throws Exception {
		return call("GET", "/admin/knowledge-bridge/zendeskAuthentication.action?action=save&user=agent@example.com&url="
				+ URLEncoder.encode(host.getZendeskUrl() + "/", StandardCharsets.UTF_8) + "&apiToken=" + token, null).body();
	}

	@BeforeEach
	void loggedIn() throws Exception {
		// Runs before each test, so the wrong token saved in the login test never carries over.
		login("zd-token-1");
	}

	/** the stand-in's own view of its data */
	static JsonNode zendesk(String path) throws Exception {
		// Basic auth in Zendesk's API-token form: the user's email, then "/token", then the token.
		HttpRequest request = HttpRequest.newBuilder(URI.create(host.getZendeskUrl() + "/api/v2/help_center" + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("agent@example.com/token:zd-token-1".getBytes(StandardCharsets.UTF_8))).build();
		return JSON.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	static ZPropertyStorageAccessor zendeskAccessor() throws Exception {
		// The accessor for the ZENDESK target stores and reads Zendesk property beans, unlike the
		// default accessor taken from host.
		return host.getBean(ZPropertyStorageManager.class).getPropertyStorageAccessor(Target.ZENDESK.getName());
	}

	@Test
	void loginTestsTheConnectionAndAWrongTokenGivesTheServersError() throws Exception {
		assertTrue(login("zd-token-1").contains("Connected as Help Agent"));
		String refused = login("wrong");
		// A wrong token shows the server's Unauthorized text and no connected user.
		assertTrue(refused.contains("Unauthorized"));
		assertFalse(refused.contains("Connected as"));
	}

	@Test
	void settingsAreKeptPerTargetWithTheTokenEncrypted() throws Exception {
		ZSettingsManager settings = host.getBean(ZSettingsManager.class);
		ZendeskCredentials credentials = (ZendeskCredentials) settings.getSettingsService(Target.ZENDESK).getCredentials();
		assertEquals("zd-token-1", credentials.getApiToken());
		// The default locale is read from the server when logging in.
		assertEquals("en-us", credentials.getZendeskLocales().getDefault_locale());
		// The encrypted copy must differ from the plain token that getCredentials returns.
		assertNotEquals("zd-token-1", ((ZendeskCredentials) settings.getSettingsService(Target.ZENDESK).getEncryptedCredentials()).getApiToken());
		// The default settings service still holds Salesforce credentials, while only ZENDESK
		// counts as configured.
		assertInstanceOf(SalesforceCredentials.class, settings.getSettingsService().getCredentials());
		assertEquals(List.of(Target.ZENDESK), settings.getConfiguredEnvironments());
	}

	@Test
	void categoriesSectionsAndTheirLabelAreListed() throws Exception {
		JsonNode categories = json(call("GET", "/rest/kb/1.0/zendesk-utils/categories", null));
		assertEquals(2, categories.size());
		assertEquals("Guides", categories.get(0).path("name").getTextValue());
		assertEquals(2, json(call("GET", "/rest/kb/1.0/zendesk-utils/sections/100", null)).path("lstSections").size());
		// The description of section 201 joins the category and section names with "/".
		assertEquals("Guides/Advanced", json(call("GET", "/rest/kb/1.0/zendesk-utils/category-description?sectionId=201", null)).path("description").getTextValue());
	}

	@Test
	void draftFlagOfATranslationIsToggled() throws Exception {
		space("ZF");
		String pageId = page("ZF", "Draft");
		// Sets draft=true on article 300's en-us translation; the server's copy is then read to
		// check it.
		JsonNode response = json(call("PUT", "/rest/kb/1.0/zendesk-utils/change-draft-flag?pageId=" + pageId + "&articleId=300&locale=en-us&draft=true", null));
		assertFalse(response.path("error").getBooleanValue());
		assertTrue(zendesk("/articles/300/translations.json").path("translations").get(0).path("draft").getBooleanValue());
	}

	@Test
	void sectionIsSetThenThePublishedArticleIsMoved() throws Exception {
		space("ZM");
		String pageId = page("ZM", "Moved");
		// The bean is left open so that each call appends its own sectionId and closing brace.
		String bean = "{\"pageId\":" + pageId + ",\"articleId\":300,\"sectionId\":";
		// The first call sets section 200 and the second moves the published article to 201; the
		// page property follows as the string "201".
		call("PUT", "/rest/kb/1.0/zendesk-utils/move-or-stablish-section", bean + "200}");
		assertEquals(200, zendesk("/articles/300.json").path("article").path("section_id").getIntValue());
		call("PUT", "/rest/kb/1.0/zendesk-utils/move-or-stablish-section", bean + "201}");
		assertEquals(201, zendesk("/articles/300.json").path("article").path("section_id").getIntValue());
		assertEquals("201", ((ZendeskArticlePropertyBean) zendeskAccessor().getArticle(pageId)).getSectionId());
	}

	@Test
	void sectionsAndDescendantsMetadataAreSetInBulk() throws Exception {
		space("ZB");
		String one = page("ZB", "One");
		String two = page("ZB", "Two");
		// An empty answer means no page failed.
		assertEquals(0, json(call("PUT", "/rest/kb/1.0/zendesk-utils/stablish-section-bulk?sectionId=210", "[\"" + one + "\",\"" + two + "\"]")).size());
		assertEquals("210", ((ZendeskArticlePropertyBean) zendeskAccessor().getArticle(two)).getSectionId());
		call("PUT", "/rest/kb/1.0/zendesk-utils/remove-section-bulk", "[\"" + one + "\"]");
		// Removing the section drops the page's article property, which then reads as null.
		assertEquals(null, zendeskAccessor().getArticle(one));
		// Descendant metadata is stored separately from the article property, here with category
		// 101.
		call("PUT", "/rest/kb/1.0/zendesk-utils/stablish-section-descendants", "[{\"pageId\":\"" + one + "\",\"categoryId\":\"101\"}]");
		assertEquals("101", ((ZendeskDescendantPropertyBean) zendeskAccessor().getDescendantsMetadata(one)).getCategoryId());
	}

	@Test
	void propertyBeansAreReadAsTheClassesOfTheAccessorsTarget() throws Exception {
		space("ZP");
		String pageId = page("ZP", "Both");
		zendeskAccessor().setArticle(pageId, new ZendeskArticlePropertyBean.Builder().articleId("300").sectionId("200").pageId(pageId).build());
		assertInstanceOf(ZendeskArticlePropertyBean.class, zendeskAccessor().getArticle(pageId));
		// The same page read through the default accessor gives a Salesforce bean, since each
		// accessor reads beans as its own target's class.
		assertInstanceOf(SalesforceArticlePropertyBean.class, host.getBean(ZPropertyStorageAccessor.class).getArticle(pageId));
	}

	@Test
	void zendeskItemShowsOnlyOnFreeSpacePagesWithAnArticle() throws Exception {
		space("ZC");
		// Publishing is enabled without a behaviour, which gives a free space.
		call("POST", "/rest/kb/1.0/wizard/save-config/ZC", "{\"enabled\":true,\"groups\":[\"confluence-administrators\"]}");
		String withArticle = page("ZC", "With");
		String without = page("ZC", "Without");
		// Only this page gets an article property, so only it shows the Zendesk item.
		call("PUT", "/rest/kb/1.0/zendesk-utils/move-or-stablish-section", "{\"pageId\":" + withArticle + ",\"articleId\":300,\"sectionId\":200}");
		assertTrue(call("GET", "/?spaceKey=ZC&pageId=" + withArticle, null).body().contains("kb-page-zendesk"));
		assertFalse(call("GET", "/?spaceKey=ZC&pageId=" + without, null).body().contains("kb-page-zendesk"));
	}
}
