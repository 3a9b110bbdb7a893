/*
 * Holds the plugin id, which ZContext uses to build its context key, along with other string
 * constants that each equal their own names.
 */
package com.quatatia.confluence.kb.settings;

public interface ZSettingsProperties {
    String PLUGIN_ID = "com.quatatia.confluence.kb.knowledge-bridge";
    String CREDENTIALS = "CREDENTIALS";
    String LAST_SPACE = "LAST_SPACE";
    String GENERAL_SETTINGS = "GENERAL_SETTINGS";
    String DEVICE_CODES = "DEVICE_CODES";
    String DEVICE_CODES_PREVIEW = "DEVICE_CODES_PREVIEW";
}
