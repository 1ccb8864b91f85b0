package com.huawei.gaussdb.jdbc.util;

/**
 * MySqlCompatibilityTag enum
 *
 */
public enum MySqlCompatibilityTag {
    /**
     * setDatetime
     */
    SET_DATETIME("DatetimeAsTimeStampType"),
    /**
     * functionsCompatible
     */
    FUNCTIONS_COMPATIBLE("functionsCompatible");

    private final String name;

    MySqlCompatibilityTag(String name) {
        this.name = name;
    }

    /**
     * Get mysql compatibility tag name.
     *
     * @return mysql compatibility tag tag name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get enum value for the given mysql compatibility tag string name.
     *
     * @param name mysql compatibility tag name.
     * @return enum value for the given name
     */
    public static MySqlCompatibilityTag getValue(String name) {
        for (MySqlCompatibilityTag value : MySqlCompatibilityTag.values()) {
            // Input is trimmed, then matched case-sensitively against the string name, not the
            // constant: " functionsCompatible " matches, "FUNCTIONS_COMPATIBLE" does not.
            if (value.name.equals(name.trim())) {
                return value;
            }
        }
        // Unknown names fail instead of being skipped.
        throw new IllegalArgumentException("unexpected name for mCompatibilityTag: " + name);
    }
}
