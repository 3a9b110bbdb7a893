/*
 * Contract for getting the link service that serves a target.
 */
package com.quatatia.confluence.kb.publish;

import com.quatatia.confluence.kb.target.Target;

public interface ZLinkManager {
	ZLinkService getLinkService(Target target);
}
