/* Stand-in for the host platform's BooleanProp. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    public String getColumnType() {
        return "CHAR(1)";
    }

    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
