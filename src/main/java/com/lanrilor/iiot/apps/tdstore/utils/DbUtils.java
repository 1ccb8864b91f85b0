/*
 * Extracts the database name from a TDengine REST JDBC URL.
 */
package com.lanrilor.iiot.apps.tdstore.utils;

import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;

import java.util.regex.Matcher;

public class DbUtils {

    /**
     * jdbc:TAOS-RS://host:port/database 中的数据库名，不匹配时返回 null
     */
    public static String getDbNameFromJDBCUrl(String url) {
        Matcher matcher = TDStoreConstant.TDENGINE_JDBC_URL_PATTERN.matcher(url);
        // find() takes the first match of the constant pattern, and no match gives null.
        return matcher.find() ? matcher.group("database") : null;
    }
}
