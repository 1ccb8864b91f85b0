package com.lanrilor.iiot.apps.gaussdbstore.utils;

import com.lanrilor.iiot.apps.gaussdbstore.common.GaussdbStoreConstant;

import java.util.regex.Matcher;

public class DbUtils {

    /**
     * Returns null when the URL does not match the GaussDB pattern; a null url throws.
     */
    public static String getHostFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("host");
        }
        return null;
    }

    /**
     * Returns null when the URL does not match the GaussDB pattern; a null url throws.
     */
    public static String getPortFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("port");
        }
        return null;
    }

    /**
     * Returns null when the URL does not match the GaussDB pattern; a null url throws.
     */
    public static String getDbNameFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("database");
        }
        return null;
    }

    /**
     * Returns null when the URL does not match the GaussDB pattern; a null url throws.
     */
    public static String getSchemaNameFromJDBCUrl(String url){
        Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group("schema");
        }
        return null;
    }
}
