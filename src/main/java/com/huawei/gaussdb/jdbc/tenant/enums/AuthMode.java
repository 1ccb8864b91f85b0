/*
 * Parses a tenant auth-mode string into LOCAL or IAM through a lookup table keyed by constant name
 * and built once at class load.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

import com.huawei.gaussdb.jdbc.util.MapUtils;

import java.util.Locale;
import java.util.Map;

public enum AuthMode implements BaseEnum<String, AuthMode> {
    LOCAL,
    IAM;

    private static final Map<String, AuthMode> authModeMap = EnumUtil.enumToMap(AuthMode.class);

    public static AuthMode of(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Uppercasing makes the lookup case-insensitive, so "iam" yields IAM; an unknown name
        // yields null, the same as null or empty input.
        return MapUtils.getOrDefault(authModeMap, value.toUpperCase(Locale.ENGLISH), null);
    }

    @Override
    public String getMapKey() {
        return this.name();
    }

    @Override
    public AuthMode getMapVal() {
        return this;
    }
}
