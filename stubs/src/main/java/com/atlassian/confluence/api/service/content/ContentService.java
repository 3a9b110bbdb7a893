// Stand-in for the Confluence host API (com.atlassian.confluence.api.service.content.ContentService): finds content.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.List;
import java.util.Optional;

public interface ContentService {
	ContentFinder find(Expansion... expansions);

	interface ParameterContentFinder {
		Optional<Content> fetch();

		Content fetchOneOrNull();

		PageResponse<Content> fetchMany(ContentType type, PageRequest request);
	}

	interface ContentFinder extends ParameterContentFinder {
		ParameterContentFinder withId(ContentId id);

		ParameterContentFinder withId(List<ContentId> ids);
	}
}
