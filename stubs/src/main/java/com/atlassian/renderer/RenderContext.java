// Stand-in for the Confluence host API (com.atlassian.renderer.RenderContext).
package com.atlassian.renderer;

public class RenderContext {
	public RenderContext() {
	}
}
