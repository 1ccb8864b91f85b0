package com.lanrilor.iiot.apps.gaussdbstore.common;

import java.util.regex.Pattern;

public class GaussdbStoreConstant {

    /**
     * Set by the startup model; the log labels of KeyLogUtils read them at call time.
     */
    public static String CURRENT_APP_NAME;
    /**
     * Like CURRENT_APP_NAME, these stay null until the startup model assigns them.
     */
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;

    /**
     * jdbc:gaussdb://host:port/database[?…currentSchema=schema…], and the same for jdbc:postgresql: URLs.
     * Group schema is null when the URL names no currentSchema.
     */
    public static final Pattern GAUSSDB_JDBC_URL_PATTERN = Pattern.compile(
            "^jdbc:(gaussdb|postgresql)://(?<host>[^:/?]+):(?<port>\\d+)/(?<database>\\w+)(\\?([^#]*&)?currentSchema=(?<schema>\\w*))?");
}
