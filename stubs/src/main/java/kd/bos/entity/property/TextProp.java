/* Stand-in for the host platform's TextProp. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object toValue(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
