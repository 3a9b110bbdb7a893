// Stand-in for the Confluence host API (com.atlassian.confluence.content.render.xhtml.XhtmlException): a failure reading storage format.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
	public XhtmlException(String message) {
		super(message);
	}
}
