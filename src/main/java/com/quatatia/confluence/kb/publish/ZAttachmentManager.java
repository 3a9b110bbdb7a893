/*
 * Declares lookup of the attachment service that matches a publishing target.
 */
package com.quatatia.confluence.kb.publish;

import com.quatatia.confluence.kb.target.Target;

public interface ZAttachmentManager {

	ZAttachmentsService getAttachmentsService(Target platform);
}
