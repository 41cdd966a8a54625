package com.ibm.jsse2;

import sun.security.action.GetPropertyAction;

/** Reads the provider's system properties. */
final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * The boolean value of a system property: "true" or "false" in any case, else the default.
     * No property can be set under an empty name, so that gives the default too.
     */
    static boolean getBooleanProperty(String name, boolean defaultValue) {
        // A null name fails here on isEmpty. An empty name gets the default without a lookup.
        String value = name.isEmpty() ? null : GetPropertyAction.privilegedGetProperty(name);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        // Any other value, such as "yes" or "1", or no value at all, gives the default.
        return "false".equalsIgnoreCase(value) ? false : defaultValue;
    }
}
