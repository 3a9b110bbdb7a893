package com.quatatia.confluence.kb.versions;

import com.quatatia.confluence.kb.target.Target;

/**
 * Gives access to the VersionUtils implementation for Salesforce.
 */
public interface VersionUtilsManager {

    VersionUtils getSalesforceVersionUtils();

    /**
     * Null for a target without version utils.
     */
    VersionUtils getForTarget(Target target);

}
