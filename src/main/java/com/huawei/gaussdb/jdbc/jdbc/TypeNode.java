/*
 * Builds a tree that describes the nested structure of a database type, such as a composite, table
 * or array type, from the system catalogs pg_type and pg_attribute. getPGobjectStruct turns a type
 * name into a type oid, from the connection's type map or by a catalog query, and hands it to
 * getNestedInfo. getNestedInfo walks the type breadth-first and collects every node in a flat
 * list, where each node keeps its own position and its parent's position. convertToTreeStruct then
 * links each node to its children through columnList. removeQuotationMarks is a separate helper
 * that unquotes a double-quoted string.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.CompatibilityModeEnum;
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TypeNode {
    private static Log LOGGER = Logger.getLogger(TypeNode.class.getName());

    /**
     * Each node starts with empty strings and zero oids, so an empty node counts as a base type
     * with oid 0.
     */
    private String name = "";
    private String type = "";
    private String typinput = "";
    private int elemOid = 0;
    private int relOid = 0;
    private int oid = 0;
    /**
     * Position of this node in getNestedInfo's flat breadth-first list; the root is 0.
     */
    private int index = 0;
    /**
     * Position of the parent in the same list; -1 marks the root.
     */
    private int parentIndex = -1;

    /**
     * Child nodes, in the order they were read: attribute order for a record type, and the single
     * element type for a table or array type.
     */
    private List<TypeNode> columnList = new ArrayList<>();

    /**
     * An empty node is the "not found" result returned by the lookup methods.
     */
    public TypeNode() {
    }

    private TypeNode(String name, String type, String typinput, int elem, int relid, int oid, int index, int parentIndex) {
        this.name = name;
        this.type = type;
        this.typinput = typinput;
        this.elemOid = elem;
        this.relOid = relid;
        this.oid = oid;
        this.index = index;
        this.parentIndex = parentIndex;
    }

    public List<TypeNode> getColumnList() {
        return columnList;
    }

    /**
     * Appends one child; it does not replace the list.
     */
    private void setColumnList(TypeNode typeNode) {
        this.columnList.add(typeNode);
    }

    private int getIndex() {
        return index;
    }

    private int getParentIndex() {
        return parentIndex;
    }

    public String getName() {
        return name;
    }

    public int getOid() {
        return oid;
    }

    /**
     * The result set must be on a row that has the columns typtype, typinput, typelem, typrelid
     * and oid.
     */
    private void initTypeFromRs(ResultSet rs, int index, int parentIndex) throws SQLException {
        this.type = rs.getString("typtype");
        this.typinput = rs.getString("typinput");
        this.elemOid = rs.getInt("typelem");
        this.relOid = rs.getInt("typrelid");
        this.oid = rs.getInt("oid");
        this.index = index;
        this.parentIndex = parentIndex;
    }

    private void initTableTypeFromRs(ResultSet rs, int index, int parentIndex) throws SQLException {
        this.name = rs.getString("typname");
        initTypeFromRs(rs, index, parentIndex);
    }

    private void initRecordTypeFromRs(ResultSet rs, int index, int parentIndex) throws SQLException {
        this.name = rs.getString("attname");
        initTypeFromRs(rs, index, parentIndex);
    }

    /**
     * Anything that is not a record, table or array type counts as a base type, including an empty
     * node whose type is "".
     */
    public boolean isBaseType() {
        return !(isRecordType() || isTableType() || isArrayType());
    }

    /**
     * A composite (typtype "c") backed by a relation and with no element type.
     */
    public boolean isRecordType() {
        return elemOid == 0 && relOid != 0 && type.equals("c");
    }

    /**
     * Typtype "o" with an element type and no relation.
     */
    public boolean isTableType() {
        return relOid == 0 && elemOid != 0 && type.equals("o");
    }

    /**
     * Typtype "b" whose input function is array_in or nesttable_in; the element oid is not checked
     * here.
     */
    public boolean isArrayType() {
        return type.equals("b") && (typinput.equals("array_in") || typinput.equals("nesttable_in"));
    }

    @Override
    public String toString() {
        return "[" + this.name + ", " + this.type + ", " + parentIndex + ", " + oid + "]";
    }


    /**
     * A null name or the literal text "null" gives an empty node. After that, a nonzero oid from
     * the type map wins, then the schema-qualified lookup, then the search query below.
     */
    public static TypeNode getPGobjectStruct(BaseConnection conn, String typeName, boolean isFullTypeName) throws SQLException {
        if (typeName == null || typeName.equals("null")) {
            return new TypeNode();
        }
        // look up the type oid in the cached map first
        int typeOid = conn.getTypeInfo().getTypeOidFromMap(typeName);
        if (typeOid != 0) {
            return TypeNode.getNestedInfo(typeOid, conn);
        }

        // Here the name is expected to be of the form schema.type.
        if (isFullTypeName) {
            return getPGobjectStructByFullTypeName(conn, typeName);
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String fullTypeSql;
            // MYSQL compatibility mode builds the qualified name with concat; other modes use the
            // || operator.
            if (conn.getCompatibilityMode() == CompatibilityModeEnum.MYSQL) {
                fullTypeSql = "pg_catalog.quote_ident(pg_catalog.concat(pn.nspname::text,'.'::text,pt.typname::text))";
            } else {
                fullTypeSql = "pg_catalog.quote_ident(pn.nspname || '.' || pt.typname)";
            }
            // The first branch matches the quoted schema.type form of the whole name. The second
            // branch matches a bare type name in pg_catalog or the current schema and prefers the
            // current schema. The outer limit keeps a single oid.
            String sql = "select pt.oid as oid from pg_catalog.pg_namespace " +
                    "pn left join pg_catalog.pg_type pt on pn.oid=pt.typnamespace where " +
                    fullTypeSql + " = pg_catalog.quote_ident(?)" +
                    "union (select pt.oid as oid from pg_catalog.pg_namespace " +
                    "pn left join pg_catalog.pg_type pt on pn.oid=pt.typnamespace where " +
                    "pn.nspname in ('pg_catalog', pg_catalog.current_schema()) and " +
                    "pt.typname = ? order by pg_catalog.current_schema()=pn.nspname desc limit 1 ) limit 1;";
            pstmt = conn.prepareStatement(sql);
            // the type name is bound as a parameter to avoid sql injection
            pstmt.setObject(1, typeName);
            pstmt.setObject(2, typeName);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return TypeNode.getNestedInfo(rs.getInt(1), conn);
            }
            // No matching type gives an empty node rather than an exception.
            return new TypeNode();
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

    private static TypeNode getPGobjectStructByFullTypeName(Connection conn, String typeName) throws SQLException {
        // Only the first two dot-separated parts are used, so "a.b.c" gives schema a and type b. A
        // name without a dot has no second part, and the array access throws.
        String[] strArray = typeName.split("\\.");
        String schema = strArray[0];
        String pgTypeName = strArray[1];
        // An exact schema and type match comes first; otherwise the type name is searched in
        // pg_catalog, the current schema or the given schema, with the current schema preferred.
        String queryOidSql = "select pt.oid as oid from pg_catalog.pg_namespace pn left join pg_catalog.pg_type pt on pn.oid=pt.typnamespace where pn.nspname = ? and pt.typname = ? union (select pt.oid as oid from pg_catalog.pg_namespace pn left join pg_catalog.pg_type pt on pn.oid=pt.typnamespace where pt.typname= ? and nspname in('pg_catalog', pg_catalog.current_schema(), ?)order by pg_catalog.current_schema()=pn.nspname desc limit 1 ) limit 1;";
        try (PreparedStatement pstmt = conn.prepareStatement(queryOidSql)) {
            pstmt.setString(1, schema);
            pstmt.setString(2, pgTypeName);
            pstmt.setString(3, pgTypeName);
            pstmt.setString(4, schema);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return TypeNode.getNestedInfo(rs.getInt(1), conn);
                }
                return new TypeNode();
            }
        }
    }

    /**
     * The root row is read first; an unknown oid gives an empty node. Each node found later gets
     * the next index and its parent's index, so a parent always comes before its children in res.
     */
    public static TypeNode getNestedInfo(Integer oid, Connection conn) throws SQLException {
        Integer nodeOid = oid;
        List<TypeNode> res = new ArrayList<>();
        Queue<TypeNode> typeNodeQueue;

        String sql;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        Statement stmt = conn.createStatement();
        try {
            // sql statement
            String typname;
            String typtype;
            String typinput;
            int typelem;
            int typrelid;
            int index = 0;
            pstmt = conn.prepareStatement("select typname, typtype, typelem, typrelid, typinput from pg_catalog.pg_type where oid = ?;");
            pstmt.setInt(1, nodeOid);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                typname = rs.getString("typname");
                typtype = rs.getString("typtype");
                typinput = rs.getString("typinput");
                typelem = rs.getInt("typelem");
                typrelid = rs.getInt("typrelid");
            } else {
                return new TypeNode();
            }
            // initial root
            TypeNode nowLayer = new TypeNode(typname, typtype, typinput, typelem, typrelid, nodeOid, index, -1);
            // A base-type root has no children, so it is returned before the version query and the
            // tree building.
            if (nowLayer.isBaseType()) {
                res.add(nowLayer);
                return (res != null && res.size() > 0) ? res.get(0) : new TypeNode();
            }
            typeNodeQueue = new LinkedList<>();
            typeNodeQueue.offer(nowLayer);
            res.add(nowLayer);
            index += 1;

            // get the working version number of the database
            PgConnection pgConn = (PgConnection) conn;
            // The connection must be a PgConnection, and its working version must parse as an int.
            // A failed cast or parse ends up in the catch below.
            int workingVersionNum = Integer.parseInt(pgConn.getQueryExecutor().getWorkingVersionNum());

            // breadth-first walk over the nested types
            while (!typeNodeQueue.isEmpty()) {
                TypeNode curNode = typeNodeQueue.poll();
                sql = ""; // sql statement

                if (curNode.isTableType()) {
                    // Below working version 92820, the element oid of a table type is resolved one
                    // level further through its own typelem. From that version on, the element oid
                    // is the element type itself.
                    if (workingVersionNum < 92820) {
                        sql = "SELECT oid, typname, typtype, typelem, typrelid, typinput FROM pg_catalog.pg_type WHERE oid = (SELECT typelem FROM pg_catalog.pg_type WHERE oid = " +
                                curNode.elemOid + ");";
                    } else {
                        sql = "SELECT oid, typname, typtype, typelem, typrelid, typinput FROM pg_catalog.pg_type WHERE oid = " + curNode.elemOid;
                    }
                } else if (curNode.isRecordType()) {
                    // One row for each attribute of the relation, in attnum order; the child is
                    // named by attname instead of typname.
                    sql = "SELECT a.oid, a.typname, a.typtype, a.typelem, a.typrelid, a.typinput, b.attname FROM pg_catalog.pg_type a join pg_catalog.pg_attribute b on a.oid = b.atttypid and b.attrelid = " + curNode.relOid +
                            " order by b.attnum;";
                } else if (curNode.isArrayType()) {
                    sql = "SELECT oid, typname, typtype, typelem, typrelid, typinput FROM pg_catalog.pg_type WHERE oid = " + curNode.elemOid;
                } else {
                    // Base types have no children to expand.
                    continue;
                }
                // The one plain statement is reused for every level of the walk, and each result
                // set replaces the previous one in rs.
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    TypeNode newNode = new TypeNode();
                    // Table and array children take their name from typname, record children from
                    // attname; each child goes back on the queue so its own nesting is expanded
                    // too.
                    if (curNode.isTableType() || curNode.isArrayType()) {
                        newNode.initTableTypeFromRs(rs, index++, curNode.index);
                    } else if (curNode.isRecordType()) {
                        newNode.initRecordTypeFromRs(rs, index++, curNode.index);
                    } else {
                        if (LOGGER.isWarnEnabled()) {
                            LOGGER.warn("The query result is a basic type, which may cause construction failure.");
                        }
                        continue;
                    }
                    typeNodeQueue.offer(newNode);
                    res.add(newNode);
                }
            }
            convertToTreeStruct(res);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including SQL errors, is rethrown as a PSQLException with DATA_ERROR
            // that names the oid.
            throw new PSQLException(GT.tr("Type OID:" + nodeOid + ", Type structure query failed."), PSQLState.DATA_ERROR);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            stmt.close();
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("OID: " + nodeOid + ", Composite type struct:" + res);
        }

        // The root is always the first entry in res, and its columnList now holds the whole tree.
        return (res != null && res.size() > 0) ? res.get(0) : new TypeNode();
    }

    // convert the flat list to a tree
    public static void convertToTreeStruct(List<TypeNode> res) {
        // The list must not be empty and must be in getNestedInfo's order, with children after
        // their parent. The scan starts at the node's own index because of that order. Example:
        // [A(0,-1), B(1,0), C(2,0), D(3,1)] gives A the children B and C, and B the child D.
        Queue<TypeNode> queue = new ArrayDeque<>();
        queue.add(res.get(0));
        while (!queue.isEmpty()) {
            TypeNode temp = queue.poll();
            for (int i = temp.getIndex(); i < res.size(); i++) {
                TypeNode next = res.get(i);
                if (next.getParentIndex() == temp.getIndex()) {
                    queue.add(next);
                    temp.setColumnList(next);
                }
            }
        }
    }

    public static String removeQuotationMarks(String data) {
        // Strings shorter than two characters, or not both starting and ending with a double
        // quote, are returned unchanged.
        if (data == null || data.length() < 2) {
            return data;
        }

        char[] values = data.toCharArray();
        if (values[0] == '"' && values[values.length - 1] == '"') {
            StringBuilder result = new StringBuilder();
            for (int i = 1; i < values.length - 1; i++) {
                // Between the outer quotes, a pair of backslashes gives one backslash and a lone
                // backslash is dropped. A doubled quote gives one quote. For example, "a""b\\c"
                // (with its outer quotes) becomes a"b\c.
                if ((i + 1) < values.length && values[i] == '\\' && values[i + 1] == '\\') {
                    i++;
                    result.append(values[i]);
                } else if (values[i] != '\\') {
                    result.append(values[i]);
                    if ((i + 1) < values.length && values[i] == '\"' && values[i + 1] == '\"') {
                        i++;
                    }
                }
            }
            return result.toString();
        }
        return data;
    }
}
