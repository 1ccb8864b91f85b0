/*
 * Supplies the identity strings used at startup: a fixed application name, with the RecordSet
 * argument unread, and the local host name cut at its first dot.
 */
package com.lanrilor.iiot.apps.gaussdbstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    public static String getAppName(RecordSet rs) {
        return "iiot_gaussdb_store";
    }

    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            int endIndex = hostName.indexOf('.');
            // Only a dot after the first character cuts the name, e.g. "node1.lan" becomes
            // "node1"; a name with no dot, or starting with one, is kept whole.
            if (endIndex>0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException e) {
            // Returned when the local host name cannot be resolved.
            return "UnknownHost";
        }
    }
}
