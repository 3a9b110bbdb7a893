/*
 * Hands out the settings service for a target and reports whether Salesforce is configured and
 * which targets have credentials stored.
 */
package com.quatatia.confluence.kb.settings;

import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;
import com.quatatia.confluence.kb.target.Target;

import java.util.List;

public interface ZSettingsManager {

    ZSettingsService getSettingsService();

    ZSettingsService getSettingsService(Target target);

    boolean isConfigured() throws ZGeneralSecurityException;

    /**
     * The targets that have credentials stored.
     */
    List<Target> getConfiguredEnvironments() throws ZGeneralSecurityException;

}
