/* Stand-in for the host platform's LongProp. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    public String getColumnType() {
        return "BIGINT";
    }

    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof Long) {
            return v;
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toValue(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        return v instanceof Number ? ((Number) v).longValue()
                : v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
