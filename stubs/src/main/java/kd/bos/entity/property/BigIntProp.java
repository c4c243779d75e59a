/* Stand-in for the host platform's BigIntProp. */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
