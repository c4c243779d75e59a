/*
 * Renders a QFilter, with the filters nested under it, as text. Each condition becomes property,
 * operator and a literal, and nested filters are joined by their operators and wrapped in
 * parentheses. qfilter2String drives the recursion. appendCondition writes one condition, using
 * values to flatten in/not in arguments and literal to quote each value.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件转换: 将 QFilter 转为数据集(DataSet)过滤表达式
 */
public class MMFilterUtil {

    private MMFilterUtil() {
    }

    /**
     * 追加过滤表达式. 嵌套条件依次组合, 如 a.and(b).or(c) 转为 ((a) and (b)) or (c)
     *
     * @param sb 表达式
     * @param filter 过滤条件
     * @return sb
     */
    public static StringBuilder qfilter2String(StringBuilder sb, QFilter filter) {
        // Each nest wraps everything written since this mark, so earlier nests end up inside later
        // ones. Recursive calls keep their own mark.
        int start = sb.length();
        appendCondition(sb, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sb.insert(start, '(');
            sb.append(") ").append(nest.getOp()).append(" (");
            qfilter2String(sb, nest.getFilter());
            sb.append(')');
        }
        return sb;
    }

    private static void appendCondition(StringBuilder sb, QFilter filter) {
        String cp = filter.getCP();
        // Expression values are appended as they are, without quoting.
        if (filter.isExpressValue()) {
            sb.append(filter.getProperty()).append(' ').append(cp).append(' ').append(filter.getValue());
            return;
        }
        // A null value counts as an empty list here, so in with null yields 1 = 0.
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(filter.getValue());
            // 空集合: in 恒假, not in 恒真
            if (values.isEmpty()) {
                sb.append("in".equals(cp) ? "1 = 0" : "1 = 1");
                return;
            }
            sb.append(filter.getProperty()).append(' ').append(cp).append(" (");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(literal(values.get(i)));
            }
            sb.append(')');
        } else if (cp.startsWith("is")) {
            sb.append(filter.getProperty()).append(' ').append(cp);
        } else {
            // != is written as <>. For example, property qty with > and 5 gives qty > 5, and note
            // = it's gives note = 'it''s'.
            sb.append(filter.getProperty()).append(' ').append("!=".equals(cp) ? "<>" : cp).append(' ')
                    .append(literal(filter.getValue()));
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            // Dates use the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        // Other values are wrapped in single quotes, with any inner quote doubled.
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
