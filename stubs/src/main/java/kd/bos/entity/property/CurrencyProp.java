/* Stand-in for the host platform's CurrencyProp. */
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
