/* Stand-in for the host platform's MasterBasedataProp. */
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
