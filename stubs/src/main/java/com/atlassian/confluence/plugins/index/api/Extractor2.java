// Stand-in for the Confluence host API (com.atlassian.confluence.plugins.index.api.Extractor2): adds fields of a content to the search index.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
	StringBuilder extractText(Object searchable);

	Collection<FieldDescriptor> extractFields(Object searchable);
}
