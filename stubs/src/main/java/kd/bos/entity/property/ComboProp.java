/* Stand-in for the host platform's ComboProp: a field holding one option value. */
package kd.bos.entity.property;

public class ComboProp extends TextProp {
}
