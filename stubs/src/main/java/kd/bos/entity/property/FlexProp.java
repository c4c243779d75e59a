/* Stand-in for the host platform's FlexProp. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
