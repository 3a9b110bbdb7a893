// Stand-in for the Confluence host API (com.atlassian.confluence.api.service.content.ContentPropertyService): finds and stores content properties.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.List;

public interface ContentPropertyService {
	ContentPropertyFinder find(Expansion... expansions);

	JsonContentProperty create(JsonContentProperty property);

	JsonContentProperty update(JsonContentProperty property);

	void delete(JsonContentProperty property);

	interface ParameterContentPropertyFinder {
		ParameterContentPropertyFinder withPropertyKey(String key);

		ParameterContentPropertyFinder withPropertyKeys(List<String> keys);

		JsonContentProperty fetchOneOrNull();

		PageResponse<JsonContentProperty> fetchMany(PageRequest request);
	}

	interface ContentPropertyFinder extends ParameterContentPropertyFinder {
		ParameterContentPropertyFinder withContentId(ContentId id);

		ParameterContentPropertyFinder withContentIds(List<ContentId> ids);
	}
}
