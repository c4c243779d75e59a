/* Stand-in for the host platform's Field design metadata: a field and the column that holds it. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private final String fieldName;
    private final String columnType;

    public Field(String fieldName, String columnType) {
        this.fieldName = fieldName;
        this.columnType = columnType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** SQL type of the column. */
    public String getColumnType() {
        return columnType;
    }
}
