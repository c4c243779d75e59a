/* Stand-in for the host platform's MulComboProp: option values joined by commas. */
package kd.bos.entity.property;

public class MulComboProp extends TextProp {
}
