/*
 * Writes a message through the given log RecordSet at debug, info, warn or error level, attaching
 * the labels service, replica and type "keylog". Service and replica are read from
 * GaussdbStoreConstant on every call, so they carry whatever Startup.startUp has stored by then,
 * or their initial values if it has not yet run. A null log RecordSet makes every method do
 * nothing.
 */
package com.lanrilor.iiot.apps.gaussdbstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;

public class KeyLogUtils {

    public static void debug(RecordSet logRs, final String content) {
        // No log RecordSet means the message is dropped silently, not raised.
        if (logRs == null) {
            return;
        }
        // The RecordSet method is chosen by name, here "debugWithLabels", and receives the text
        // plus a new label map built for this call.
        logRs.call("debugWithLabels", new Object[]{content, new HashMap<String,String>(){{
            put("service", GaussdbStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", GaussdbStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    public static void info(RecordSet logRs, final String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("infoWithLabels", new Object[]{content, new HashMap<String,String>(){{
            put("service", GaussdbStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", GaussdbStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    public static void warn(RecordSet logRs, final String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("warnWithLabels", new Object[]{content, new HashMap<String,String>(){{
            put("service", GaussdbStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", GaussdbStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }

    public static void error(RecordSet logRs, final String content) {
        if (logRs == null) {
            return;
        }
        logRs.call("errorWithLabels", new Object[]{content, new HashMap<String,String>(){{
            put("service", GaussdbStoreConstant.CURRENT_SERVICE_NAME);
            put("replica", GaussdbStoreConstant.CURRENT_REPLICA_NAME);
            put("type", "keylog");
        }}});
    }
}
