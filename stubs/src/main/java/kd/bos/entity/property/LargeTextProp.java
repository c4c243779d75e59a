/* Stand-in for the host platform's LargeTextProp. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    @Override
    public String getColumnType() {
        return "LONGTEXT";
    }
}
