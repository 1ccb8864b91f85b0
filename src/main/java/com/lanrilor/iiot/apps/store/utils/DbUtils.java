/*
 * Extracts a database name from an InfluxDB HTTP URL.
 */
package com.lanrilor.iiot.apps.store.utils;

import java.net.URI;

public class DbUtils {

    /**
     * The database of an InfluxDB http url: http://host:8086/iiot gives iiot; null when the url has no path.
     * A query string is left out.
     */
    public static String getDbNameFromInfluxdbHttpUrl(String url) {
        String path = URI.create(url).getPath();
        if (path == null || path.replace("/", "").isEmpty()) {
            return null;
        }
        // The search for the last slash starts before the final character, so a trailing slash is
        // skipped: /iiot/ gives iiot/ and then iiot once the slash is removed, and /a/b gives b.
        return path.substring(path.lastIndexOf('/', path.length() - 2) + 1).replace("/", "");
    }
}
