/*
 * Stand-in for the host platform's DataSet expression engine: one tokenizer, recursive-descent parser
 * and evaluator for the expression strings given to filter, select, addField, updateField, orderBy and
 * join selects (comparisons, and/or/not, in, like, is null, arithmetic, case when, cast, a few functions).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

final class Expr {
    /** A compiled expression over one row's values, with its result type when known (else null). */
    static final class Node {
        final Function<Object[], Object> f;
        final DataType type;

        Node(Function<Object[], Object> f, DataType type) {
            this.f = f;
            this.type = type;
        }

        Object eval(Object[] row) {
            return f.apply(row);
        }
    }

    private static final class Tok {
        final char kind; // n number, s string, i identifier, o operator, e end
        final String text;
        final Object value;
        final int start;
        final int end;

        Tok(char kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "like", "is", "null", "true", "false",
        "case", "when", "then", "else", "end", "cast", "as");
    private static final Set<String> COMPARE = Set.of("=", "==", "<>", "!=", ">", ">=", "<", "<=");

    private final String src;
    private final RowMeta meta;
    private final Map<String, Object> params;
    private final List<Tok> toks = new ArrayList<>();
    private int p;

    private Expr(String src, RowMeta meta, Map<String, Object> params) {
        this.src = src;
        this.meta = meta;
        this.params = params;
        lex();
    }

    /** Compiles one expression against the fields of meta; other names are looked up in params. */
    static Node parse(String src, RowMeta meta, Map<String, Object> params) {
        Expr e = new Expr(src, meta, params);
        Node n = e.or();
        e.expectEnd();
        return n;
    }

    /** Compiles a select list "expr [as] alias, ..."; a column without alias is named by its text. */
    static List<Map.Entry<String, Node>> select(String src, RowMeta meta) {
        Expr e = new Expr(src, meta, null);
        List<Map.Entry<String, Node>> items = new ArrayList<>();
        if (e.peek().kind == 'e') {
            return items;
        }
        do {
            int start = e.peek().start;
            Node n = e.or();
            String name = src.substring(start, e.toks.get(e.p - 1).end).trim();
            if (e.eat("as") || e.peek().kind == 'i' && !KEYWORDS.contains(e.peek().text.toLowerCase(Locale.ROOT))) {
                name = e.toks.get(e.p++).text;
            }
            items.add(new AbstractMap.SimpleEntry<>(name, n));
        } while (e.eat(","));
        e.expectEnd();
        return items;
    }

    static Node field(int index, DataType type) {
        return new Node(r -> r == null ? null : r[index], type);
    }

    // ---------------------------------------------------------------- tokenizer

    private void lex() {
        int i = 0;
        int n = src.length();
        while (true) {
            while (i < n && Character.isWhitespace(src.charAt(i))) {
                i++;
            }
            if (i >= n) {
                toks.add(new Tok('e', "end of expression", null, n, n));
                return;
            }
            char c = src.charAt(i);
            int st = i;
            if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; ) {
                    if (i >= n) {
                        throw error("unterminated string", st);
                    }
                    char d = src.charAt(i++);
                    if (d != c) {
                        sb.append(d);
                    } else if (i < n && src.charAt(i) == c) {
                        sb.append(c);
                        i++;
                    } else {
                        break;
                    }
                }
                toks.add(new Tok('s', sb.toString(), sb.toString(), st, i));
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                    i++;
                }
                String t = src.substring(st, i);
                BigDecimal d = new BigDecimal(t);
                Object v = t.contains(".") ? d : d.unscaledValue().bitLength() < 32 ? (Object) d.intValue() : d.unscaledValue().bitLength() < 64 ? (Object) d.longValue() : d;
                toks.add(new Tok('n', t, v, st, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) {
                    i++;
                }
                toks.add(new Tok('i', src.substring(st, i), null, st, i));
            } else {
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                if (COMPARE.contains(two)) {
                    i += 2;
                } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'", i);
                }
                toks.add(new Tok('o', src.substring(st, i), null, st, i));
            }
        }
    }

    // ---------------------------------------------------------------- parser

    private Tok peek() {
        return toks.get(p);
    }

    private boolean is(int ahead, String word) {
        Tok t = toks.get(Math.min(p + ahead, toks.size() - 1));
        return t.kind == 'i' ? t.text.equalsIgnoreCase(word) : t.kind == 'o' && t.text.equals(word);
    }

    private boolean eat(String word) {
        if (is(0, word)) {
            p++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!eat(word)) {
            throw error("expected '" + word + "' but found '" + peek().text + "'", peek().start);
        }
    }

    private void expectEnd() {
        if (peek().kind != 'e') {
            throw error("unexpected '" + peek().text + "'", peek().start);
        }
    }

    private IllegalArgumentException error(String msg, int pos) {
        return new IllegalArgumentException("Bad expression at " + pos + ": " + msg + " in: " + src);
    }

    private static Node bool(Function<Object[], Object> f) {
        return new Node(f, DataType.BooleanType);
    }

    private static Node literal(Object v) {
        return new Node(r -> v, v == null ? null : DataType.of(v));
    }

    private Node or() {
        Node l = and();
        while (eat("or")) {
            Node a = l;
            Node b = and();
            l = bool(r -> truth(a.eval(r)) || truth(b.eval(r)));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (eat("and")) {
            Node a = l;
            Node b = not();
            l = bool(r -> truth(a.eval(r)) && truth(b.eval(r)));
        }
        return l;
    }

    private Node not() {
        if (eat("not")) {
            Node a = not();
            return bool(r -> !truth(a.eval(r)));
        }
        return compare();
    }

    private Node compare() {
        Node l = add();
        if (eat("is")) {
            boolean neg = eat("not");
            expect("null");
            if (peek().kind == 's') {
                p++; // tolerates "is null ''" as some filter strings write it
            }
            return isNull(l, neg);
        }
        boolean neg = is(0, "not") && (is(1, "in") || is(1, "like"));
        if (neg) {
            p++;
        }
        if (eat("in")) {
            expect("(");
            List<Node> list = new ArrayList<>();
            if (!is(0, ")")) {
                do {
                    list.add(add());
                } while (eat(","));
            }
            expect(")");
            return bool(r -> {
                Object v = l.eval(r);
                if (v == null) {
                    return false;
                }
                for (Node x : list) {
                    Object w = x.eval(r);
                    if (w != null && cmp(v, w) == 0) {
                        return !neg;
                    }
                }
                return neg;
            });
        }
        if (eat("like")) {
            Node pattern = add();
            Map<String, Pattern> cache = new HashMap<>();
            return bool(r -> {
                Object v = l.eval(r);
                Object q = pattern.eval(r);
                return v != null && q != null && cache.computeIfAbsent(str(q), Expr::likeRegex).matcher(str(v)).matches() != neg;
            });
        }
        Tok t = peek();
        if (t.kind != 'o' || !COMPARE.contains(t.text)) {
            return l;
        }
        p++;
        String op = t.text;
        boolean equality = op.equals("=") || op.equals("==");
        if ((equality || op.equals("<>") || op.equals("!=")) && eat("null")) {
            return isNull(l, !equality); // "x = null" means "x is null", "x <> null" means "x is not null"
        }
        Node rhs = add();
        return bool(r -> {
            Object a = l.eval(r);
            Object b = rhs.eval(r);
            if (a == null || b == null) {
                return false;
            }
            int c = cmp(a, b);
            switch (op) {
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case "<>":
                case "!=": return c != 0;
                default: return c == 0;
            }
        });
    }

    private static Node isNull(Node l, boolean neg) {
        return bool(r -> (l.eval(r) == null) != neg);
    }

    private Node add() {
        Node l = mul();
        while (is(0, "+") || is(0, "-")) {
            char op = toks.get(p++).text.charAt(0);
            l = arith(op, l, mul());
        }
        return l;
    }

    private Node mul() {
        Node l = unary();
        while (is(0, "*") || is(0, "/") || is(0, "%")) {
            char op = toks.get(p++).text.charAt(0);
            l = arith(op, l, unary());
        }
        return l;
    }

    private Node unary() {
        if (eat("-")) {
            Node a = unary();
            return new Node(r -> negate(a.eval(r)), a.type);
        }
        eat("+");
        return primary();
    }

    private Node primary() {
        Tok t = toks.get(p++);
        if (t.kind == 'n' || t.kind == 's') {
            return literal(t.value);
        }
        if (t.kind == 'o' && t.text.equals("(")) {
            Node e = or();
            expect(")");
            return e;
        }
        if (t.kind != 'i') {
            throw error("unexpected '" + t.text + "'", t.start);
        }
        String word = t.text.toLowerCase(Locale.ROOT);
        switch (word) {
            case "null": return literal(null);
            case "true":
            case "false": return literal(Boolean.valueOf(word));
            case "case": return caseWhen();
            case "cast": return cast();
            default:
        }
        if (eat("(")) {
            List<Node> args = new ArrayList<>();
            if (!is(0, ")")) {
                do {
                    args.add(or());
                } while (eat(","));
            }
            expect(")");
            return function(word, args);
        }
        return reference(t);
    }

    private Node reference(Tok t) {
        int i = meta == null ? -1 : meta.getFieldIndex(t.text, false);
        if (i >= 0) {
            return field(i, meta.getField(i).getDataType());
        }
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(t.text)) {
                    return literal(e.getValue());
                }
            }
        }
        throw error("unknown field '" + t.text + "'", t.start);
    }

    private Node caseWhen() {
        Node subject = is(0, "when") ? null : or();
        List<Node[]> whens = new ArrayList<>();
        DataType type = null;
        while (eat("when")) {
            Node c = or();
            expect("then");
            Node v = or();
            whens.add(new Node[] {c, v});
            type = widen(type, v.type);
        }
        Node otherwise = eat("else") ? or() : literal(null);
        expect("end");
        return new Node(r -> {
            Object s = subject == null ? null : subject.eval(r);
            for (Node[] w : whens) {
                Object c = w[0].eval(r);
                if (subject == null ? truth(c) : s != null && c != null && cmp(s, c) == 0) {
                    return w[1].eval(r);
                }
            }
            return otherwise.eval(r);
        }, widen(type, otherwise.type));
    }

    private Node cast() {
        expect("(");
        Node e = or();
        expect("as");
        Tok t = toks.get(p++);
        DataType type;
        switch (t.text.toLowerCase(Locale.ROOT)) {
            case "string": case "varchar": case "nvarchar": case "char": case "text": type = DataType.StringType; break;
            case "int": case "integer": type = DataType.IntegerType; break;
            case "long": case "bigint": type = DataType.LongType; break;
            case "bigdecimal": case "decimal": case "numeric": case "number": type = DataType.BigDecimalType; break;
            case "double": case "float": type = DataType.DoubleType; break;
            case "boolean": case "bool": type = DataType.BooleanType; break;
            case "date": type = DataType.DateType; break;
            case "timestamp": case "datetime": type = DataType.TimestampType; break;
            default: throw error("unknown type '" + t.text + "'", t.start);
        }
        if (eat("(")) { // a length or precision, as in decimal(23,10)
            while (!eat(")")) {
                if (toks.get(p++).kind == 'e') {
                    throw error("expected ')'", t.start);
                }
            }
        }
        expect(")");
        return new Node(r -> type.convertValue(e.eval(r)), type);
    }

    private Node function(String name, List<Node> args) {
        DataType type = args.isEmpty() ? null : args.get(0).type;
        Function<Object[], Object> f;
        switch (name) {
            case "isnull": case "ifnull": case "nvl": case "coalesce":
                for (Node a : args) {
                    type = widen(type, a.type);
                }
                f = v -> {
                    for (Object o : v) {
                        if (o != null) {
                            return o;
                        }
                    }
                    return null;
                };
                break;
            case "substring": case "substr":
                type = DataType.StringType;
                f = v -> {
                    String s = str(v[0]);
                    if (s == null) {
                        return null;
                    }
                    int b = Math.min(s.length(), Math.max(0, num(v[1]).intValue() - 1));
                    return s.substring(b, v.length > 2 ? Math.max(b, Math.min(s.length(), b + num(v[2]).intValue())) : s.length());
                };
                break;
            case "upper": type = DataType.StringType; f = v -> v[0] == null ? null : str(v[0]).toUpperCase(Locale.ROOT); break;
            case "lower": type = DataType.StringType; f = v -> v[0] == null ? null : str(v[0]).toLowerCase(Locale.ROOT); break;
            case "trim": type = DataType.StringType; f = v -> v[0] == null ? null : str(v[0]).trim(); break;
            case "length": case "len": type = DataType.IntegerType; f = v -> v[0] == null ? null : str(v[0]).length(); break;
            case "abs": f = v -> v[0] == null ? null : num(v[0]).abs(); break;
            case "round":
                type = DataType.BigDecimalType;
                f = v -> v[0] == null ? null : num(v[0]).setScale(v.length > 1 ? num(v[1]).intValue() : 0, RoundingMode.HALF_UP);
                break;
            case "concat":
                type = DataType.StringType;
                f = v -> {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : v) {
                        sb.append(o == null ? "" : str(o));
                    }
                    return sb.toString();
                };
                break;
            default:
                throw error("unknown function '" + name + "'", 0);
        }
        Function<Object[], Object> fn = f;
        return new Node(r -> {
            Object[] v = new Object[args.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = args.get(i).eval(r);
            }
            return fn.apply(v);
        }, type);
    }

    // ---------------------------------------------------------------- evaluation

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    static String str(Object v) {
        return (String) DataType.StringType.convertValue(v);
    }

    static BigDecimal num(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(v);
    }

    /** Compares two non-null values: numbers by value, dates by time, booleans as truth values, else as text. */
    static int cmp(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number && b instanceof Number) {
            return num(a).compareTo(num(b));
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return Long.compare(((Date) DataType.DateType.convertValue(a)).getTime(),
                    ((Date) DataType.DateType.convertValue(b)).getTime());
            }
            if (a instanceof Number || b instanceof Number) {
                return num(a).compareTo(num(b));
            }
        } catch (RuntimeException e) {
            // not comparable as numbers or dates: compared as text below
        }
        return str(a).compareTo(str(b));
    }

    static int rank(DataType t) {
        return t == DataType.IntegerType ? 1 : t == DataType.LongType ? 2 : t == DataType.DoubleType ? 3 : t == DataType.BigDecimalType ? 4 : 0;
    }

    private static DataType widen(DataType a, DataType b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return rank(a) > 0 && rank(b) > rank(a) ? b : a;
    }

    private static Node arith(char op, Node a, Node b) {
        DataType type = op == '/' ? DataType.BigDecimalType
            : op == '+' && (a.type == DataType.StringType || b.type == DataType.StringType) ? DataType.StringType
            : rank(a.type) > 0 && rank(b.type) > 0 ? widen(a.type, b.type) : null;
        return new Node(r -> calc(op, a.eval(r), b.eval(r)), type);
    }

    private static Object calc(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return str(a) + str(b);
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        BigDecimal z;
        switch (op) {
            case '+': z = x.add(y); break;
            case '-': z = x.subtract(y); break;
            case '*': z = x.multiply(y); break;
            case '/': return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                z = x.remainder(y);
        }
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return z.doubleValue();
        }
        if (integral(a) && integral(b)) {
            long l = z.longValue();
            return a instanceof Long || b instanceof Long || l != (int) l ? (Object) l : (Object) (int) l;
        }
        return z;
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static Object negate(Object v) {
        return v == null ? null : v instanceof Integer ? (Object) (-(Integer) v) : v instanceof Long ? (Object) (-(Long) v)
            : v instanceof Double ? (Object) (-(Double) v) : num(v).negate();
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }
}
