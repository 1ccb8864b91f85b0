/*
 * Turns the M_COMPATIBLE connection property into a set of MySqlCompatibilityTag values. A
 * missing, empty, false or off value (any case) gives an empty set, and true or on gives every
 * tag. Any other value is read as a comma-separated list of tag names, each trimmed and matched
 * exactly.
 */
package com.huawei.gaussdb.jdbc.util;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * MySqlCompatibilityTagsParser util
 *
 */
public class MySqlCompatibilityTagsParser {
    /**
     * The on constant for mysql compatibility parser.
     */
    public static final String ON = "ON";
    /**
     * The off constant for mysql compatibility parser.
     */
    public static final String OFF = "OFF";
    private static Log LOGGER = Logger.getLogger(MySqlCompatibilityTagsParser.class.getName());

    /**
     * Parsing m compatibility tags from properties mysql compatibility.
     *
     * @param info properties information
     * @return returns set mysql compatibility tags
     */
    public static Set<MySqlCompatibilityTag> parseMysqlCompatibilityTags(Properties info) {
        String mysqlCompatible = PGProperty.M_COMPATIBLE.get(info);
        if (mysqlCompatible == null || mysqlCompatible.isEmpty()
            || Boolean.FALSE.toString().equalsIgnoreCase(mysqlCompatible) || OFF.equalsIgnoreCase(mysqlCompatible)) {
            // The warning is written only when debug logging is on.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("The mCompatible is empty or disabled when parse m compatibility tags.");
            }
            return EnumSet.noneOf(MySqlCompatibilityTag.class);
        }
        if (Boolean.TRUE.toString().equalsIgnoreCase(mysqlCompatible) || ON.equalsIgnoreCase(mysqlCompatible)) {
            return EnumSet.allOf(MySqlCompatibilityTag.class);
        }

        Set<MySqlCompatibilityTag> tags = EnumSet.noneOf(MySqlCompatibilityTag.class);
        // For example, "functionsCompatible, DatetimeAsTimeStampType" yields both tags, and a
        // repeated name adds nothing new. An unknown name, or an empty piece such as the one in
        // "a,,b", makes getValue throw IllegalArgumentException to the caller.
        String[] tagNames = mysqlCompatible.split(",");
        for (String name : tagNames) {
            MySqlCompatibilityTag tag = MySqlCompatibilityTag.getValue(name);
            tags.add(tag);
        }
        return tags;
    }
}
