/*
 * Stand-in for the host platform's FilterBuilder: turns a FilterCondition into a QFilter (brackets,
 * and before or) and into a readable text of captions, operators and values. A row whose compare
 * type is not an operator (such as a formula row) adds no condition.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.bos.stub.Store;

public class FilterBuilder {
    private static final List<String> OPS = List.of("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like",
            "not like", "is null", "is not null");
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qfilter;
    private String filterString = "";
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(type, condition, false);
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreFormula) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean ignoreFormula) {
        tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String cp = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase();
            for (char c : row.getLeftBracket().toCharArray()) {
                tokens.add("(");
            }
            if (OPS.contains(cp)) {
                tokens.add(toQFilter(row, cp));
                text.append(row.getLeftBracket()).append(caption(row.getFieldName())).append(' ').append(cp)
                        .append(cp.startsWith("is") ? "" : " " + values(row)).append(row.getRightBracket());
            } else {
                tokens.add(new QFilter("1", "=", "1", true));
            }
            for (char c : row.getRightBracket().toCharArray()) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                boolean or = "1".equals(row.getLogic());
                tokens.add(or ? "or" : "and");
                text.append(or ? " or " : " and ");
            }
        }
        pos = 0;
        qfilter = tokens.isEmpty() ? null : parseOr();
        filterString = text.toString();
    }

    private QFilter parseOr() {
        QFilter left = parseAnd();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            left = left.or(parseAnd());
        }
        return left;
    }

    private QFilter parseAnd() {
        QFilter left = primary();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            left = left.and(primary());
        }
        return left;
    }

    private QFilter primary() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter inner = parseOr();
            pos++;
            QFilter wrap = new QFilter("1", "=", "1", true);
            return wrap.and(inner);
        }
        return (QFilter) t;
    }

    private String caption(String field) {
        IDataEntityProperty p = Store.propertyOf(type.getName(), field);
        return p == null || p.getDisplayName() == null || field.contains(".") ? field : p.getDisplayName().toString();
    }

    private static String values(SimpleFilterRow row) {
        List<String> vs = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            vs.add(String.valueOf(v.getValue()));
        }
        return String.join(",", vs);
    }

    private static QFilter toQFilter(SimpleFilterRow row, String cp) {
        List<Object> vs = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            vs.add(v.getValue());
        }
        Object value = cp.endsWith("in") ? vs : vs.isEmpty() ? null : vs.get(0);
        return new QFilter(row.getFieldName(), cp, value);
    }

    public QFilter getQFilter() {
        return qfilter;
    }

    /** The condition as a script: [0] is the expression over the entity's fields ("1 = 1" when empty). */
    public String[] buildFilterScript() {
        buildFilter(false);
        return new String[] {qfilter == null ? "1 = 1" : qfilter.tryConvertToAlgoExpression()};
    }

    public String getFilterString() {
        return filterString;
    }
}
