package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.Oid;
import com.huawei.gaussdb.jdbc.core.Utils;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Holds the schema, optional package and type name of a SQL type, and builds the dotted name for
 * SQL text on first request.
 */
class SQLTypeName {
    // Names matching this pattern are spliced without quoting.
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z_]\\w*");

    private static final Log LOGGER = Logger.getLogger(SQLTypeName.class.getName());

    private String sqlTypeName;
    private final String schemaName;
    private String packageName;
    private String typeName;

    private final String internalTypeName;
    /**
     * Set in both constructors; only the package name and type name feed the built name.
     */
    private int packageOid; // Stored but never read.

    SQLTypeName(String schemaName, String packageName, String typeName, String internalTypeName, int packageOid) {
        this.schemaName = schemaName;
        this.packageName = packageName;
        this.typeName = typeName;
        this.internalTypeName = internalTypeName;
        this.packageOid = packageOid;
        this.sqlTypeName = null;
    }

    /**
     * Resolves the package part from internalTypeName using catalog queries on conn, so it can
     * throw for a wrong connection class or a failed query.
     */
    SQLTypeName(Connection conn, String schemaName, String internalTypeName) throws SQLException {
        if (!(conn instanceof PgConnection)) {
            LOGGER.error("The connection " + conn + " cannot be converted to PgConnection.");
            throw new PSQLException(GT.tr("The connection {0} cannot be converted to PgConnection.", conn),
                PSQLState.INVALID_PARAMETER_TYPE);
        }
        this.schemaName = schemaName;
        this.internalTypeName = internalTypeName;
        setPackageTypeInfoByRealTypeName((PgConnection) conn);
        this.sqlTypeName = null;
    }

    /**
     * Null is never quoted, since null parts are handled by the caller.
     */
    private static boolean needQuote(String name) {
        if (name == null) {
            return false;
        }
        return !IDENTIFIER_PATTERN.matcher(name).matches();
    }

    private static String getQuotedString(String name) throws SQLException {
        if (name == null) {
            return null;
        }
        return Utils.escapeIdentifier(null, name).toString();
    }

    /**
     * If any one part needs quoting, all parts are quoted, so the result never mixes quoted and
     * bare names. A null package is left out, giving "s.t" rather than "s.pkg.t".
     */
    private static String initSQLTypeName(String schemaName, String packageName, String typeName) throws SQLException {
        String splicedSchemaName;
        String splicedPackageName;
        String splicedTypeName;
        if (needQuote(schemaName) || needQuote(packageName) || needQuote(typeName)) {
            splicedSchemaName = getQuotedString(schemaName);
            splicedPackageName = getQuotedString(packageName);
            splicedTypeName = getQuotedString(typeName);
        } else {
            splicedSchemaName = schemaName;
            splicedPackageName = packageName;
            splicedTypeName = typeName;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(splicedSchemaName);
        if (splicedPackageName != null) {
            stringBuilder.append('.').append(splicedPackageName);
        }
        stringBuilder.append('.').append(splicedTypeName);
        return stringBuilder.toString();
    }

    /**
     * Oid 0 means there is no package and skips the query. A missing row also gives null, which
     * the caller reads as "not a package type".
     */
    private static String getPackageNameByOid(Connection conn, int packageOid) throws SQLException {
        if (packageOid == 0) {
            return null;
        }
        String result = null;
        String sql = "select pkgname from pg_catalog.gs_package where oid = ?";
        try (PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
            preparedStatement.setInt(1, packageOid);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    result = rs.getString(1);
                }
            }
        } catch (NullPointerException | SQLException e) {
            LOGGER.error("Failed to get package name by package oid " + packageOid + ".", e);
            throw e;
        }
        return result;
    }

    /**
     * Only all-digit text is parsed, so a non-numeric first part such as "abc" gives 0 instead of
     * an exception. The empty string passes the loop and goes straight to the parse.
     */
    private static int getPackageOidByPackageOidStr(String packageOidStr) {
        for (int i = 0; i < packageOidStr.length(); i++) {
            if (!Character.isDigit(packageOidStr.charAt(i))) {
                return 0;
            }
        }
        try {
            return Oid.valueOf(packageOidStr);
        } catch (SQLException e) {
            LOGGER.warn("Failed to parse " + packageOidStr + " to package oid.");
            return 0;
        }
    }

    /**
     * A record of the package has been defined, the sql type name for this record is in split pattern.
     * This function firstly tries to get package type info from internalTypeName, since this function
     * will not check that package exists, if can successfully get two part (package oid, type name),
     * then query pg_catalog.gs_package to decide whether the package exists, then set packageName,
     * packageOid and typeName.
     * If can not get two part from internalTypeName, or the package not exists, means the SQL type name
     * is in single pattern, then packageOid is set to 0, packageName to null, and typeName is the whole
     * internalTypeName.
     */
    private void setPackageTypeInfoByRealTypeName(PgConnection conn) throws SQLException {
        String[] names = {null, null};
        // Quotes are rejected here, so an internal name such as "16384.rec" splits into {"16384",
        // "rec"}, and a name with no dot leaves names[1] null.
        splitQualifiedName(internalTypeName, names, false);
        int localPackageOid = 0;
        String localPackageName = null;
        if (names[1] != null) {
            localPackageOid = getPackageOidByPackageOidStr(names[0]);
            localPackageName = getPackageNameByOid(conn, localPackageOid);
        }
        // A null name covers a non-numeric prefix, oid 0 and an oid with no package row; in every
        // case the whole internal name is kept as the type name.
        if (localPackageName == null) {
            typeName = internalTypeName;
            packageOid = 0;
            packageName = null;
        } else {
            typeName = names[1];
            packageOid = localPackageOid;
            packageName = localPackageName;
        }
    }

    /**
     * Moves the buffered part into result[index] and clears the buffer. It fails when there are
     * more parts than slots or when a part is empty, so "a..b" and "a." are rejected.
     */
    private static void storeSingleNameToResult(String qualifiedName, StringBuilder nameBuffer, String[] result,
        int index) throws PSQLException {
        if (index < 0 || index >= result.length) {
            LOGGER.error("Unsupported type name " + qualifiedName + ", too many dotted names.");
            throw new PSQLException(GT.tr("Unsupported type name {0}, too many dotted names.", qualifiedName),
                PSQLState.INVALID_NAME);
        }
        String name = nameBuffer.toString();
        if (name.isEmpty()) {
            LOGGER.error("The type name " + qualifiedName + " is invalid, it contains an empty name.");
            throw new PSQLException(GT.tr("The type name {0} is invalid, it contains an empty name.", qualifiedName),
                PSQLState.INVALID_NAME);
        }
        result[index] = name;
        nameBuffer.setLength(0);
    }

    /**
     * Split up the given String "qualifiedName" into its constituent parts. They are stored
     * into "result". Each part contains one name. E.g. "schema.identifier" is
     * split into two parts, "schema" and "identifier".
     * The size of "result" must be no less than the number of sub-names.
     */
    static void splitQualifiedName(String qualifiedName, String[] result, boolean supportQuote)
        throws SQLException {
        if (qualifiedName == null || qualifiedName.isEmpty() || result == null) {
            LOGGER.error("The type name cannot be NULL.");
            throw new PSQLException(GT.tr("The type name cannot be NULL."), PSQLState.INVALID_NAME);
        }
        int resultIndex = 0;
        boolean inQuote = false;
        boolean preCharIsEndQuote = false; // The previous character is the end of a quotation mark.
        StringBuilder nameBuffer = new StringBuilder();
        // Inside quotes, dots are kept as part of the name. A closing quote must be followed by a
        // dot or by the end of the string.
        for (int i = 0; i < qualifiedName.length(); i++) {
            char c = qualifiedName.charAt(i);
            if (preCharIsEndQuote) {
                // The previous character is the end of a quotation mark, the next character must be a dot.
                if (c != '.') {
                    LOGGER.error("The type name " + qualifiedName + "is invalid, the previous character is the end "
                        + "of a quotation mark, the next character must be a dot.");
                    throw new PSQLException(GT.tr("The type name {0} is invalid, the previous character is the end "
                        + "of a quotation mark, the next character must be a dot.", qualifiedName),
                        PSQLState.INVALID_NAME);
                }
                preCharIsEndQuote = false;
            } else if (c == '"') {
                if (!supportQuote) {
                    LOGGER.error("The type name " + qualifiedName + "is invalid, it contains double quotes.");
                    throw new PSQLException(GT.tr("The type name {0} is invalid, it contains double quotes.",
                        qualifiedName), PSQLState.INVALID_NAME);
                }
                // The closing quote stores the quoted text right away. That leaves the buffer
                // empty, so the non-empty check below can only fire on an opening quote that
                // follows unquoted text, as in ab"c".
                if (inQuote) {
                    storeSingleNameToResult(qualifiedName, nameBuffer, result, resultIndex);
                    // end of quotes, add one to the index, and preCharIsEndQuote is set to true
                    resultIndex++;
                    preCharIsEndQuote = true;
                }
                if (nameBuffer.length() != 0) {
                    LOGGER.error("The type name " + qualifiedName + "is invalid, resolution of the previous name did not "
                        + "end when parsing to the beginning double quote character.");
                    throw new PSQLException(GT.tr("The type name {0} is invalid, resolution of the previous name did not "
                        + "end when parsing to the beginning double quote character.", qualifiedName),
                        PSQLState.INVALID_NAME);
                }
                // Only reached when the buffer is empty, so toggling here both opens and closes a
                // quoted part.
                inQuote = !inQuote; // reverse quote mode.
            } else if (!inQuote && c == '.') {
                storeSingleNameToResult(qualifiedName, nameBuffer, result, resultIndex);
                // not quote mode, get a dot, parse the next name at the next index of the result, add one to the index
                resultIndex++;
            } else {
                nameBuffer.append(c);
            }
        }
        if (inQuote) {
            LOGGER.error("The type name " + qualifiedName + "is invalid, missing closing double quote character.");
            throw new PSQLException(GT.tr("The type name {0} is invalid, missing closing double quote character.",
                qualifiedName), PSQLState.INVALID_NAME);
        }
        // A string that ends with a closing quote has already stored its last part. Otherwise the
        // trailing buffer is stored, and an empty buffer makes a trailing dot fail.
        if (!preCharIsEndQuote) {
            // Store the remaining contents of the nameBuffer into result array
            storeSingleNameToResult(qualifiedName, nameBuffer, result, resultIndex);
        }
    }

    final String getSQLTypeName() throws SQLException {
        // Built lazily and cached; the fields it reads are set once in the constructors.
        if (sqlTypeName == null) {
            sqlTypeName = initSQLTypeName(schemaName, packageName, typeName);
        }
        return sqlTypeName;
    }

    final String getSchemaName() {
        return schemaName;
    }

    final String getPackageName() {
        return packageName;
    }

    final String getTypeName() {
        return typeName;
    }
}
