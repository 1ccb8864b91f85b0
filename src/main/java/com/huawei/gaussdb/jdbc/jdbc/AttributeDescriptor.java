/*
 * Immutable holder for one attribute's name, its type modifier and the descriptor of its type,
 * handed out through package-private getters.
 */
package com.huawei.gaussdb.jdbc.jdbc;

class AttributeDescriptor {
    private final String attName;
    private final int attTypeMod;
    private final AbstractTypeDescriptor typeDesc;

    AttributeDescriptor(String attName, int attTypeMod, AbstractTypeDescriptor typeDesc) {
        this.attName = attName;
        this.attTypeMod = attTypeMod;
        this.typeDesc = typeDesc;
    }

    String getAttName() {
        return attName;
    }

    int getAttTypeMod() {
        return attTypeMod;
    }

    AbstractTypeDescriptor getTypeDesc() {
        return typeDesc;
    }
}
