/* Stand-in for the host platform's JoinDataSet: a left join of two DataSets on equal key fields. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** The output columns: select items ("f", "expr as alias") of the left side, then of the right side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Each left row once per matching right row, or once with the right side null; no keys match every row. */
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Map.Entry<String, Expr.Node>> items = new ArrayList<>();
        side(items, Expr.select(String.join(",", leftFields != null ? leftFields : lm.getFieldNames()), lm), 0);
        side(items, Expr.select(String.join(",", rightFields != null ? rightFields : rm.getFieldNames()), rm), 1);
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        for (int i = 0; i < li.length; i++) {
            li[i] = lm.getFieldIndex(keys.get(i)[0]);
            ri[i] = rm.getFieldIndex(keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rest()) {
            List<Object> k = key(r, ri);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> pairs = new ArrayList<>();
        for (Object[] l : left.rest()) {
            List<Object> k = key(l, li);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches == null) {
                pairs.add(new Object[] {l, null});
            } else {
                for (Object[] m : matches) {
                    pairs.add(new Object[] {l, m});
                }
            }
        }
        return DataSet.compute(items, pairs);
    }

    private static void side(List<Map.Entry<String, Expr.Node>> items, List<Map.Entry<String, Expr.Node>> side, int at) {
        for (Map.Entry<String, Expr.Node> e : side) {
            Expr.Node n = e.getValue();
            items.add(DataSet.item(e.getKey(), new Expr.Node(pair -> n.eval((Object[]) pair[at]), n.type)));
        }
    }

    /** The key values, numbers by value and dates by time; null when a key value is null (never matches). */
    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = row[i];
            if (v == null) {
                return null;
            }
            k.add(v instanceof Number ? Expr.num(v).stripTrailingZeros() : v instanceof Date ? (Object) ((Date) v).getTime() : v);
        }
        return k;
    }
}
