package com.quatatia.confluence.kb.publish;

import com.quatatia.confluence.kb.target.Target;

/**
 * Provides the publish, upgrade and delete services for a target.
 */
public interface ZPublishManager {
	ZPublishService getPublishService(Target target);
	ZUpgradeService getUpgradeService(Target target);
	ZDeleteService getDeleteService(Target target);
}
