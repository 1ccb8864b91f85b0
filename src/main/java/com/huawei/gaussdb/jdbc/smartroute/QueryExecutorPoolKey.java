package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.PGProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key of connection of jdbc driver, built from the connection properties.
 * It keeps only the properties known to the driver.
 */
public class QueryExecutorPoolKey {
    private static final Set<String> pgPropertyNames;
    private final Map<String, String> propsMap;
    private final Properties props;
    private final int hashCode;

    static {
        Set<String> set = new HashSet<>();
        for (PGProperty pgProperty : PGProperty.values()) {
            set.add(pgProperty.getName());
        }
        pgPropertyNames = Collections.unmodifiableSet(set);
    }

    /**
     * Constructor
     *
     * @param props connection properties
     */
    public QueryExecutorPoolKey(Properties props) {
        ConcurrentHashMap<String, String> concurrentMap = new ConcurrentHashMap<>();
        if (props != null) {
            Set<String> stringPropertyNames = props.stringPropertyNames();
            for (String propertyName : stringPropertyNames) {
                // keep only properties defined in PGProperty
                if (pgPropertyNames.contains(propertyName)) {
                    // Keys that are not driver properties are left out, so they change neither
                    // pool identity nor the connections that are opened.
                    concurrentMap.put(propertyName, props.getProperty(propertyName));
                }
            }
        }

        // The original object is kept for host parsing; new connections use only the filtered copy
        // from getNewProps.
        this.props = props;
        propsMap = Collections.unmodifiableMap(concurrentMap);
        // The hash is computed once; equality and hashing go by the filtered map only.
        hashCode = propsMap.hashCode();
    }

    /**
     * get the original properties
     *
     * @return Properties
     */
    public Properties getProps() {
        return this.props;
    }

    /**
     * get a new properties object
     *
     * @return Properties
     */
    public Properties getNewProps() {
        Properties properties = new Properties();
        // Each call returns a fresh Properties, so a caller that changes it leaves this key
        // untouched.
        properties.putAll(propsMap);
        return properties;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryExecutorPoolKey)) {
            return false;
        }
        QueryExecutorPoolKey poolKey = (QueryExecutorPoolKey) o;
        return hashCode == poolKey.hashCode && Objects.equals(propsMap, poolKey.propsMap);
    }
}
