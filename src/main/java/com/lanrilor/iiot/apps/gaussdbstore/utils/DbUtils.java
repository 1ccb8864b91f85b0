/*
 * Reads the host, port, database and schema from a GaussDB JDBC URL using the shared named-group
 * pattern; each getter builds a new matcher and returns null when find locates no match.
 * getOrderSql turns caller-supplied sort text into a checked ORDER BY list whose column names are
 * quoted by the caller's function.
 */
package com.lanrilor.iiot.apps.gaussdbstore.utils;

import com.lanrilor.iiot.apps.gaussdbstore.common.GaussdbStoreConstant;
import com.lanrilor.snest.engine.exception.AppException;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;

public class DbUtils {

    public static String getHostFromJDBCUrl(String url){
        // A null url throws NullPointerException here, because Pattern.matcher does not accept
        // null.
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    public static String getPortFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    public static String getDbNameFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

    public static String getSchemaNameFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("schema");
        }
        return null;
    }

    /**
     * Comma-separated "column" or "column asc|desc"; each column goes through the store's quoteIdentifier,
     * e.g. "time desc" becomes "time" desc. Other text is refused.
     */
    public static String getOrderSql(String order, UnaryOperator<String> quoteIdentifier) {
        List<String> items = new ArrayList<>();
        // Trailing empty pieces are dropped by split, so "time," equals "time"; an empty item
        // elsewhere, such as ",time", "a,,b" or an empty string, is blank and refused.
        for (String item : order.split(",")) {
            // Trimming first means leading spaces give no empty first token, and runs of spaces
            // count as one, e.g. " a   DESC " becomes ["a", "DESC"].
            String[] parts = item.trim().split("\\s+");
            if (parts.length > 2 || StringUtils.isBlank(parts[0])
                    || (parts.length == 2 && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1]))) {
                throw new AppException(String.format("暂不支持的排序: %s", order));
            }
            // The direction keeps its letter case, e.g. "a DESC,b" gives the quoted a, then "
            // DESC, ", then the quoted b.
            items.add(parts.length == 2 ? quoteIdentifier.apply(parts[0]) + " " + parts[1] : quoteIdentifier.apply(parts[0]));
        }
        return String.join(", ", items);
    }
}
