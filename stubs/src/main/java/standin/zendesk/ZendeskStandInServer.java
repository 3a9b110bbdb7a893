// Stand-in for the Zendesk Help Center server: the REST calls the plug-in makes, over a JSON data file.
package standin.zendesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Categories, sections, locales, the user and the existing articles come from the data file;
 * articles and translations are then changed by the calls. Every call needs Basic auth
 * "{email}/token:{apiToken}" of the file's user, else 401.
 */
public class ZendeskStandInServer {

	private static final String HC = "/api/v2/help_center";
	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private final Map<String, Object> user;
	private final String defaultLocale;
	private final List<Object> locales;
	private final List<Map<String, Object>> categories;
	private final List<Map<String, Object>> sections;
	private final Map<Long, Map<String, Object>> articles = new LinkedHashMap<>();
	private final Map<Long, List<Map<String, Object>>> translations = new HashMap<>();
	private final AtomicLong ids = new AtomicLong(10000);

	@SuppressWarnings("unchecked")
	private ZendeskStandInServer(int port, Map<String, Object> data) throws IOException {
		user = (Map<String, Object>) data.get("user");
		defaultLocale = (String) data.get("default_locale");
		locales = (List<Object>) data.get("locales");
		categories = (List<Map<String, Object>>) data.get("categories");
		sections = (List<Map<String, Object>>) data.get("sections");
		for (Map<String, Object> article : (List<Map<String, Object>>) data.get("articles")) {
			List<Map<String, Object>> articleTranslations = (List<Map<String, Object>>) article.remove("translations");
			long id = number(article.get("id"));
			articles.put(id, article);
			translations.put(id, new ArrayList<>());
			for (Map<String, Object> translation : articleTranslations) {
				translation.put("id", ids.incrementAndGet());
				translations.get(id).add(translation);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	@SuppressWarnings("unchecked")
	public static ZendeskStandInServer start(int port) throws IOException {
		String property = System.getProperty("standin.zendesk.data");
		try (InputStream in = property != null ? Files.newInputStream(Paths.get(property))
				: ZendeskStandInServer.class.getClassLoader().getResourceAsStream("standin/zendesk-data.json")) {
			return new ZendeskStandInServer(port, JSON.readValue(in, Map.class));
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			exchange.getResponseHeaders().add("X-Zendesk-Origin-Server", "standin");
			String expected = user.get("email") + "/token:" + user.get("apiToken");
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)))) {
				send(exchange, 401, Map.of("error", "Couldn't authenticate you"));
				return;
			}
			route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
		} catch (Exception e) {
			send(exchange, 500, Map.of("error", String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void route(HttpExchange exchange, String method, String path) throws IOException {
		Matcher m;
		if (path.equals("/api/v2/users/me.json")) {
			Map<String, Object> me = new LinkedHashMap<>(user);
			me.remove("apiToken");
			// The id is always 1 and the photo always null in this stub, whereas Zendesk returns
			// the authenticated user's own values.
			me.put("id", 1);
			me.put("photo", null);
			send(exchange, 200, Map.of("user", me));
		} else if (path.equals(HC + "/locales.json")) {
			send(exchange, 200, Map.of("locales", locales, "default_locale", defaultLocale));
		} else if (path.equals(HC + "/categories.json")) {
			// The request method is ignored here, so a POST gets the category list back, while a
			// POST to this path in Zendesk creates a category.
			send(exchange, 200, page(exchange, "categories", filled(categories, "categories")));
		} else if ((m = match("/categories/(\\d+)/sections\\.json", path)) != null) {
			long categoryId = Long.parseLong(m.group(1));
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> section : filled(sections, "sections")) {
				if (number(section.get("category_id")) == categoryId) {
					found.add(section);
				}
			}
			send(exchange, 200, page(exchange, "sections", found));
		} else if ((m = match("/sections/(\\d+)\\.json", path)) != null) {
			sendOne(exchange, "section", find(filled(sections, "sections"), m.group(1)));
		} else if ((m = match("/categories/(\\d+)\\.json", path)) != null) {
			sendOne(exchange, "category", find(filled(categories, "categories"), m.group(1)));
		} else if ((m = match("/articles/(\\d+)\\.json", path)) != null) {
			long id = Long.parseLong(m.group(1));
			Map<String, Object> article = articles.get(id);
			if (article == null) {
				send(exchange, 404, Map.of("error", "RecordNotFound"));
			} else if (method.equals("PUT")) {
				article.putAll((Map<String, Object>) body(exchange).get("article"));
				send(exchange, 200, Map.of("article", article));
			} else {
				send(exchange, 200, Map.of("article", article));
			}
		} else if ((m = match("/articles/(\\d+)/translations(?:/([A-Za-z-]+))?\\.json", path)) != null) {
			translation(exchange, method, Long.parseLong(m.group(1)), m.group(2));
		} else {
			send(exchange, 404, Map.of("error", "InvalidEndpoint"));
		}
	}

	@SuppressWarnings("unchecked")
	private void translation(HttpExchange exchange, String method, long articleId, String locale) throws IOException {
		List<Map<String, Object>> list = translations.get(articleId);
		if (list == null || !articles.containsKey(articleId)) {
			send(exchange, 404, Map.of("error", "RecordNotFound"));
			return;
		}
		// A GET with a locale in the path still returns the whole paged list in this stub, whereas
		// Zendesk returns only that locale's translation.
		if (method.equals("GET")) {
			send(exchange, 200, page(exchange, "translations", list));
			return;
		}
		Map<String, Object> input = (Map<String, Object>) body(exchange).get("translation");
		String wanted = locale != null ? locale : (String) input.get("locale");
		Map<String, Object> existing = null;
		for (Map<String, Object> translation : list) {
			if (translation.get("locale").equals(wanted)) {
				existing = translation;
			}
		}
		if (method.equals("PUT") && existing != null) {
			existing.putAll(input);
			existing.put("locale", wanted);
			send(exchange, 200, Map.of("translation", existing));
		} else {
			// A POST never creates a translation in this stub: a new locale gets 404 and an
			// existing one gets 400, whereas Zendesk creates the translation on POST.
			send(exchange, existing == null ? 404 : 400, Map.of("error", existing == null ? "RecordNotFound" : "RecordInvalid"));
		}
	}

	/**
	 * Copies with the fields Zendesk adds to categories and sections.
	 */
	private List<Map<String, Object>> filled(List<Map<String, Object>> records, String kind) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> record : records) {
			Map<String, Object> copy = new LinkedHashMap<>(record);
			copy.putIfAbsent("locale", defaultLocale);
			copy.putIfAbsent("source_locale", defaultLocale);
			copy.putIfAbsent("outdated", false);
			copy.put("url", getUrl() + HC + "/" + kind + "/" + record.get("id") + ".json");
			copy.put("html_url", getUrl() + "/hc/" + defaultLocale + "/" + kind + "/" + record.get("id"));
			result.add(copy);
		}
		return result;
	}

	private Map<String, Object> page(HttpExchange exchange, String key, List<Map<String, Object>> all) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		int perPage = Integer.parseInt(query.getOrDefault("per_page", "30"));
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		int from = Math.min(all.size(), (page - 1) * perPage);
		int to = Math.min(all.size(), from + perPage);
		Map<String, Object> result = new LinkedHashMap<>();
		result.put(key, new ArrayList<>(all.subList(from, to)));
		result.put("page", page);
		result.put("per_page", perPage);
		result.put("count", all.size());
		URI uri = exchange.getRequestURI();
		result.put("next_page", to < all.size() ? getUrl() + uri.getPath() + "?per_page=" + perPage + "&page=" + (page + 1) : null);
		return result;
	}

	private static Map<String, Object> find(List<Map<String, Object>> records, String id) {
		for (Map<String, Object> record : records) {
			if (number(record.get("id")) == Long.parseLong(id)) {
				return record;
			}
		}
		return null;
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(HC + regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static long number(Object value) {
		return ((Number) value).longValue();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(HttpExchange exchange) throws IOException {
		return JSON.readValue(exchange.getRequestBody(), Map.class);
	}

	private void sendOne(HttpExchange exchange, String key, Map<String, Object> record) throws IOException {
		if (record == null) {
			send(exchange, 404, Map.of("error", "RecordNotFound"));
		} else {
			send(exchange, 200, Map.of(key, record));
		}
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
