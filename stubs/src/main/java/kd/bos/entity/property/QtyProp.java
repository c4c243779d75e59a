/* Stand-in for the host platform's QtyProp. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
