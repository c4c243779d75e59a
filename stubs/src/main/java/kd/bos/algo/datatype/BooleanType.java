/* Stand-in for the host platform's BooleanType: the data type of boolean columns. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    public BooleanType() {
        super("Boolean");
    }
}
