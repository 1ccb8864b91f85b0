package com.huawei.gaussdb.jdbc;

/**
 * This interface can be used to determine if a ResultSet is a ref cursor.
 */
@Deprecated
public interface PGRefCursorResultSet {
    /**
     * Return the refcursor name when this resultset represents the execution of a cursor.
     * When this method is used the name of the refcursor is returned and no rows should
     * be fetched. Using normal ResultSet methods on a refcursor resultset is undefined.
     *
     * @return the name of the refcursor.
     */
    @Deprecated
    String getRefCursor();
}
