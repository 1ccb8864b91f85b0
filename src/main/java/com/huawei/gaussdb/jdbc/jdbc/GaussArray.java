/*
 * Represents a database array value for JDBC, holding it either as converted element datums or as
 * the server's brace-delimited text literal, and converting between the two on demand. Values
 * built from Java objects start as datums and become text only when serializeDatumToString runs.
 * Values read from the server start as text and are parsed into datums the first time getElements
 * runs. setElements and setStringValue each clear the other form, while the lazy paths fill in the
 * missing form and keep both cached. Element types, delimiters and the conversion from text to
 * datums all come from the shared ArrayDescriptor.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.Driver;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class for JDBC Array.
 *
 */
public final class GaussArray extends SQLDatum implements Array {
    private static final Log LOGGER = Logger.getLogger(GaussArray.class.getName());

    /**
     * Array type descriptor that supplies the element type descriptor, its delimiter character and
     * the element conversions used in both directions.
     */
    private final ArrayDescriptor descriptor;

    /**
     * Element datums in order, null while the value exists only as unparsed text; a null entry
     * stands for an SQL NULL element.
     */
    private SQLDatum[] datumArray;

    /**
     * Text literal such as {"a","b"}; it stays null until first serialized when the value was
     * built from Java objects.
     */
    private String stringValue;

    /**
     * Constructor.
     *
     * @param descriptor array type descriptor, cannot be null
     * @param object the elements of the array
     * @throws SQLException When descriptor is null or object is incorrect, the exception is thrown
     */
    public GaussArray(ArrayDescriptor descriptor, Object object) throws SQLException {
        // A null descriptor is reported before any state is set, because every later step reads
        // it.
        if (descriptor == null) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException("The collection type descriptor cannot be NULL.",
                PSQLState.INVALID_PARAMETER_VALUE));
        }

        this.descriptor = descriptor;
        // Elements are converted once here by the descriptor, so later reads and serialization
        // work from the datums; the text form stays null until first serialized.
        this.setElements(descriptor.toElemDatumArray(object));
    }

    /**
     * Used for values received as text: the literal is stored unparsed and is only checked and
     * split when elements are first requested, so a malformed literal surfaces at that later call.
     */
    GaussArray(String stringValue, ArrayDescriptor descriptor) {
        this.descriptor = descriptor;
        setStringValue(stringValue);
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        String baseName = this.descriptor.getElementTypeDesc().getSQLTypeName();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GaussArray#getBaseTypeName(), return value=" + baseName + ".");
        }
        return baseName;
    }

    @Override
    public int getBaseType() throws SQLException {
        int baseType =  this.descriptor.getElementTypeDesc().getSQLType();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GaussArray#getBaseType(), return value=" + baseType + ".");
        }
        return baseType;
    }

    @Override
    public Object getArray() throws SQLException {
        // Reading the elements may trigger parsing of the stored text; the whole range starting at
        // position 1 is then returned.
        SQLDatum[] datums = getElements();
        return this.toJavaObjArray(1, datums.length);
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getArray(Map<String, Class<?>> map)");
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        // The index is 1-based as in java.sql.Array; the range checks happen in toJavaObjArray.
        return this.toJavaObjArray(index, count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getArray(long index, int count, Map<String, Class<?>> map)");
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet()");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet(Map<String, Class<?>> map)");
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet(long index, int count)");
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw Driver.notImplemented(this.getClass(), "getResultSet(long index, int count, Map<String, Class<?>> map)");
    }

    @Override
    public void free() throws SQLException {
        throw Driver.notImplemented(this.getClass(), "free()");
    }

    /**
     * Builds and logs the error for a value that has neither form present; the callers throw it.
     */
    private PSQLException getEmptyInstanceException() {
        PSQLException exception = new PSQLException("Empty GaussArray instance.",
            PSQLState.INVALID_PARAMETER_VALUE);
        LOGGER.error("Empty GaussArray instance.", exception);
        return exception;
    }

    /**
     * Copies count elements starting at the 1-based index into a new array whose component type is
     * the element descriptor's Java class, converting each datum with toJavaObj and keeping null
     * entries null. The count is clipped to what remains: with 5 elements, index 2 and count 10,
     * curIndex is 1 and remainLen 4, so elements 1 to 4 are returned; index 7 gives remainLen -1
     * and an empty array rather than an error.
     */
    private Object[] toJavaObjArray(long index, int count) throws SQLException {
        if (index < 1) {
            String errMsg = "The index is " + index + ", it must be >= 1.";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }

        // This upper bound keeps the cast of index to int below from overflowing.
        if (index > Integer.MAX_VALUE) {
            String errMsg = "The index is " + index + ", it must be <= " + Integer.MAX_VALUE + ".";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }

        if (count < 0) {
            String errMsg = "The count is " + count + ", it must be >= 0.";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }

        // Creating the result with the descriptor's class rather than Object lets callers cast it
        // to a typed array.
        Class<?> elemJavaObjClass = this.descriptor.getElementTypeDesc().getJavaObjAbstractClass();
        SQLDatum[] datums = this.getElements();
        int curIndex = (int)index - 1;
        int remainLen = datums.length - curIndex;

        int resultLen = Integer.min(count, remainLen);
        if (resultLen <= 0) {
            Object[] result = (Object[])java.lang.reflect.Array.newInstance(elemJavaObjClass, 0);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("GaussArray#toJavaObjArray(long index, int count), index=" + index
                        + ", count=" + count + ", return value=" + StringUtils.generateObjectArrayString(result) + ".");
            }
            return result;
        }

        Object[] results = (Object[])java.lang.reflect.Array.newInstance(elemJavaObjClass, resultLen);
        for (int i = 0; i < results.length; i++, curIndex++) {
            SQLDatum datum = datums[curIndex];
            results[i] = datum == null ? null : datum.toJavaObj();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GaussArray#toJavaObjArray(long index, int count), index=" + index
                    + ", count=" + count + ", return value=" + StringUtils.generateObjectArrayString(results) + ".");
        }

        return results;
    }

    /**
     * Builds the text literal: elements joined by the element type's delimiter inside braces. A
     * null datum, or one whose text is null or empty, is written as bare NULL, so an empty string
     * element reads back as null. Every other element is quoted, with each backslash doubled and
     * each double quote preceded by a backslash; for example a"b becomes "a\"b".
     */
    private String serializeElements() throws SQLException {
        if (this.datumArray == null) {
            throw getEmptyInstanceException();
        }

        // An empty element array serializes to {} rather than failing.
        if (this.datumArray.length <= 0) {
            return "{}";
        }

        AbstractTypeDescriptor elementTypeDesc = this.descriptor.getElementTypeDesc();
        char typDelim = elementTypeDesc.getTypeDelim();

        boolean needComma = false;
        StringBuilder sb = new StringBuilder();
        // Declared outside the loop so the catch block can report which element failed.
        int elementIndex = 0;
        try {
            sb.append('{');
            for (; elementIndex < this.datumArray.length; elementIndex++) {
                if (needComma) {
                    sb.append(typDelim);
                }
                needComma = true;

                SQLDatum datum = this.datumArray[elementIndex];
                String elemStringValue = (datum == null ? null : datum.serializeDatumToString());
                if (elemStringValue == null || elemStringValue.isEmpty()) {
                    sb.append("NULL");
                    continue;
                }

                // Backslashes are escaped before quotes; reversing the order would double the
                // backslashes just added in front of quotes.
                elemStringValue = elemStringValue.replaceAll("\\\\", "\\\\\\\\");
                elemStringValue = elemStringValue.replaceAll("\"", "\\\\\"");
                elemStringValue = "\"" + elemStringValue + "\"";
                sb.append(elemStringValue);
            }
            sb.append('}');
        } catch (SQLException exception) {
            String typeName = this.descriptor.getSQLTypeName();
            String elementTypeName = elementTypeDesc.getSQLTypeName();
            SQLDatum datum = this.datumArray[elementIndex];
            String errorMsg = "Failed to serialize the GaussArray object, the type name is " + typeName
                + ".\nCurrent element info: index is " + elementIndex
                + ", the element is " + (datum == null ? "null" : datum.toJavaObj())
                + " and the element type name is " + elementTypeName + ".";
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_TYPE);
        }
        return sb.toString();
    }

    /**
     * Logs and throws for a malformed literal, putting the whole text in the message; it never
     * returns normally.
     */
    private void throwDeserializeError() throws PSQLException {
        String errMsg =
            "Failed to parse the output parameter, malformed GaussArray literal: " + this.stringValue + ".";
        LOGGER.error(errMsg);
        throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
    }

    /**
     * Copies one nested brace group, starting at the '{' at charIndex, into buf unchanged, keeping
     * backslash escapes and quotes so the element's own parser can read them later. Braces inside
     * quotes are plain text, and an unquoted '{' recurses only when the element type is itself a
     * nested-table array. Returns the index just past the matching '}', or throws if the text ends
     * first; for {a,{b}} from index 0 the inner call returns 6 and the outer 7.
     */
    private int parseNestedTableString(char[] chars, StringBuilder buf, int charIndex,
        ArrayDescriptor typeDesc) throws SQLException {
        if (chars[charIndex] != '{' || typeDesc.isNotNestedTableType()) {
            throwDeserializeError();
        }

        buf.append('{');
        int curIndex = charIndex + 1;
        boolean parseItemEnd = false;
        boolean inQuote = false;
        while (curIndex < chars.length && !parseItemEnd) {
            char itemChar = chars[curIndex];
            // Both the backslash and the escaped character are kept; a backslash as the final
            // character is malformed.
            if (itemChar == '\\') {
                if (curIndex >= chars.length - 1) {
                    throwDeserializeError();
                }

                buf.append(chars[curIndex]);
                buf.append(chars[curIndex + 1]);
                curIndex = curIndex + 2;
                continue;
            }

            if (itemChar == '\"') {
                inQuote = !inQuote;
                buf.append(itemChar);
                curIndex = curIndex + 1;
                continue;
            }

            if (inQuote) {
                buf.append(itemChar);
                curIndex = curIndex + 1;
                continue;
            }

            if (itemChar == '{') {
                AbstractTypeDescriptor elementTypeDesc = typeDesc.getElementTypeDesc();
                if (!(elementTypeDesc instanceof ArrayDescriptor)) {
                    throwDeserializeError();
                }

                ArrayDescriptor elementArrayDesc = (ArrayDescriptor) elementTypeDesc;
                if (elementArrayDesc.isNotNestedTableType()) {
                    throwDeserializeError();
                }

                curIndex = parseNestedTableString(chars, buf, curIndex, elementArrayDesc);
                continue;
            }

            if (itemChar == '}') {
                parseItemEnd = true;
            }

            buf.append(itemChar);
            curIndex = curIndex + 1;
        }

        if (!parseItemEnd) {
            throwDeserializeError();
        }

        return curIndex;
    }

    /**
     * Parses the stored literal into element strings, then has the descriptor convert them to
     * datums. Unquoted leading whitespace is skipped and trailing whitespace trimmed, a backslash
     * makes the next character literal, and quotes group text. An unquoted NULL in any letter case
     * becomes a null entry, while a quoted or escaped one stays the string NULL; for example {a, "
     * b ",NULL,"NULL"} yields a, " b ", null and NULL.
     */
    private SQLDatum[] deserializeArrayStringValue() throws SQLException {
        if (this.stringValue == null) {
            throw getEmptyInstanceException();
        }

        char[] chars = this.stringValue.toCharArray();
        if (chars.length < 2 || chars[0] != '{' || chars[chars.length - 1] != '}') {
            throwDeserializeError();
        }

        ArrayList<String> result = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();
        AbstractTypeDescriptor elementTypeDesc = this.descriptor.getElementTypeDesc();
        char elemTypeDelim = elementTypeDesc.getTypeDelim();

        int charIndex = 1;
        boolean needDelim = false;
        while (charIndex < chars.length) {
            // A '}' where an element would start ends the list, which also makes {} an empty
            // array.
            if (chars[charIndex] == '}') {
                break;
            }

            // Every element after the first must begin with the delimiter; the item loop below
            // stops on it without consuming it.
            if (needDelim) {
                if (chars[charIndex] != elemTypeDelim) {
                    throwDeserializeError();
                }
                charIndex++;
            }

            needDelim = true;
            boolean inQuote = false;
            int trailingSpaceStartIndex = -1;
            boolean parseItemEnd = false;
            boolean hasQuote = false;
            buf.setLength(0);

            while (charIndex < chars.length && !parseItemEnd) {
                char itemChar = chars[charIndex];
                if (itemChar == '\\') {
                    if (charIndex >= chars.length - 1) {
                        throwDeserializeError();
                    }

                    // only support single char after '\'
                    buf.append(chars[charIndex + 1]);
                    // An escaped character counts as quoted so that \NULL is kept as text, and it
                    // ends any run of trailing spaces.
                    hasQuote = true;
                    trailingSpaceStartIndex = -1;
                    charIndex = charIndex + 2;
                    continue;
                }

                if (itemChar == '\"') {
                    inQuote = !inQuote;
                    hasQuote = true;
                    trailingSpaceStartIndex = -1;
                    charIndex = charIndex + 1;
                    continue;
                }

                if (inQuote) {
                    trailingSpaceStartIndex = -1;
                    buf.append(itemChar);
                    charIndex = charIndex + 1;
                    continue;
                }

                // A nested brace group is allowed only at the start of an element and only for
                // nested-table element types; its raw text becomes the element string, and the
                // delimiter or the closing brace must follow it.
                if (itemChar == '{') {
                    if (buf.length() > 0 || !(elementTypeDesc instanceof  ArrayDescriptor)
                        || this.descriptor.isNotNestedTableType()) {
                        throwDeserializeError();
                    }
                    charIndex = parseNestedTableString(chars, buf, charIndex, (ArrayDescriptor)elementTypeDesc);
                    parseItemEnd = true;
                    continue;
                }

                if (itemChar == elemTypeDelim || itemChar == '}') {
                    parseItemEnd = true;
                    continue;
                }

                // Leading space characters outside the quotation marks are skipped, trailing ones trimmed later.
                if (Character.isWhitespace(itemChar)) {
                    // trailingSpaceStartIndex holds the buffer length before the first space of
                    // the current run, plus one, so truncating to it minus one drops that run; for
                    // ab followed by two spaces it is set to 3 and the buffer is cut back to ab.
                    int bufLength = buf.length();
                    if (bufLength > 0) {
                        buf.append(itemChar);
                        if (trailingSpaceStartIndex < 0) {
                            trailingSpaceStartIndex = bufLength + 1;
                        }
                    }

                    charIndex = charIndex + 1;
                    continue;
                }

                trailingSpaceStartIndex = -1;
                buf.append(itemChar);
                charIndex = charIndex + 1;
            }

            if (!parseItemEnd) {
                throwDeserializeError();
            }

            if (trailingSpaceStartIndex > 0) {
                buf.setLength(trailingSpaceStartIndex -1);
            }

            String elementString = buf.toString();
            if (hasQuote || !"NULL".equalsIgnoreCase(elementString)) {
                result.add(elementString);
            } else {
                result.add(null);
            }
        }

        // After the break the index must sit on the final '}'; text after an inner closing brace,
        // such as {a}b}, stops at index 2 and is rejected.
        if (charIndex != chars.length - 1) {
            throwDeserializeError();
        }

        return this.descriptor.transferStringArrayToElementArray(result);
    }

    /**
     * Replacing the elements invalidates the cached text, and setStringValue does the reverse, so
     * the two forms cannot disagree.
     */
    private void setElements(SQLDatum[] elements) {
        this.datumArray = elements;
        this.stringValue = null;
    }

    private void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.datumArray = null;
    }

    /**
     * Parses lazily on first access and caches the result; the text is kept as well, so later
     * serialization returns the original literal.
     */
    private SQLDatum[] getElements() throws SQLException {
        if (this.datumArray == null) {
            this.datumArray = deserializeArrayStringValue();
        }
        return this.datumArray;
    }

    /**
     * The array datum is its own Java value, so reading an array element yields this GaussArray.
     */
    @Override
    GaussArray toJavaObj() {
        return this;
    }

    /**
     * Returns the cached text, building it from the elements only on the first call.
     */
    @Override
    String serializeDatumToString() throws SQLException {
        if (this.stringValue == null) {
            this.stringValue = serializeElements();
        }
        return this.stringValue;
    }

    public ArrayDescriptor getDescriptor() {
        return this.descriptor;
    }
}
