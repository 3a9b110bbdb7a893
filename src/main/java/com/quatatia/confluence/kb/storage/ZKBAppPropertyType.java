/*
 * Holds a fixed set of named property value types as public static constants, with a reflective
 * lookup by type string. getZCType scans the declared static fields of this type and returns the
 * first one whose type string equals the argument, or null.
 */
package com.quatatia.confluence.kb.storage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ZKBAppPropertyType {

    public static final ZKBAppPropertyType LONG = new ZKBAppPropertyType("ZC_LONG");

    public static final ZKBAppPropertyType BOOLEAN = new ZKBAppPropertyType("ZC_BOOLEAN");

    public static final ZKBAppPropertyType STRING = new ZKBAppPropertyType("ZC_STRING");

    private String type;

    private ZKBAppPropertyType(String type) {
        this.type = type;
    }

    /**
     * Leaves type null; it only serves as the Field.get receiver in getZCType.
     */
    private ZKBAppPropertyType() {
    }

    public String getType() {
        return this.type;
    }

    public static ZKBAppPropertyType getZCType(String type) throws IllegalAccessException {
        ZKBAppPropertyType zcAppPropertyType = new ZKBAppPropertyType();
        ZKBAppPropertyType value;

        for (Field field : ZKBAppPropertyType.class.getDeclaredFields()) {
            if (field.getType().equals(ZKBAppPropertyType.class)) {
                // For example, getZCType("ZC_BOOLEAN") returns BOOLEAN; a null or unmatched string
                // returns null.
                if (Modifier.isStatic(field.getModifiers()) && (value = ((ZKBAppPropertyType) field.get(zcAppPropertyType))).getType().equals(type)) {
                    return value;
                }
            }
        }

        return null;
    }
}
