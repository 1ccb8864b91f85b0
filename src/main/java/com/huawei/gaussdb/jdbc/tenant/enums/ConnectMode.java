/*
 * Parses a connect-mode string into DIRECT or AUTH through a lookup table keyed by constant name
 * and built once at class load.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

import com.huawei.gaussdb.jdbc.util.MapUtils;

import java.util.Locale;
import java.util.Map;

public enum ConnectMode implements BaseEnum<String, ConnectMode> {
    DIRECT,
    AUTH;

    private static final Map<String, ConnectMode> connectModeMap = EnumUtil.enumToMap(ConnectMode.class);

    public static ConnectMode of(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // A fixed English locale keeps uppercasing independent of the JVM default locale, so
        // "direct" becomes DIRECT; an unmatched name returns null.
        return MapUtils.getOrDefault(connectModeMap, value.toUpperCase(Locale.ENGLISH), null);
    }

    @Override
    public String getMapKey() {
        return this.name();
    }

    @Override
    public ConnectMode getMapVal() {
        return this;
    }
}
