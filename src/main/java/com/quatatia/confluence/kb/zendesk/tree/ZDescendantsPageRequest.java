package com.quatatia.confluence.kb.zendesk.tree;

import com.quatatia.confluence.kb.zendesk.storage.beans.ZendeskDescendantPropertyBean;

/**
 * A page with the section or category chosen for it, as sent to set descendants metadata.
 */
public class ZDescendantsPageRequest extends ZendeskDescendantPropertyBean {
}
