/* Stand-in for the host platform's DecimalProp. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String getColumnType() {
        return "DECIMAL(23,10)";
    }

    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return v;
        }
        return v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
