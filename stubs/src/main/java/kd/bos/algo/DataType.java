/* Stand-in for the host platform's DataType: the column types of a DataSet and conversion of values to them. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Object convertValue(DataType type, Object value) {
        return type.convertValue(value);
    }

    /** Converts a value to this type; null stays null, a blank string is null for numbers and dates. */
    public Object convertValue(Object v) {
        if (v == null) {
            return null;
        }
        switch (name) {
            case "String":
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                return v instanceof Date && !(v instanceof java.sql.Date)
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : String.valueOf(v);
            case "Boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return toDecimal(v).signum() != 0;
                }
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "Date":
            case "Timestamp":
                Date d = v instanceof Date ? (Date) v
                    : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString().trim());
                return d == null || d instanceof Timestamp || this == DateType ? d : new Timestamp(d.getTime());
            default:
                BigDecimal n = toDecimal(v);
                if (n == null || this == BigDecimalType) {
                    return n;
                }
                return this == IntegerType ? (Object) n.intValue() : this == LongType ? (Object) n.longValue() : (Object) n.doubleValue();
        }
    }

    private BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert '" + s + "' to " + name);
        }
    }

    private Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            fmt.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new IllegalArgumentException("Cannot convert '" + s + "' to " + name);
    }

    /** The type of a value, used where a column's type is not given. */
    static DataType of(Object v) {
        return v instanceof Integer || v instanceof Short || v instanceof Byte ? IntegerType
            : v instanceof Long || v instanceof BigInteger ? LongType
            : v instanceof BigDecimal ? BigDecimalType
            : v instanceof Number ? DoubleType
            : v instanceof Boolean ? BooleanType
            : v instanceof Timestamp ? TimestampType
            : v instanceof Date ? DateType : StringType;
    }
}
