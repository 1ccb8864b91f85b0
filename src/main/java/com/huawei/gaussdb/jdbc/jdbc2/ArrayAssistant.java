/*
 * Declares an element class and builds elements from a byte range or a text literal.
 */
package com.huawei.gaussdb.jdbc.jdbc2;

public interface ArrayAssistant {
    Class<?> baseType();

    Object buildElement(byte[] bytes, int pos, int len);

    Object buildElement(String literal);

}
