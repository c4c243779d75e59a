/* Stand-in for the host platform's DateTimeProp. */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    @Override
    public String getColumnType() {
        return "DATETIME";
    }

    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof Date) {
            return v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s, e);
        }
    }
}
