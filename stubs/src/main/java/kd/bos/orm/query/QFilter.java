/* Stand-in for the host platform's QFilter: property, compare operator and value, with and/or nests. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expressValue = isExpressValue;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter));
        return this;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nests of this filter; deep also gives the nests of nested filters. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (deep) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean isEmpty() {
        return property == null || property.isEmpty();
    }

    /** The values of an in / not in operand, from a collection, an array or a single value. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v, boolean algo) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return algo ? v.toString() : ((Boolean) v ? "'1'" : "'0'");
        }
        if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private String text(boolean algo) {
        StringBuilder sb = new StringBuilder(property).append(' ');
        if (expressValue) {
            sb.append(cp).append(' ').append(value);
        } else if (cp.endsWith("in")) {
            StringBuilder vs = new StringBuilder();
            for (Object v : values(value)) {
                vs.append(vs.length() > 0 ? "," : "").append(literal(v, algo));
            }
            sb.append(cp).append(" (").append(vs).append(')');
        } else if (cp.startsWith("is")) {
            sb.append(cp);
        } else {
            sb.append(algo && "!=".equals(cp) ? "<>" : cp).append(' ').append(literal(value, algo));
        }
        String s = sb.toString();
        for (QFilterNest n : nests) {
            String sub = n.getFilter().text(algo);
            s = (algo ? "(" + s + ") " + n.getOp() + " (" : "(" + s + ") " + n.getOp().toUpperCase() + " (") + sub + ")";
        }
        return s;
    }

    /** The text of the filter, bracketed as a whole when it has nests, so that it can be joined into a longer condition. */
    private String whole(boolean algo) {
        return nests.isEmpty() ? text(algo) : "(" + text(algo) + ")";
    }

    /** The filter as an expression a DataSet filter understands. */
    public String tryConvertToAlgoExpression() {
        return whole(true);
    }

    @Override
    public String toString() {
        return whole(false);
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
