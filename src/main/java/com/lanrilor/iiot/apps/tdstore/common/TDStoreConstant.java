/*
 * Central constants for a time-series store: four measurement names by value type, column and JSON
 * key names, a quality string-to-number map, a millisecond timestamp format, a regex that pulls
 * table names out of SQL, and connection setting keys. The four name fields near the top are not
 * final, so they hold null until assigned.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TDStoreConstant {

    public static String CURRENT_APP_NAME;
    public static String DEPLOYMENT;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;


    public static final String MEASUREMENT_STRING = "device_tag_value_string";
    public static final String MEASUREMENT_BOOLEAN = "device_tag_value_boolean";
    public static final String MEASUREMENT_INT = "device_tag_value_int";
    public static final String MEASUREMENT_DOUBLE = "device_tag_value_double";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws, while set still works.
     */
    public static final List<String> MEASUREMENT_LIST = Arrays.asList(
            MEASUREMENT_STRING,
            MEASUREMENT_BOOLEAN,
            MEASUREMENT_INT,
            MEASUREMENT_DOUBLE);

    public static final String CLUSTER_NODE_ID = "cluster_node_id";
    public static final String ENTITY_ID = "entity_id";
    public static final String CUSTOM_PROPERTY_ID = "custom_property_id";

    public static final String TAGS = "tags";
    public static final String FIELDS = "fields";
    public static final String QS = "qs";

    public static final String CURRENT_VALUE = "current_value";
    public static final String VALUE = "value";


    /**
     * Built once when the class loads; if QualityEnum.toStr2IntMap() throws, the class cannot be
     * loaded.
     */
    public static final Map<String, Integer> QS_STR2INT_MAP = QualityEnum.toStr2IntMap();

    public static final String TD_TAG = "TAG";
    public static final String TD_FIELD = "FIELD";

    public static final String TD_CREATE_TIME = "create_time";

    /**
     * Uses the 24-hour clock (HH) with exactly three fraction digits, for example 13:05:09.007.
     */
    public static final DateTimeFormatter DATE_TIME_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Group 3 is the table name and group 2 is an optional schema with its dot, so "from db.t1"
     * gives t1. Names with characters outside \w match only up to that character.
     */
    public static final Pattern PATTERN_DATABASE_TABLE = Pattern.compile("(FROM|JOIN)\\s+(\\w+\\.)?(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * In milliseconds, so this is five seconds.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final String VARIANCE = "variance";

    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DATABASE = "database";
    public static final String CONNECT_TYPE = "connect_type";
    public static final String IP = "ip";
    public static final String PORT = "port";

    // matches jdbc:TAOS-RS: URLs, capturing host, port and database
    public static final Pattern TDENGINE_JDBC_URL_PATTERN = Pattern.compile("^jdbc:TAOS-RS:.*((//)|@)(?<host>(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)*(?!-)[A-Za-z0-9-]{1,63}(?<!-))|((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)):(?<port>\\d+)/(?<database>\\w+)");
}
