// Stand-in for the Confluence host API (com.atlassian.confluence.importexport.resource.ResourceAccessor): reads host resources.
package com.atlassian.confluence.importexport.resource;

import java.io.InputStream;

public interface ResourceAccessor {
	InputStream getResource(String path);
}
