package com.lanrilor.snest.sdk;

import java.util.Map;

/**
 * Stand-in for the snest platform's field declaration builder (the platform cannot be had here). The host
 * keeps records as plain maps, so a declaration only names the field for readers of the model.
 */
public class Property {

    public static Property String() {
        return new Property();
    }

    public static Property Enum() {
        return new Property();
    }

    public static Property List(Class<?> elementType) {
        return new Property();
    }

    public Property displayName(String displayName) {
        return this;
    }

    public Property isRequired() {
        return this;
    }

    public Property values(Map<String, String> values) {
        return this;
    }

    public Property defaultValue(String defaultValue) {
        return this;
    }
}
