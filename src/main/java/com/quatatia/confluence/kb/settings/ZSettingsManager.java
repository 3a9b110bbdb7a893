package com.quatatia.confluence.kb.settings;

import com.quatatia.confluence.kb.exceptions.ZGeneralSecurityException;

public interface ZSettingsManager {

    ZSettingsService getSettingsService();

    /**
     * True only when the stored instance URL and access token are both non-blank.
     */
    boolean isConfigured() throws ZGeneralSecurityException;

}
