/*
 * Builds a fixed table of metadata for built-in types once, when the class loads, and serves
 * lookups by oid from it. Three parallel arrays hold oid, name and category by index. Each entry
 * is a base type ("b") in the pg_catalog schema with package oid 0, no package name and ',' as its
 * delimiter. The internal type name is the same as the type name. Nothing in the class changes the
 * map after the static block, and the private constructor means the class is only used through its
 * static lookup.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import java.util.HashMap;

class BuiltinTypeMetadataCache {

    private static final String TYPE_TYPE_BASE             = "b";
    private static final String TYPE_CATEGORY_NUMERIC      = "N";

    private static final String TYPE_CATEGORY_BOOLEAN      = "B";
    private static final String TYPE_CATEGORY_STRING       = "S";

    private static final String TYPE_CATEGORY_DATETIME     = "D";
    private static final String TYPE_CATEGORY_USER         = "U";
    private static final String BUILTIN_TYPE_SCHEMA_NAME   = "pg_catalog";
    private static final int    BUILTIN_TYPE_SCHEMA_OID    = 11;

    private static final HashMap<Integer, TypeMetadata> CACHE_MAP;

    static {
        // The oid, name and category arrays must stay aligned by index and equal in length (22
        // entries each); index 0, for example, pairs 21 with "int2" and TYPE_CATEGORY_NUMERIC.
        // Adding a type means adding to all three at the same position.
        int[] typeOidArray = {
            21,
            23,
            20,
            26,
            700,
            701,
            1700,
            16,
            1042,
            1043,
            3969,
            19,
            25,
            18,
            1082,
            1114,
            1184,
            1083,
            1266,
            90,
            88,
            17
        };

        String[] typeNameArray = {
                "int2",
                "int4",
                "int8",
                "oid",
                "float4",
                "float8",
                "numeric",
                "bool",
                "bpchar",
                "varchar",
                "nvarchar2",
                "name",
                "text",
                "char",
                "date",
                "timestamp",
                "timestamptz",
                "time",
                "timetz",
                "clob",
                "blob",
                "bytea"
        };

        // Categories are assigned by position: "clob" gets TYPE_CATEGORY_STRING, while "blob" and
        // "bytea" get TYPE_CATEGORY_USER.
        String[] typeCategoryArray = {
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_NUMERIC,
                TYPE_CATEGORY_BOOLEAN,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_DATETIME,
                TYPE_CATEGORY_DATETIME,
                TYPE_CATEGORY_DATETIME,
                TYPE_CATEGORY_DATETIME,
                TYPE_CATEGORY_DATETIME,
                TYPE_CATEGORY_STRING,
                TYPE_CATEGORY_USER,
                TYPE_CATEGORY_USER
        };

        HashMap<Integer, TypeMetadata> oidToTypeMetadata = new HashMap<>();
        for (int i = 0; i < typeOidArray.length; i++) {
            int typeOid = typeOidArray[i];
            String typeName = typeNameArray[i];
            String typeCategory = typeCategoryArray[i];
            // buildBuiltinMetadata builds each entry from constants only, so this block needs no
            // connection or server round trip.
            TypeMetadata typeMetadata = TypeMetadata.builder()
                    .typeOid(typeOid)
                    .typeType(TYPE_TYPE_BASE)
                    .typeCategory(typeCategory)
                    .packageOid(0)
                    .schemaName(BUILTIN_TYPE_SCHEMA_NAME)
                    .typeName(typeName)
                    .schemaOid(BUILTIN_TYPE_SCHEMA_OID)
                    .typeDelim(',')
                    .internalTypeName(typeName)
                    .packageName(null)
                    .buildBuiltinMetadata();
            // Every oid in the array is distinct, so no put replaces an earlier entry.
            oidToTypeMetadata.put(typeOid, typeMetadata);
        }
        // The field is assigned only after the map is complete.
        CACHE_MAP = oidToTypeMetadata;
    }

    /**
     * Returns null for any oid not in the table, including 1116, which
     * BuiltinTypeDescriptorFactory still accepts.
     */
    static TypeMetadata getCachedTypeMetadata(int typeOid) {
        return CACHE_MAP.get(typeOid);
    }

    private BuiltinTypeMetadataCache() {
    }
}
