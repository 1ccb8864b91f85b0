/*
 * Describes a user-defined composite type and converts values for it. Instances are obtained by
 * name or by type oid through TypeDescriptorBuilder with StructDescriptorFactory, and any other
 * kind of descriptor coming back is turned into an error. Attribute descriptors are loaded lazily
 * with one catalog query against the type's relation and then cached. Their order follows attnum,
 * and both array helpers pair the i-th value with the i-th attribute. Whole-value conversion is
 * delegated to GaussStructProcessor, while single attribute values go through each attribute's own
 * descriptor.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of a user defined struct type.
 *
 */
public final class StructDescriptor extends AbstractTypeDescriptor {
    private static final Log LOGGER = Logger.getLogger(StructDescriptor.class.getName());

    /**
     * Same object handed to the superclass, kept here with its struct type so getRelOid is
     * reachable without a cast.
     */
    private final StructTypeMetadata typeMetadata;
    /**
     * Null until getAttributeDescArray first fills it; the built array is then reused by every
     * later call.
     */
    private AttributeDescriptor[] attributeDescArray; // lazy loading

    /**
     * Set to GaussStructProcessor.INSTANCE; getJavaObjAbstractClass, toDatum and
     * deserializeStringToDatum all forward to it.
     */
    private final UDTDatumProcessor<StructDescriptor> structDatumFactory;

    StructDescriptor(BaseConnection connection, StructTypeMetadata typeMetadata) {
        super(connection, typeMetadata);
        this.typeMetadata = typeMetadata;

        this.attributeDescArray = null;

        this.structDatumFactory = GaussStructProcessor.INSTANCE;
    }

    /**
     * Get the struct type descriptor by a struct type name.
     *
     * @param qualifiedName The fully qualified name of the struct, must be a valid record type name
     * and cannot be null.
     * @param conn          The connection which contains this record type.
     * @throws SQLException If the type name cannot be resolved to a struct type descriptor.
     */
    public static StructDescriptor getDescriptor(String qualifiedName, Connection conn) throws SQLException {
        // A null result or another kind of descriptor fails the instanceof test and is reported as
        // an error.
        TypeDescriptor desc = TypeDescriptorBuilder.getTypeDescByTypeName(StructDescriptorFactory.INSTANCE, conn, qualifiedName);
        if (!(desc instanceof StructDescriptor)) {
            throw new PSQLException("Get StructDescriptor failed by type name " + qualifiedName + ".",
                PSQLState.UNEXPECTED_ERROR);
        }
        return (StructDescriptor) desc;
    }

    static StructDescriptor getDescriptorByOid(int typOid, BaseConnection conn) throws SQLException {
        // Same check as getDescriptor, but the lookup is keyed by the pg_type oid.
        TypeDescriptor desc = TypeDescriptorBuilder.getTypeDescByTypeOid(StructDescriptorFactory.INSTANCE, conn, typOid);
        if (!(desc instanceof StructDescriptor)) {
            throw new PSQLException("Get StructDescriptor failed by type oid " + typOid + ".",
                PSQLState.UNEXPECTED_ERROR);
        }
        return (StructDescriptor) desc;
    }

    /**
     * Generate array of attributes information to cache them for later use
     *
     * @return array of attributes information
     * @throws PSQLException if any error occurred
     */
    private AttributeDescriptor[] initAttributeDescArray() throws SQLException {
        ArrayList<AttributeDescriptor> list = new ArrayList<AttributeDescriptor>();
        BaseConnection conn = getConn();
        // Result columns read below by position: 1 typname, 2 typtype, 3 typcategory, 4 typdelim,
        // 5 namespace oid, 6 nspname, 7 typelem, 8 typtypmod, 9 typelemmod, 10 relation oid, 11
        // relkind, 12 attname, 13 atttypid, 14 atttypmod.
        String initAttrSQL =
            "select t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname";
        // Both branches emit column 9; servers without typelemmod get a constant -1, and a null
        // typelemmod also becomes -1.
        if (TypeDescriptorUtils.hasTypeElemModColumn(conn)) {
            initAttrSQL = initAttrSQL + ", t.typelem, t.typtypmod, "
                + "(case when t.typelemmod is null then -1 else t.typelemmod end) as typelemmod";
        } else {
            initAttrSQL = initAttrSQL + ", t.typelem, t.typtypmod, -1 as typelemmod";
        }
        // The left join keeps attributes whose type has no relation, and getInt then reads rel.oid
        // as 0. System columns (attnum <= 0) and dropped columns are skipped, and ordering by
        // attnum makes each list index the attribute position.
        initAttrSQL = initAttrSQL + ", rel.oid, rel.relkind, att.attname, att.atttypid, att.atttypmod\n"
            + "from pg_catalog.pg_attribute att join pg_catalog.pg_type t on att.atttypid = t.oid\n"
            + "join pg_catalog.pg_namespace ns on t.typnamespace = ns.oid\n"
            + "left join pg_catalog.pg_class rel on t.typrelid = rel.oid\n"
            + "where att.attrelid = ? and att.attnum > 0 and att.attisdropped = false\n"
            + "order by att.attnum asc";
        try (PreparedStatement stmt = conn.prepareStatement(initAttrSQL)) {
            // Attributes belong to the type's relation, so the relation oid is bound rather than
            // the type oid.
            stmt.setInt(1, typeMetadata.getRelOid());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int attTypeOid = rs.getInt(13);
                    String attName = rs.getString(12);
                    int attTypeMod = rs.getInt(14);
                    String typeType = rs.getString(2);
                    String typeCategory = rs.getString(3);
                    int elemOid = rs.getInt(7);
                    int relOid = rs.getInt(10);
                    TypeMetadata.Builder metadataBuilder;
                    // Collection types get array metadata from the element oid, typtypmod and
                    // typelemmod; composite types get struct metadata from their relation oid and
                    // kind; all other types get plain metadata.
                    if (TypeKindUtils.isCollectionType(elemOid, typeType, typeCategory)) {
                        metadataBuilder = ArrayTypeMetaData.builder(elemOid, rs.getInt(8), rs.getInt(9));
                    } else if (TypeKindUtils.isRecordType(typeType, typeCategory, relOid)) {
                        metadataBuilder = StructTypeMetadata.builder(relOid, rs.getString(11));
                    } else {
                        metadataBuilder = TypeMetadata.builder();
                    }
                    TypeMetadata attrTypeMetadata = metadataBuilder.typeOid(attTypeOid)
                            .internalTypeName(rs.getString(1))
                            .typeType(typeType)
                            .typeCategory(typeCategory)
                            .typeDelim(rs.getString(4))
                            .schemaOid(rs.getInt(5))
                            .schemaName(rs.getString(6))
                            .build(conn);
                    // Each attribute gets its own descriptor, which later converts that
                    // attribute's values in the two array helpers below.
                    AbstractTypeDescriptor attrTypeDesc =
                        TypeDescriptorBuilder.createTypeDescByTypeMetadata(conn, attrTypeMetadata);
                    list.add(new AttributeDescriptor(attName, attTypeMod, attrTypeDesc));
                }
            }
        }
        // A relation with no live attributes is treated as an invalid struct type and reported as
        // an error rather than cached as empty.
        if (list.isEmpty()) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                "Incorrect struct type " + getSQLTypeName() + ", the number of attributes is 0.",
                PSQLState.INVALID_PARAMETER_VALUE));
        }
        AttributeDescriptor[] attrDescArray = new AttributeDescriptor[list.size()];
        for (int i = 0; i < attrDescArray.length; i++) {
            attrDescArray[i] = list.get(i);
        }
        return attrDescArray;
    }

    AttributeDescriptor[] getAttributeDescArray() throws SQLException {
        // If the query throws, the field stays null and the next call tries again.
        if (attributeDescArray == null) {
            attributeDescArray = initAttributeDescArray();
        }
        return attributeDescArray;
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return structDatumFactory.getJavaObjAbstractClass();
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        return structDatumFactory.toDatum(this, in);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        return structDatumFactory.deserializeStringToDatum(this, s);
    }

    // Converts the given attribute values to datums, one per attribute of this type.
    SQLDatum[] toAttributeDatumArray(Object[] attributes) throws SQLException {
        // A null attributes array skips every check and returns one null per attribute; a
        // three-attribute type gives {null, null, null}.
        AttributeDescriptor[] attributeDescList = getAttributeDescArray();
        int nAttrs = attributeDescList.length;
        SQLDatum[] datumArray = new SQLDatum[nAttrs];
        if (attributes != null) {
            // Arity must match exactly; passing 2 values for a 3-attribute type fails here before
            // any conversion.
            if (attributes.length != nAttrs) {
                LOGGER.error("Failed to construct the GaussStruct, the length of the input attribute "
                    + "array is not equal to the number of attributes of type " + getSQLTypeName() + ".\n"
                    + "The length of the input attributes is " + attributes.length
                    + ", and the number of attributes is " + nAttrs + ".");
                throw new PSQLException(GT.tr("The expected number of attributes ({0}) is different from "
                    + "the actual number of attributes ({1}).", nAttrs, attributes.length),
                    PSQLState.INVALID_PARAMETER_VALUE);
            }
            for (int i = 0; i < nAttrs; i++) {
                SQLDatum attributeDatum = null;
                // Null values stay null datums without reaching the descriptor; other values are
                // converted by the descriptor at the same position.
                if (attributes[i] != null) {
                    attributeDatum = attributeDescList[i].getTypeDesc().toDatum(attributes[i]);
                }
                datumArray[i] = attributeDatum;
            }
        }
        return datumArray;
    }

    /**
     * Transfers an {@code List<String>} to {@code SQLDatum[]}, and each element
     * of {@code List<String>} corresponds to an attribute. Each string is deserialized
     * by the type descriptor of its attribute; null strings yield null datums.
     *
     * @param strings A List of strings, used as attribute datum; its length
     *                must equal the number of struct type attributes.
     * @return An array of datums, one per attribute.
     */
    SQLDatum[] transferStringArrayToAttributeArray(List<String> strings) throws SQLException {
        // A null list counts as length 0, and the check below rejects it for any type that has
        // attributes, so strings.get is never reached on null.
        int inputLen = 0;
        if (strings != null) {
            inputLen = strings.size();
        }
        AttributeDescriptor[] attributeDescList = getAttributeDescArray();
        if (inputLen != attributeDescList.length) {
            LOGGER.error("Failed to deserialize the GaussStruct, the length of the input attribute "
                + "array is not equal to the number of attributes of type " + getSQLTypeName() + ".\n"
                + "The length of the input attributes is " + inputLen
                + ", and the number of attributes is " + attributeDescList.length + ".");
            throw new PSQLException(GT.tr("The expected number of attributes ({0}) is different from "
                + "the actual number of attributes ({1}).", attributeDescList.length, inputLen),
                PSQLState.INVALID_PARAMETER_VALUE);
        }
        SQLDatum[] datumArray = new SQLDatum[inputLen];
        for (int i = 0; i < datumArray.length; i++) {
            SQLDatum attributeDatum = null;
            String elemString = strings.get(i);
            if (elemString != null) {
                // Each string is parsed by the descriptor of the attribute at the same position.
                attributeDatum = attributeDescList[i].getTypeDesc().deserializeStringToDatum(elemString);
            }
            datumArray[i] = attributeDatum;
        }
        return datumArray;
    }

    @Override
    public int getSQLType() {
        return Types.STRUCT;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        // The name comes from the superclass's getFullTypeName.
        return getFullTypeName();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
