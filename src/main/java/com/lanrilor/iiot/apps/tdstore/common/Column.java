/*
 * A plain bean for one super-table column read from a DESCRIBE row: its name, type text, length
 * and whether it is a tag or a field, each null until set.
 */
package com.lanrilor.iiot.apps.tdstore.common;

/**
 * 超级表的一列（DESCRIBE 的一行）
 */
public class Column {
    private String field;
    private String type;
    private Integer length;
    /**
     * TAG 或 FIELD
     */
    private String note;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
