/* Stand-in for the host platform's MapFunction: turns each row of a DataSet into a row of the result meta. */
package kd.bos.algo;

public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
