/*
 * Supplies a top-level Bandana context with no parent, whose key is the plugin id followed by
 * ".settings".
 */
package com.quatatia.confluence.kb.settings;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

public class ZContext implements KeyedBandanaContext {

    @Override
    public BandanaContext getParentContext() {
        return null;
    }

    @Override
    public boolean hasParentContext() {
        return false;
    }

    @Override
    public String getContextKey() {
        // Resolves to "com.quatatia.confluence.kb.knowledge-bridge.settings".
        return ZSettingsProperties.PLUGIN_ID + ".settings";
    }

}
