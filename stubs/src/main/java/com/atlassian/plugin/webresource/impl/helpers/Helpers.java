// Stand-in for the Confluence host API (com.atlassian.plugin.webresource.impl.helpers.Helpers).
package com.atlassian.plugin.webresource.impl.helpers;

import com.atlassian.plugin.webresource.impl.Globals;
import com.atlassian.plugin.webresource.impl.RequestCache;
import com.atlassian.plugin.webresource.impl.snapshot.resource.Resource;
import com.atlassian.plugin.webresource.impl.support.Content;
import java.util.LinkedHashSet;
import java.util.Map;

public class Helpers {
	public static Resource getResource(RequestCache requestCache, String completeKey, String name) {
		// Ignores both keys; the host looks the named resource up.
		return new Resource();
	}

	public static Content transformWithoutCache(Globals globals, LinkedHashSet<String> requiredResources, String url, Resource resource,
			Map<String, String> params, boolean isSourceMap) {
		return resource.getContent();
	}
}
