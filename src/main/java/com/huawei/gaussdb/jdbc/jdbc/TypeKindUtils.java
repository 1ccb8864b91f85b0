/*
 * Classifies catalog type rows by comparing their typtype and typcategory codes with fixed
 * single-letter constants, together with the element oid, type modifier or relation oid.
 */
package com.huawei.gaussdb.jdbc.jdbc;

class TypeKindUtils {

    static final String RELATION_KIND_COMPOSITE_TYPE = "c";
    static final String TYPE_TYPE_BASE = "b"; // both basic type and array type are 'b'

    private static final String TYPE_TYPE_TABLE_OF = "o";
    private static final String TYPE_TYPE_ARRAY = "b";
    private static final String TYPE_TYPE_RECORD = "c";
    private static final String TYPE_CATEGORY_NESTED_TABLE = "O";
    private static final String TYPE_CATEGORY_ARRAY = "A";
    private static final String TYPE_CATEGORY_RECORD = "C";

    /**
     * A zero element oid rules out an array before any code is compared; type b with category A
     * and a nonzero element oid returns true.
     */
    static boolean isArrayType(int elemTypeOid, String typeType, String typeCategory){
        if (elemTypeOid == 0) {
            return false;
        }
        return TYPE_TYPE_ARRAY.equals(typeType) && TYPE_CATEGORY_ARRAY.equals(typeCategory);
    }

    /**
     * A varray is an array with a positive type modifier, so a modifier of 0 or -1 returns false.
     */
    static boolean isVarrayType(int elemTypeOid, String typeType, String typeCategory, int typeTypeMod){
        return typeTypeMod > 0 && isArrayType(elemTypeOid, typeType, typeCategory);
    }

    static boolean isNestedTableType(int elemTypeOid, String typeType, String typeCategory){
        if (elemTypeOid == 0) {
            return false;
        }
        return TYPE_TYPE_TABLE_OF.equals(typeType) && TYPE_CATEGORY_NESTED_TABLE.equals(typeCategory);
    }

    static boolean isCollectionType(int elemTypeOid, String typeType, String typeCategory){
        return isNestedTableType(elemTypeOid, typeType, typeCategory) || isArrayType(elemTypeOid, typeType, typeCategory);
    }

    /**
     * Type c with category C still returns false when the relation oid is 0, as it is when no
     * pg_class row was joined.
     */
    static boolean isRecordType(String typeType, String typeCategory, int relationOid){
        if (TYPE_TYPE_RECORD.equals(typeType) && TYPE_CATEGORY_RECORD.equals(typeCategory)) {
            return relationOid != 0;
        }
        return false;
    }
}
