// Stand-in for the Confluence host API (com.atlassian.plugin.webresource.impl.snapshot.resource.Resource): blank placeholder CSS.
package com.atlassian.plugin.webresource.impl.snapshot.resource;

import com.atlassian.plugin.webresource.impl.support.Content;

public class Resource {
	public Content getContent() {
		return (out, isSourceMap) -> { };
	}
}
