/* Stand-in for the host platform's Field: a named, typed column of a RowMeta. */
package kd.bos.algo;

public class Field {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    /** The column is read back under its name, so the alias is the name. */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
