/*
 * Holds a fixed set of named property categories as public static constants, with a reflective
 * lookup from a category string back to its constant. getZCCategory scans the class's declared
 * fields and keeps the static ones of this type. It returns the one whose category string equals
 * the argument, or null when none matches.
 */
package com.quatatia.confluence.kb.storage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ZKBAppPropertyCategory {

    public static final ZKBAppPropertyCategory SF_GENERAL_SETTINGS = new ZKBAppPropertyCategory("Z_KB_SF_GENERAL_SETTINGS");

    public static final ZKBAppPropertyCategory SF_CREDENTIALS = new ZKBAppPropertyCategory("Z_KB_SF_CREDENTIALS");

    public static final ZKBAppPropertyCategory TEMP_VALUES = new ZKBAppPropertyCategory("Z_KB_TEMP_VALUES");

    private String category;

    private ZKBAppPropertyCategory(String category) {
        this.category = category;
    }

    /**
     * Leaves category null; it is used only as the receiver passed to Field.get, which is ignored
     * for static fields.
     */
    private ZKBAppPropertyCategory() {
    }

    public String getCategory() {
        return this.category;
    }

    public static ZKBAppPropertyCategory getZCCategory(String categoryName) throws IllegalAccessException {
        ZKBAppPropertyCategory zcAppPropertyCategory = new ZKBAppPropertyCategory();
        ZKBAppPropertyCategory value;

        for (Field field : ZKBAppPropertyCategory.class.getDeclaredFields()) {
            if (field.getType().equals(ZKBAppPropertyCategory.class)) {
                // The static check excludes the instance field; for example,
                // getZCCategory("Z_KB_TEMP_VALUES") returns TEMP_VALUES, while a null or unknown
                // name falls through to null.
                if (Modifier.isStatic(field.getModifiers()) && (value = ((ZKBAppPropertyCategory) field.get(zcAppPropertyCategory))).getCategory().equals(categoryName)) {
                    return value;
                }
            }
        }

        return null;
    }
}
