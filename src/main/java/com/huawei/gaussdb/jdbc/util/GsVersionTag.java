/*
 * Looks up and caches the version tag a server reports, once per set of connection hosts.
 * getGsVersionTag builds a key from the host specs in the connection properties and returns the
 * stored tag on a hit. On a miss it runs a setup query through the given executor, decodes the
 * first returned value with the connection's encoding, maps it to a tag and stores it. The static
 * map is shared by all callers until clear empties it.
 */
package com.huawei.gaussdb.jdbc.util;

import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.SetupQueryRunner;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * gs version tag util.
 *
 */
public class GsVersionTag {
    private static final Log LOGGER = Logger.getLogger(GsVersionTag.class.getName());
    /**
     * Keyed by Arrays.toString of the host specs, so the same hosts in the same order share one
     * entry across connections.
     */
    private static final Map<String, GsVersionTagEnum> urlTagMap = new ConcurrentHashMap<>();

    /**
     * get gs version tag.
     *
     * @param queryExecutor query executor method
     * @param props connection parameters
     * @return returns gs version tag
     * @throws SQLException if something wrong happens
     * @throws IOException if something wrong happens
     */
    public static GsVersionTagEnum getGsVersionTag(QueryExecutor queryExecutor, Properties props)
            throws SQLException, IOException {
        HostSpec[] hostSpecs = PropertiesUtil.urlHostSpecs(props);
        String key = Arrays.toString(hostSpecs);
        if (urlTagMap.get(key) != null) {
            return urlTagMap.get(key);
        }

        // Default tag, kept when the query fails or returns no value.
        GsVersionTagEnum gsVersionTag = GsVersionTagEnum.getGsVersionTagEnum("O");
        try {
            byte[][] result = SetupQueryRunner.run(queryExecutor, "select gs_get_current_version();", true);
            if (result != null && result[0] != null) {
                gsVersionTag = GsVersionTagEnum.getGsVersionTagEnum(queryExecutor.getEncoding().decode(result[0]));
            }
        } catch (SQLException | IOException e) {
            LOGGER.warn("Exception occurs when query gs version tag: "
                + StringUtils.filterSensitiveInfo(e.getMessage()) + '.');
        }
        urlTagMap.put(key, gsVersionTag);
        return gsVersionTag;
    }

    /**
     * clear Map Object.
     */
    public static void clear() {
        urlTagMap.clear();
    }
}
