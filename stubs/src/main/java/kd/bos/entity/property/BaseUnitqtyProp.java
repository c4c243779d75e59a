/* Stand-in for the host platform's BaseUnitqtyProp. */
package kd.bos.entity.property;

public class BaseUnitqtyProp extends QtyProp {
}
