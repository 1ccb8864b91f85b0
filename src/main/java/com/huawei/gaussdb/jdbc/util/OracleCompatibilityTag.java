package com.huawei.gaussdb.jdbc.util;

/**
 * OracleCompatibilityTag enum
 *
 */
public enum OracleCompatibilityTag {
    /**
     * getProcedureColumns.
     */
    GET_PROCEDURE_COLUMNS("getProcedureColumns"),
    /**
     * batchInsertAffectedRows.
     */
    BATCH_INSERT_AFFECTED_ROWS("batchInsertAffectedRows"),
    /**
     * getCallableStatementResults.
     */
    GET_CALLABLE_STATEMENT_RESULTS("getCallableStatementResults"),
    /**
     * setDateTime.
     */
    SET_DATE_TIME("setDateTime"),
    /**
     * functionsCompatible.
     */
    FUNCTIONS_COMPATIBLE("functionsCompatible");

    private final String name;

    OracleCompatibilityTag(String name) {
        this.name = name;
    }

    /**
     * Get oracle compatibility tag name.
     *
     * @return oracle compatibility tag name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get enum value for the given oracle compatibility tag name.
     *
     * @param name oracle compatibility tag name.
     * @return enum value for the given name
     */
    public static OracleCompatibilityTag getValue(String name) {
        // Trimmed input is matched case-sensitively against the string name, not the constant. A
        // null name throws NullPointerException and an unknown one throws
        // IllegalArgumentException.
        for (OracleCompatibilityTag value : OracleCompatibilityTag.values()) {
            if (value.name.equals(name.trim())) {
                return value;
            }
        }
        // "functionsCompatible" also exists in MySqlCompatibilityTag, but each enum looks its
        // names up separately.
        throw new IllegalArgumentException("unexpected name for OracleCompatibilityTag: " + name);
    }
}
