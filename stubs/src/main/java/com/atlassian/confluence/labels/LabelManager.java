// Stand-in for the Confluence host API (com.atlassian.confluence.labels.LabelManager): finds labels.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;

import java.util.List;

public interface LabelManager {
	List<LabelSearchResult> getMostPopularLabelsInSpace(String spaceKey);
}
