// Stand-in host implementation: the host's content, space and property services (JSON properties with versions) over the in-memory content.
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

public final class StandInApi {

	private StandInApi() {
	}

	static com.atlassian.confluence.api.model.content.Space toApi(Space space) {
		return new com.atlassian.confluence.api.model.content.Space(space.getKey(), space.getName());
	}

	static <T> PageResponse<T> page(List<T> all, PageRequest request) {
		int from = Math.min(request.getStart(), all.size());
		int to = Math.min(from + request.getLimit(), all.size());
		return new PageResponse<>(new ArrayList<>(all.subList(from, to)), to < all.size());
	}

	@Component
	public static class Contents implements ContentService {
		private final HostContent content;
		private final ContentProperties properties;

		public Contents(HostContent content, ContentProperties properties) {
			this.content = content;
			this.properties = properties;
		}

		/** A page as api Content, with its content properties under metadata "properties". */
		Content toApi(Page page) {
			Content result = new Content(ContentId.of(page.getId()), page.getTitle(), StandInApi.toApi(page.getSpace()), new Version(page.getVersion()));
			// Properties are always put in, while Confluence fills metadata.properties only when
			// that expansion is asked for.
			result.getMetadata().put("properties", properties.of(page.getId()));
			return result;
		}

		/**
		 * The expansions are not read.
		 */
		public ContentFinder find(Expansion... expansions) {
			return new Finder(null);
		}

		class Finder implements ContentFinder {
			private final List<ContentId> ids;

			Finder(List<ContentId> ids) {
				this.ids = ids;
			}

			public ParameterContentFinder withId(ContentId id) {
				return new Finder(Collections.singletonList(id));
			}

			public ParameterContentFinder withId(List<ContentId> ids) {
				return new Finder(ids);
			}

			private List<Content> all() {
				List<Page> pages = ids == null ? content.currentPages()
						: ids.stream().map(id -> content.getPage(id.asLong())).filter(p -> p != null && content.isCurrent(p)).collect(Collectors.toList());
				return pages.stream().map(Contents.this::toApi).collect(Collectors.toList());
			}

			public Optional<Content> fetch() {
				return all().stream().findFirst();
			}

			public Content fetchOneOrNull() {
				return fetch().orElse(null);
			}

			/**
			 * The content type is not read, so pages come back even when another type, such as
			 * blog posts, is asked for; Confluence filters by it.
			 */
			public PageResponse<Content> fetchMany(ContentType type, PageRequest request) {
				return page(all(), request);
			}
		}
	}

	@Component
	public static class ContentProperties implements ContentPropertyService {
		private final Map<Long, Map<String, JsonContentProperty>> store = new ConcurrentHashMap<>();

		Map<String, JsonContentProperty> of(long contentId) {
			return new LinkedHashMap<>(store.getOrDefault(contentId, Collections.emptyMap()));
		}

		private static long contentId(JsonContentProperty p) {
			return ((ContentId) p.getContentRef().getIdProperties().get(Content.IdProperties.id)).asLong();
		}

		public ContentPropertyFinder find(Expansion... expansions) {
			return new Finder(null, null);
		}

		public synchronized JsonContentProperty create(JsonContentProperty p) {
			Map<String, JsonContentProperty> props = store.computeIfAbsent(contentId(p), k -> new ConcurrentHashMap<>());
			if (props.containsKey(p.getKey())) {
				throw new BadRequestException("Property " + p.getKey() + " exists");
			}
			JsonContentProperty stored = JsonContentProperty.builder().content(p.getContentRef().get()).key(p.getKey()).value(p.getValue()).version(new Version(1)).build();
			props.put(p.getKey(), stored);
			return stored;
		}

		public synchronized JsonContentProperty update(JsonContentProperty p) {
			JsonContentProperty old = store.getOrDefault(contentId(p), Collections.emptyMap()).get(p.getKey());
			if (old == null) {
				throw new NotFoundException("No property " + p.getKey());
			}
			if (p.getVersion() == null || p.getVersion().getNumber() != old.getVersion().getNumber() + 1) {
				throw new BadRequestException("Version of property " + p.getKey() + " must be " + (old.getVersion().getNumber() + 1));
			}
			store.get(contentId(p)).put(p.getKey(), p);
			return p;
		}

		public synchronized void delete(JsonContentProperty p) {
			store.getOrDefault(contentId(p), new ConcurrentHashMap<>()).remove(p.getKey());
		}

		class Finder implements ContentPropertyFinder {
			private final List<ContentId> ids;
			private final List<String> keys;

			Finder(List<ContentId> ids, List<String> keys) {
				this.ids = ids;
				this.keys = keys;
			}

			public ParameterContentPropertyFinder withContentId(ContentId id) {
				return new Finder(Collections.singletonList(id), keys);
			}

			public ParameterContentPropertyFinder withContentIds(List<ContentId> contentIds) {
				return new Finder(contentIds, keys);
			}

			public ParameterContentPropertyFinder withPropertyKey(String key) {
				return new Finder(ids, Collections.singletonList(key));
			}

			public ParameterContentPropertyFinder withPropertyKeys(List<String> propertyKeys) {
				return new Finder(ids, propertyKeys);
			}

			private List<JsonContentProperty> all() {
				List<JsonContentProperty> result = new ArrayList<>();
				for (long id : ids == null ? new ArrayList<>(store.keySet()) : ids.stream().map(ContentId::asLong).collect(Collectors.toList())) {
					for (JsonContentProperty p : of(id).values()) {
						if (keys == null || keys.contains(p.getKey())) {
							result.add(p);
						}
					}
				}
				return result;
			}

			public JsonContentProperty fetchOneOrNull() {
				List<JsonContentProperty> all = all();
				return all.isEmpty() ? null : all.get(0);
			}

			public PageResponse<JsonContentProperty> fetchMany(PageRequest request) {
				return page(all(), request);
			}
		}
	}

	@Component
	public static class SpaceProperties implements SpacePropertyService {
		private final Map<String, Map<String, JsonSpaceProperty>> store = new ConcurrentHashMap<>();

		public SpacePropertyFinder find(Expansion... expansions) {
			return new Finder(null, null);
		}

		public synchronized JsonSpaceProperty create(JsonSpaceProperty p) {
			Map<String, JsonSpaceProperty> props = store.computeIfAbsent(p.getSpace().getKey(), k -> new ConcurrentHashMap<>());
			if (props.containsKey(p.getKey())) {
				throw new BadRequestException("Property " + p.getKey() + " exists");
			}
			JsonSpaceProperty stored = JsonSpaceProperty.builder().space(p.getSpace()).key(p.getKey()).value(p.getValue()).version(new Version(1)).build();
			props.put(p.getKey(), stored);
			return stored;
		}

		public synchronized JsonSpaceProperty update(JsonSpaceProperty p) {
			JsonSpaceProperty old = store.getOrDefault(p.getSpace().getKey(), Collections.emptyMap()).get(p.getKey());
			if (old == null) {
				throw new NotFoundException("No property " + p.getKey());
			}
			if (p.getVersion() == null || p.getVersion().getNumber() != old.getVersion().getNumber() + 1) {
				throw new BadRequestException("Version of property " + p.getKey() + " must be " + (old.getVersion().getNumber() + 1));
			}
			store.get(p.getSpace().getKey()).put(p.getKey(), p);
			return p;
		}

		public synchronized void delete(JsonSpaceProperty p) {
			store.getOrDefault(p.getSpace().getKey(), new ConcurrentHashMap<>()).remove(p.getKey());
		}

		class Finder implements SpacePropertyFinder {
			private final String spaceKey;
			private final String key;

			Finder(String spaceKey, String key) {
				this.spaceKey = spaceKey;
				this.key = key;
			}

			public SpacePropertyFinder withSpaceKey(String spaceKey) {
				return new Finder(spaceKey, key);
			}

			public SpacePropertyFinder withPropertyKey(String key) {
				return new Finder(spaceKey, key);
			}

			public JsonSpaceProperty fetchOneOrNull() {
				return store.getOrDefault(spaceKey, Collections.emptyMap()).get(key);
			}
		}
	}

	@Component
	public static class Spaces implements SpaceService {
		private final HostContent content;

		public Spaces(HostContent content) {
			this.content = content;
		}

		public SpaceFinder find(Expansion... expansions) {
			// Without withKeys this finder holds no keys, so fetch gives nothing, where
			// Confluence's finder with no key filter returns any space.
			return new Finder(Collections.emptyList());
		}

		class Finder implements SpaceFinder {
			private final List<String> keys;

			Finder(List<String> keys) {
				this.keys = keys;
			}

			public SpaceFinder withKeys(String... spaceKeys) {
				return new Finder(Arrays.asList(spaceKeys));
			}

			public Optional<com.atlassian.confluence.api.model.content.Space> fetch() {
				return keys.stream().map(content::getSpace).filter(s -> s != null).findFirst().map(StandInApi::toApi);
			}

			public com.atlassian.confluence.api.model.content.Space fetchOneOrNull() {
				return fetch().orElse(null);
			}
		}
	}
}
