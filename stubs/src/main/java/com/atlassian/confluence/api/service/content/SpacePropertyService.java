// Stand-in for the Confluence host API (com.atlassian.confluence.api.service.content.SpacePropertyService): finds and stores space properties.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;

public interface SpacePropertyService {
	SpacePropertyFinder find(Expansion... expansions);

	JsonSpaceProperty create(JsonSpaceProperty property);

	JsonSpaceProperty update(JsonSpaceProperty property);

	void delete(JsonSpaceProperty property);

	interface SpacePropertyFinder {
		SpacePropertyFinder withSpaceKey(String key);

		SpacePropertyFinder withPropertyKey(String key);

		JsonSpaceProperty fetchOneOrNull();
	}
}
