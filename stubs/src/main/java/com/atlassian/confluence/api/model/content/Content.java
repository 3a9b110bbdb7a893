// Stand-in for the Confluence host API (com.atlassian.confluence.api.model.content.Content): a piece of content as the REST API gives it.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.HashMap;
import java.util.Map;

public class Content {
	public enum IdProperties { id }

	private final ContentId id;
	private final String title;
	private final Space space;
	private final Version version;
	private final Map<String, Object> metadata = new HashMap<>();

	/**
	 * Built by a public constructor here, while Confluence builds Content through
	 * Content.builder().
	 */
	public Content(ContentId id, String title, Space space, Version version) {
		this.id = id;
		this.title = title;
		this.space = space;
		this.version = version;
	}

	public ContentId getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Space getSpace() {
		return space;
	}

	public Version getVersion() {
		return version;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}
}
