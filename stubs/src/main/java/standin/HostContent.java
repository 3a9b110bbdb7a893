// Stand-in host implementation: in-memory spaces, pages (versions, parents and children, labels) and attachments of the host, and the host's input calls.
package standin;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DefaultAttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.servlet.download.AttachmentUrlParser;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class HostContent extends DefaultAttachmentManager implements PageManager, SpaceManager, LabelManager, AttachmentManager, AttachmentUrlParser {

	private static final Pattern DOWNLOAD = Pattern.compile("/download/(?:attachments|thumbnails)/(\\d+)/([^?/]+)");

	private final AtomicLong ids = new AtomicLong(65536);
	private final Map<String, Space> spaces = new ConcurrentSkipListMap<>();
	private final Map<Long, Page> pages = new ConcurrentSkipListMap<>();
	private final Map<Long, List<Page>> history = new ConcurrentHashMap<>();
	private final Set<Long> trashed = ConcurrentHashMap.newKeySet();
	private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();
	private final Map<Long, byte[]> data = new ConcurrentHashMap<>();
	private final Map<String, Label> labels = new ConcurrentHashMap<>();
	private final StandInEventPublisher events;
	private final StandInPlatform platform;

	public HostContent(StandInEventPublisher events, StandInPlatform platform) {
		this.events = events;
		this.platform = platform;
	}

	// The host's input calls.

	public synchronized Space createSpace(String key, String name) {
		if (key == null || !key.matches("\\w+") || spaces.containsKey(key)) {
			throw new IllegalArgumentException("Invalid or existing space key: " + key);
		}
		Space space = new Space(ids.incrementAndGet(), key, name);
		spaces.put(key, space);
		return space;
	}

	/**
	 * No event is fired for a new page here, though Confluence publishes PageCreateEvent when a
	 * page is created.
	 */
	public synchronized Page createPage(String spaceKey, String title, Long parentId, String storageBody, List<String> labelNames) {
		Space space = spaces.get(spaceKey);
		if (space == null || title == null || getPage(spaceKey, title) != null) {
			throw new IllegalArgumentException("Unknown space or missing or existing title: " + spaceKey + "/" + title);
		}
		Page page = new Page();
		page.setId(ids.incrementAndGet());
		page.setSpace(space);
		page.setTitle(title);
		page.setBodyAsString(storageBody == null ? "" : storageBody);
		page.setVersion(1);
		Page parent = parentId == null ? null : pages.get(parentId);
		if (parent != null) {
			page.setParentPage(parent);
			parent.getChildren().add(page);
		}
		if (labelNames != null) {
			for (String name : labelNames) {
				page.getLabels().add(labels.computeIfAbsent(name.trim().toLowerCase(), n -> new Label(ids.incrementAndGet(), n)));
			}
		}
		pages.put(page.getId(), page);
		return page;
	}

	/** Keeps the current text as an older version, then fires PageUpdateEvent. */
	public Page updatePage(long id, String title, String storageBody) {
		Page page;
		synchronized (this) {
			page = current(id);
			Page old = new Page();
			old.setId(ids.incrementAndGet());
			old.setSpace(page.getSpace());
			old.setTitle(page.getTitle());
			old.setBodyAsString(page.getBodyAsString());
			old.setVersion(page.getVersion());
			old.setLatestVersionId(id);
			history.computeIfAbsent(id, k -> new ArrayList<>()).add(old);
			if (title != null) {
				page.setTitle(title);
			}
			if (storageBody != null) {
				page.setBodyAsString(storageBody);
			}
			page.setVersion(page.getVersion() + 1);
		}
		events.publish(new PageUpdateEvent(this, page));
		return page;
	}

	public void trashPage(long id) {
		Page page = current(id);
		events.publish(new PageTrashedEvent(this, page));
		trashed.add(id);
	}

	public synchronized Attachment addAttachment(long pageId, String fileName, String contentType, byte[] bytes) {
		Page page = current(pageId);
		for (Attachment a : page.getAttachments()) {
			if (a.isLatestVersion() && a.getFileName().equals(fileName)) {
				a.setLatestVersion(false);
			}
		}
		Attachment attachment = new Attachment(ids.incrementAndGet(), fileName, contentType);
		attachment.setLastModificationDate(new Date());
		page.getAttachments().add(attachment);
		attachments.put(attachment.getId(), attachment);
		data.put(attachment.getId(), bytes);
		return attachment;
	}

	/** Fires PageViewEvent and answers the rendered page. */
	public String viewPage(long id) {
		Page page = current(id);
		events.publish(new PageViewEvent(this, page));
		return "<html><head><title>" + page.getTitle() + "</title></head><body>" + platform.render(page.getBodyAsString(), null) + "</body></html>";
	}

	private Page current(long id) {
		Page page = pages.get(id);
		if (page == null || trashed.contains(id)) {
			throw new IllegalArgumentException("No page with id " + id);
		}
		return page;
	}

	boolean isCurrent(Page page) {
		return pages.get(page.getId()) == page && !trashed.contains(page.getId());
	}

	List<Page> currentPages() {
		return pages.values().stream().filter(this::isCurrent).collect(Collectors.toList());
	}

	// PageManager

	public List<Page> getPages(Space space, boolean currentOnly) {
		// currentOnly is ignored: only current, untrashed pages of the space come back, whereas
		// Confluence given false also returns older versions.
		return currentPages().stream().filter(p -> p.getSpaceKey().equals(space.getKey())).collect(Collectors.toList());
	}

	public List<Page> getPages(List<Long> pageIds) {
		return pageIds.stream().map(pages::get).filter(p -> p != null).collect(Collectors.toList());
	}

	public Page getPage(long id) {
		Page page = pages.get(id);
		if (page == null) {
			for (List<Page> versions : history.values()) {
				for (Page v : versions) {
					if (v.getId() == id) {
						return v;
					}
				}
			}
		}
		return page;
	}

	public Page getPage(String spaceKey, String title) {
		return currentPages().stream().filter(p -> p.getSpaceKey().equals(spaceKey) && p.getTitle().equals(title)).findFirst().orElse(null);
	}

	public Page getPageByVersion(Page page, int version) {
		if (page.getVersion() == version) {
			return page;
		}
		return history.getOrDefault(page.getLatestVersionId(), new ArrayList<>()).stream().filter(v -> v.getVersion() == version).findFirst().orElse(null);
	}

	public Collection<Long> getPageIds(Space space) {
		return getPages(space, true).stream().map(Page::getId).collect(Collectors.toList());
	}

	// SpaceManager

	public String getSpaceFromPageId(long pageId) {
		Page page = getPage(pageId);
		return page == null ? null : page.getSpaceKey();
	}

	public List<Space> getAllSpaces(SpacesQuery query) {
		// Only the query's space keys filter the result; its other criteria, such as space type or
		// permission, are ignored, unlike in Confluence.
		return spaces.values().stream().filter(s -> query.getSpaceKeys() == null || query.getSpaceKeys().contains(s.getKey())).collect(Collectors.toList());
	}

	public List<Space> getAllSpaces() {
		return new ArrayList<>(spaces.values());
	}

	public Space getSpace(String key) {
		return key == null ? null : spaces.get(key);
	}

	public Space getSpace(long id) {
		return spaces.values().stream().filter(s -> s.getId() == id).findFirst().orElse(null);
	}

	// LabelManager

	public List<LabelSearchResult> getMostPopularLabelsInSpace(String spaceKey) {
		Map<Label, Integer> counts = new ConcurrentHashMap<>();
		for (Page page : currentPages()) {
			if (page.getSpaceKey().equals(spaceKey)) {
				page.getLabels().forEach(l -> counts.merge(l, 1, Integer::sum));
			}
		}
		return counts.entrySet().stream().sorted(Map.Entry.<Label, Integer>comparingByValue().reversed().thenComparing(e -> e.getKey().getName()))
				.map(e -> new LabelSearchResult(e.getKey(), e.getValue())).collect(Collectors.toList());
	}

	// AttachmentManager, DefaultAttachmentManager, AttachmentUrlParser

	public Attachment getAttachment(long id) {
		return attachments.get(id);
	}

	@Override
	public InputStream getAttachmentData(Attachment attachment) {
		byte[] bytes = data.get(attachment.getId());
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public Attachment getAttachment(String url, String context, Map params) {
		Matcher m = DOWNLOAD.matcher(url);
		if (!m.find() || pages.get(Long.parseLong(m.group(1))) == null) {
			return null;
		}
		String name = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
		return pages.get(Long.parseLong(m.group(1))).getAttachments().stream()
				.filter(a -> a.isLatestVersion() && a.getFileName().equals(name)).findFirst().orElse(null);
	}

	@Component
	public static class Pages extends PageService {
		private final HostContent content;

		public Pages(HostContent content) {
			this.content = content;
		}

		@Override
		public PageLocator getPageVersionLocator(long pageId, int version) {
			Page page = content.getPage(pageId);
			return new PageLocator(page == null ? null : content.getPageByVersion(page, version));
		}
	}
}
