/* Stand-in for the host platform's DataSet: rows held in memory, read once through hasNext/next or for-each. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    private DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Builds a DataSet over copies of the rows; a field without a type gets the type of its first non-null value. */
    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        int n = meta.getFieldCount();
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            copy.add(Arrays.copyOf(r, n));
        }
        Field[] fields = meta.getFields();
        boolean typed = true;
        for (int i = 0; i < n; i++) {
            if (fields[i].getDataType() == null) {
                DataType t = DataType.StringType;
                for (Object[] r : copy) {
                    if (r[i] != null) {
                        t = DataType.of(r[i]);
                        break;
                    }
                }
                fields[i].setDataType(t);
                typed = false;
            }
        }
        return new DataSet(typed ? meta : new RowMeta(fields), copy);
    }

    /** The rows not read yet; every operation works on these and leaves this DataSet unread. */
    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        rows = new ArrayList<>();
        pos = 0;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    public DataSet limit(int start, int length) {
        List<Object[]> r = rest();
        int from = Math.min(start, r.size());
        return new DataSet(meta, new ArrayList<>(r.subList(from, (int) Math.min(r.size(), (long) from + length))));
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    /** Keeps the rows for which expr is true; names that are not fields are taken from params. */
    public DataSet filter(String expr, Map<String, Object> params) {
        if (expr == null || expr.trim().isEmpty()) {
            return copy();
        }
        Expr.Node n = Expr.parse(expr, meta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Expr.truth(n.eval(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet select(String fields) {
        return compute(Expr.select(fields, meta), rest());
    }

    public DataSet select(String[] fields) {
        return select(String.join(",", fields));
    }

    public DataSet addField(String expr, String name) {
        return add(name, Expr.parse(expr, meta, null));
    }

    public DataSet addNullField(String name) {
        return add(name, new Expr.Node(r -> null, DataType.StringType));
    }

    /** Adds a running total of expr over the rows in their order. */
    public DataSet addBalanceField(String expr, String name) {
        Expr.Node n = Expr.parse(expr, meta, null);
        BigDecimal[] sum = {BigDecimal.ZERO};
        return add(name, new Expr.Node(r -> {
            Object v = n.eval(r);
            sum[0] = v == null ? sum[0] : sum[0].add(Expr.num(v));
            return sum[0];
        }, Expr.rank(n.type) > 0 ? n.type : DataType.BigDecimalType));
    }

    public DataSet updateField(String name, String expr) {
        int i = meta.getFieldIndex(name);
        Expr.Node n = Expr.parse(expr, meta, null);
        List<Map.Entry<String, Expr.Node>> items = all();
        items.set(i, item(meta.getField(i).getName(), n.type != null ? n : new Expr.Node(n.f, meta.getField(i).getDataType())));
        return compute(items, rest());
    }

    /** Sorts by each "expr [asc|desc]" in turn; nulls sort first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = null;
        for (String field : fields) {
            for (String part : field.split(",")) {
                String s = part.trim();
                String lower = s.toLowerCase(Locale.ROOT);
                boolean desc = lower.endsWith(" desc");
                if (desc || lower.endsWith(" asc")) {
                    s = s.substring(0, s.lastIndexOf(' ')).trim();
                }
                if (s.isEmpty()) {
                    continue;
                }
                Expr.Node n = Expr.parse(s, meta, null);
                Comparator<Object[]> c = (x, y) -> {
                    Object a = n.eval(x);
                    Object b = n.eval(y);
                    return a == null || b == null ? (a == null ? 0 : 1) - (b == null ? 0 : 1) : Expr.cmp(a, b);
                };
                c = desc ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (order != null) {
            out.sort(order);
        }
        return new DataSet(meta, out);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** Appends the other DataSet's rows, column by column in order. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union: the DataSets have different field counts");
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.addAll(other.rest());
        return new DataSet(meta, out);
    }

    /** Maps each row; a function that returns null for a row leaves that row's values as they were. */
    public DataSet map(MapFunction function) {
        RowMeta result = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = function.map(new Row(meta, r));
            out.add(v == null ? r : v);
        }
        return of(result, out);
    }

    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(copy());
    }

    private DataSet add(String name, Expr.Node n) {
        if (meta.getFieldIndex(name, false) >= 0) {
            throw new IllegalArgumentException("Field already exists: " + name);
        }
        List<Map.Entry<String, Expr.Node>> items = all();
        items.add(item(name, n));
        return compute(items, rest());
    }

    private List<Map.Entry<String, Expr.Node>> all() {
        List<Map.Entry<String, Expr.Node>> items = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            items.add(item(meta.getField(i).getName(), Expr.field(i, meta.getField(i).getDataType())));
        }
        return items;
    }

    static Map.Entry<String, Expr.Node> item(String name, Expr.Node n) {
        return new AbstractMap.SimpleEntry<>(name, n);
    }

    /** Evaluates named expressions over input rows into a new DataSet; values are converted to known types. */
    static DataSet compute(List<Map.Entry<String, Expr.Node>> items, List<Object[]> in) {
        int n = items.size();
        List<Object[]> out = new ArrayList<>(in.size());
        for (Object[] r : in) {
            Object[] o = new Object[n];
            for (int i = 0; i < n; i++) {
                o[i] = items.get(i).getValue().eval(r);
            }
            out.add(o);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            DataType t = items.get(i).getValue().type;
            for (Object[] o : t == null ? List.<Object[]>of() : out) {
                o[i] = t.convertValue(o[i]);
            }
            fields[i] = new Field(items.get(i).getKey(), t);
        }
        return of(new RowMeta(fields), out);
    }
}
