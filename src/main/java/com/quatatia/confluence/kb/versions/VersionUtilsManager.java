package com.quatatia.confluence.kb.versions;

/**
 * Gives access to the VersionUtils implementation for Salesforce.
 */
public interface VersionUtilsManager {

    VersionUtils getSalesforceVersionUtils();

}
