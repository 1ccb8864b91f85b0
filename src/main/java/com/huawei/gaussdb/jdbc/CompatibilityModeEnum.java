/*
 * Maps each SQL compatibility mode to a numeric id, a mode name used for lookup, a type-info
 * handler and the character used to quote identifiers. GAUSS quotes with a double quote and M with
 * a backquote, and getEnumByModeName falls back to GAUSS for unknown names.
 */
package com.huawei.gaussdb.jdbc;

import com.huawei.gaussdb.jdbc.jdbc.handler.GTypeInfoHandler;
import com.huawei.gaussdb.jdbc.jdbc.handler.MTypeInfoHandler;
import com.huawei.gaussdb.jdbc.jdbc.handler.TypeInfoHandler;

/**
 * CompatibilityModeEnum
 */
public enum CompatibilityModeEnum {
    /**
     * default
     */
    GAUSS(1, "GAUSS", new GTypeInfoHandler(), '"'),

    /**
     * support M
     */
    MYSQL(2, "M", new MTypeInfoHandler(), '`');

    private int id;
    private String modeName;
    /**
     * One handler instance per constant, shared by every user of that mode.
     */
    private TypeInfoHandler typeInfoHandler;
    private char defaultIdentifier;

    CompatibilityModeEnum(int id, String modeName, TypeInfoHandler typeInfoHandler, char defaultIdentifier) {
        this.id = id;
        this.modeName = modeName;
        this.typeInfoHandler = typeInfoHandler;
        this.defaultIdentifier = defaultIdentifier;
    }

    public int getId() {
        return id;
    }

    public String getModeName() {
        return modeName;
    }

    public TypeInfoHandler getTypeInfoHandler() {
        return typeInfoHandler;
    }

    public char getDefaultIdentifier() {
        return this.defaultIdentifier;
    }

    /**
     * get Enum
     *
     * @param modeName mode name
     * @return Enum of CompatibilityModeEnum
     */
    public static CompatibilityModeEnum getEnumByModeName(String modeName) {
        // Default result: null or unmatched names give GAUSS. Matching is exact and
        // case-sensitive, so "m" also gives GAUSS.
        CompatibilityModeEnum result = CompatibilityModeEnum.GAUSS;

        for (CompatibilityModeEnum e : values()) {
            if (e.getModeName().equals(modeName)) {
                result = e;
                break;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "CompatibilityModeEnum{"
                + "id=" + id
                + ", modeName='" + modeName + '\''
                + '}';
    }
}
