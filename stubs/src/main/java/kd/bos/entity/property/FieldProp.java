/* Stand-in for the host platform's FieldProp: a simple field stored in one column. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    /** SQL type of the column that holds the field. */
    public String getColumnType() {
        return "VARCHAR(255)";
    }
}
