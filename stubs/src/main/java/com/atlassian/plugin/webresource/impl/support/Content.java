// Stand-in for the Confluence host API (com.atlassian.plugin.webresource.impl.support.Content).
package com.atlassian.plugin.webresource.impl.support;

import java.io.OutputStream;

public interface Content {
	void writeTo(OutputStream out, boolean isSourceMap);
}
