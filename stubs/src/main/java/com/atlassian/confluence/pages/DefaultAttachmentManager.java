// Stand-in for the Confluence host API (com.atlassian.confluence.pages.DefaultAttachmentManager): the host's attachment manager, found by name.
package com.atlassian.confluence.pages;

public abstract class DefaultAttachmentManager implements AttachmentManager {
}
