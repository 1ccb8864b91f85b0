/*
 * Keeps one process-wide static table from integer oid to ArrayAssistant, filled by register and
 * read by getAssistant.
 */
package com.huawei.gaussdb.jdbc.jdbc2;

import java.util.HashMap;
import java.util.Map;

public class ArrayAssistantRegistry {
    private static Map<Integer, ArrayAssistant> arrayAssistantMap = new HashMap<Integer, ArrayAssistant>();

    public static ArrayAssistant getAssistant(int oid) {
        // Returns null for an oid that was never registered.
        return arrayAssistantMap.get(oid);
    }

    public static void register(int oid, ArrayAssistant assistant) {
        // Registering the same oid again replaces the earlier assistant.
        arrayAssistantMap.put(oid, assistant);
    }
}
