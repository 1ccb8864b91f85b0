/*
 * Maps a built-in type's oid to the matching descriptor class and fails for any other oid. The
 * switch covers every oid that BuiltinTypeMetadataCache lists, plus 1116, which it sends to
 * DateTypeDescriptor. Only createTypeDescByMetadata does work here: the name-based and oid-based
 * query entry points all throw Driver.notImplemented, so built-in descriptors can only be made
 * from metadata the caller already has. One shared INSTANCE serves all callers, and the private
 * constructor prevents any other instance.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.Driver;
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.ResultSet;
import java.sql.SQLException;

class BuiltinTypeDescriptorFactory implements TypeDescriptorFactory {
    private static final Log LOGGER = Logger.getLogger(TypeDescriptorFactory.class.getName());

    /**
     * The only instance; callers reach the factory through this field.
     */
    static final TypeDescriptorFactory INSTANCE = new BuiltinTypeDescriptorFactory();

    private BuiltinTypeDescriptorFactory() {
    }

    @Override
    public String getTag() {
        // The tag is the simple name of the TypeDescriptor interface, so built-in descriptors
        // share that tag.
        return TypeDescriptor.class.getSimpleName();
    }

    @Override
    public AbstractTypeDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
        int typeOid = typeMetadata.getTypeOid();
        // Dispatch depends on the oid alone; name, category and schema are not looked at. Several
        // oids share a descriptor class, and each descriptor gets the same connection and
        // metadata.
        switch (typeOid) {
        case 16:
            return new BoolTypeDescriptor(conn, typeMetadata);
        case 21:
            return new Int2TypeDescriptor(conn, typeMetadata);
        case 23:
            return new Int4TypeDescriptor(conn, typeMetadata);
        // Oids 20 and 26 both map to the eight-byte integer descriptor.
        case 20:
        case 26:
            return new Int8TypeDescriptor(conn, typeMetadata);
        case 700:
            return new Float4TypeDescriptor(conn, typeMetadata);
        case 701:
            return new Float8TypeDescriptor(conn, typeMetadata);
        case 1700:
            return new NumericTypeDescriptor(conn, typeMetadata);
        // These five oids, and 18 further down, all use StringTypeDescriptor.
        case 1043:
        case 1042:
        case 25:
        case 19:
        case 3969:
            return new StringTypeDescriptor(conn, typeMetadata);
        case 17:
            return new ByteaTypeDescriptor(conn, typeMetadata);
        case 1114:
            return new TimestampTypeDescriptor(conn, typeMetadata);
        case 1184:
            return new TimestampTZTypeDescriptor(conn, typeMetadata);
        case 1083:
            return new TimeTypeDescriptor(conn, typeMetadata);
        case 1266:
            return new TimeTZTypeDescriptor(conn, typeMetadata);
        case 1082:
        // Oid 1116 is handled as a date even though BuiltinTypeMetadataCache has no entry for it.
        case 1116:
            return new DateTypeDescriptor(conn, typeMetadata);
        case 90:
            return new ClobTypeDescriptor(conn, typeMetadata);
        case 88:
            return new BlobTypeDescriptor(conn, typeMetadata);
        case 18:
            return new StringTypeDescriptor(conn, typeMetadata);
        default:
            // The error is logged and then thrown with INVALID_PARAMETER_VALUE; the message names
            // both the type and its oid.
            String errMsg = "Unsupported type " + typeMetadata.getSQLTypeName().getSQLTypeName() + " with oid " + typeOid + ".";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
    }

    @Override
    public String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) throws SQLException {
        // Built-in types are never resolved through a metadata query, so this method throws
        // Driver.notImplemented.
        throw Driver.notImplemented(this.getClass(), "getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName)");
    }

    @Override
    public AbstractTypeDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs)");
    }

    @Override
    public String getMetaDataSQLByTypeOid(BaseConnection conn) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getMetaDataSQLByTypeOid(BaseConnection conn)");
    }

    @Override
    public AbstractTypeDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs)");
    }
}
