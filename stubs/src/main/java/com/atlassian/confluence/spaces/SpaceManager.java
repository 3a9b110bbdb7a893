// Stand-in for the Confluence host API (com.atlassian.confluence.spaces.SpaceManager): finds spaces.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
	Space getSpace(String key);

	Space getSpace(long id);

	List<Space> getAllSpaces();

	List<Space> getAllSpaces(SpacesQuery query);

	/** Answers the key of the space that holds the page. */
	String getSpaceFromPageId(long pageId);
}
