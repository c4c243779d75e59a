/* Stand-in for the host platform's PriceProp. */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
