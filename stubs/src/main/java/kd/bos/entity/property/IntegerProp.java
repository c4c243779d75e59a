/* Stand-in for the host platform's IntegerProp. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    @Override
    public String getColumnType() {
        return "INT";
    }

    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof Integer) {
            return v;
        }
        return v instanceof Number ? ((Number) v).intValue()
                : v.toString().trim().isEmpty() ? 0 : new java.math.BigDecimal(v.toString().trim()).intValue();
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
