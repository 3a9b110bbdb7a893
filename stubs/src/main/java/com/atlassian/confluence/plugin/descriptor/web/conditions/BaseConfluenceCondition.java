// Stand-in for the Confluence host API (com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition): base of web item conditions.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

public abstract class BaseConfluenceCondition {
	protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
