/* Stand-in for the host platform's AmountProp. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
