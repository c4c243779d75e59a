/* Stand-in for the host platform's FieldProp: a simple field stored in one column. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean zeroShow;

    /** SQL type of the column that holds the field. */
    public String getColumnType() {
        return "VARCHAR(255)";
    }

    /** Whether a zero value is shown (numeric fields). */
    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
