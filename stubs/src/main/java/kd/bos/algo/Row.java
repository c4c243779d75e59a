/* Stand-in for the host platform's Row: one row of a DataSet, read by index or field name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return (String) DataType.StringType.convertValue(get(index));
    }

    public String getString(String field) {
        return (String) DataType.StringType.convertValue(get(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(get(index));
    }

    public Long getLong(String field) {
        return (Long) DataType.LongType.convertValue(get(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convertValue(get(index));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convertValue(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(field));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convertValue(get(field));
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) DataType.TimestampType.convertValue(get(field));
    }
}
