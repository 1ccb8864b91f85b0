/*
 * Represents a database composite value for JDBC as a Struct, holding it either as attribute
 * datums or as the server's parenthesized record text. Values built from Java attribute objects
 * are converted by the StructDescriptor up front and become text only when serializeDatumToString
 * is first called. Values read from the server keep their text until getAttributes parses it and
 * the descriptor converts the pieces. Both forms stay cached once produced, and setting one form
 * directly clears the other.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.Driver;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class for JDBC Struct.
 *
 */
public final class GaussStruct extends SQLDatum implements Struct {
    private static Log LOGGER = Logger
        .getLogger(GaussStruct.class.getName());

    /**
     * Supplies the delimiter, the attribute descriptors used in error messages and the conversion
     * from strings to datums.
     */
    private final StructDescriptor descriptor;

    /**
     * Attribute datums in declared order, null while only the text exists; a null entry is an SQL
     * NULL attribute.
     */
    private SQLDatum[] attributes;

    private String stringValue;

    /**
     * Constructor.
     *
     * @param descriptor structType descriptor, cannot be null
     * @param attributes attributes objects to instantiate a structType object
     * @throws SQLException When descriptor is null or attributes is incorrect, the exception is thrown
     */
    public GaussStruct(StructDescriptor descriptor, Object[] attributes) throws SQLException {
        if (descriptor == null) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException("The struct type descriptor cannot be NULL.",
                PSQLState.INVALID_PARAMETER_VALUE));
        }

        this.descriptor = descriptor;
        this.setAttributes(descriptor.toAttributeDatumArray(attributes));
    }

    /**
     * Keeps server text unparsed, so format errors appear only when the attributes are first read.
     */
    GaussStruct(String stringValue, StructDescriptor descriptor) {
        this.descriptor = descriptor;
        this.setStringValue(stringValue);
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        String typeName = this.descriptor.getSQLTypeName();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GaussStruct#getSQLTypeName(), return value=" + typeName + ".");
        }
        return typeName;
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        Object[] result = this.toJavaAttributes();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GaussStruct#getAttributes(), return value=" + StringUtils.generateObjectArrayString(result)
                    + ".");
        }
        return result;
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(getClass(), "getAttributes(Map<String, Class<?>> map)");
    }

    /**
     * Parses the text on first use and caches the datums, then converts each one to its Java
     * value, leaving null entries null; each call returns a new Object array.
     */
    private Object[] toJavaAttributes() throws SQLException {
        if (this.attributes == null) {
            ArrayList<String> list = deserializeRecordStringValue();
            this.attributes = this.descriptor.transferStringArrayToAttributeArray(list);
        }

        Object[] results = new Object[this.attributes.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = this.attributes[i] == null ? null : this.attributes[i].toJavaObj();
        }
        return results;
    }

    /**
     * Writes (a,b,...) using the struct's delimiter. A null or empty attribute writes nothing
     * between delimiters, and every other value is quoted with backslashes doubled and quotes
     * escaped; attributes x, null and a"b give ("x",,"a\"b"). A struct with no attributes is
     * rejected instead of being written as ().
     */
    private String serializeAttributes() throws SQLException {
        if (this.attributes == null || this.attributes.length <= 0) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException("Empty GaussStruct instance.",
                PSQLState.INVALID_PARAMETER_VALUE));
        }

        StructDescriptor structDescriptor = this.getDescriptor();
        char typeDelim = structDescriptor.getTypeDelim();

        AttributeDescriptor[] attributeDescArray = structDescriptor.getAttributeDescArray();

        boolean needComma = false;
        StringBuilder sb = new StringBuilder();
        int attrIndex = 0;
        try {
            sb.append('(');
            for (; attrIndex < this.attributes.length; attrIndex++) {
                if (needComma) {
                    sb.append(typeDelim);
                }
                needComma = true;

                SQLDatum datum = this.attributes[attrIndex];
                String attrStringValue = (datum == null ? null : datum.serializeDatumToString());
                if (attrStringValue == null || attrStringValue.isEmpty()) {
                    continue;
                }

                attrStringValue = attrStringValue.replaceAll("\\\\", "\\\\\\\\");
                attrStringValue = attrStringValue.replaceAll("\"", "\\\\\"");
                attrStringValue = "\"" + attrStringValue + "\"";
                sb.append(attrStringValue);
            }
            sb.append(')');
        } catch (SQLException exception) {
            String typeName = structDescriptor.getSQLTypeName();
            String attributeTypeName = attributeDescArray[attrIndex].getTypeDesc().getSQLTypeName();
            String errorMsg = "Failed to serialize the GaussStruct object, the type name is " + typeName
                + ".\nCurrent attribute info: index is " + (attrIndex + 1)
                + ", the attribute is " + this.attributes[attrIndex]
                + " and the attribute type name is " + attributeTypeName + ".";
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_TYPE));
        }
        return sb.toString();
    }

    private void throwDeserializeError() throws PSQLException {
        ExceptionUtil.logAndThrowPSQLException(new PSQLException(
            "Failed to parse the output parameter, malformed GaussStruct literal: " + this.stringValue + ".",
            PSQLState.INVALID_PARAMETER_VALUE));
    }

    /**
     * Checks only that the text exists and is wrapped in parentheses; the structure of each item
     * is checked during parsing.
     */
    private void simpleCheckRecordStringFormat() throws PSQLException {
        if (this.stringValue == null) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException("Empty GaussStruct instance.",
                PSQLState.INVALID_PARAMETER_VALUE));
        }

        int length = this.stringValue.length();
        if (length < 2 || this.stringValue.charAt(0) != '(' || this.stringValue.charAt(length - 1) != ')') {
            throwDeserializeError();
        }
    }

    /**
     * Splits the record text into attribute strings. An unquoted delimiter or ')' ends an item;
     * inside quotes a doubled quote stands for one quote, and a backslash makes the next character
     * literal anywhere. Whitespace is kept and the word NULL has no special meaning; only an item
     * with no characters at all becomes null, while "" gives an empty string. For (1,,"x""y") the
     * result is 1, null and x"y.
     */
    private ArrayList<String> deserializeRecordStringValue() throws SQLException {
        simpleCheckRecordStringFormat();
        char[] chars = this.stringValue.toCharArray();
        ArrayList<String> results = new ArrayList<String>();
        // () holds no items; without this check the loop would report one null attribute.
        if (chars.length == 2) {
            return results;
        }

        StructDescriptor structDescriptor = this.getDescriptor();
        char typeDelim = structDescriptor.getTypeDelim();

        StringBuilder buf = new StringBuilder();
        int charIndex = 1;
        boolean parseStringEnd = false;
        while (charIndex < chars.length) {
            // Once ')' has been consumed, any remaining text is malformed, as in (a)b).
            if (parseStringEnd) {
                throwDeserializeError();
            }
            buf.setLength(0);
            boolean inQuote = false;
            boolean isEmptyString = true;
            boolean parseItemEnd = false;
            char itemChar;
            while (charIndex < chars.length) {
                itemChar = chars[charIndex];

                // The delimiter or ')' is consumed here, so the next item starts right after it.
                if (!inQuote && (typeDelim == itemChar || itemChar == ')')) {
                    charIndex++;
                    parseItemEnd = true;
                    parseStringEnd = (itemChar == ')');
                    break;
                }
                isEmptyString = false;

                if (itemChar == '\\') {
                    if (charIndex >= chars.length - 1) {
                        throwDeserializeError();
                    }
                    // only support single char after '\'
                    buf.append(chars[charIndex + 1]);
                    charIndex = charIndex + 2;
                    continue;
                }

                if (itemChar == '\"') {
                    charIndex = charIndex + 1;
                    if (inQuote) {
                        if (charIndex < chars.length && chars[charIndex] == '\"') {
                            buf.append(chars[charIndex]);
                            charIndex = charIndex + 1;
                        } else {
                            inQuote = false;
                        }
                    } else {
                        inQuote = true;
                    }
                    continue;
                }

                buf.append(itemChar);
                charIndex = charIndex + 1;
            }

            // Text that ends inside quotes never reaches an unquoted ')' and is rejected.
            if (!parseItemEnd) {
                throwDeserializeError();
            }

            // An item with no characters at all between the delimiters is treated as null.
            if (isEmptyString) {
                results.add(null);
            } else {
                results.add(buf.toString());
            }
        }
        return results;
    }

    /**
     * Setting the datums clears the cached text, and setStringValue does the reverse, so the two
     * forms cannot disagree.
     */
    private void setAttributes(SQLDatum[] attributes) {
        this.attributes = attributes;
        this.stringValue = null;
    }

    private void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.attributes = null;
    }

    /**
     * The struct datum is its own Java value, so reading a struct attribute yields this
     * GaussStruct.
     */
    @Override
    GaussStruct toJavaObj() {
        return this;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        if (this.stringValue == null) {
            this.stringValue = this.serializeAttributes();
        }
        return this.stringValue;
    }

    public StructDescriptor getDescriptor() {
        return this.descriptor;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
