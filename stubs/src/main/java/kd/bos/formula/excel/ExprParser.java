/*
 * Stand-in for the host platform's formula parser: reads a formula (fields with paths, numbers, quoted
 * text, operators, function calls, CASE WHEN ... END, cast(x AS type)) into its symbols and functions.
 * Unbalanced brackets or quotes are a syntax error.
 */
package kd.bos.formula.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ExprParser {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "case", "when", "then",
            "else", "end", "is", "null", "in", "like", "true", "false", "as", "between"));

    public static Expr parse(String formula) {
        Expr expr = new Expr();
        int depth = 0;
        int i = 0;
        String s = formula == null ? "" : formula;
        boolean afterAs = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in formula: " + s);
                }
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_' || c == '@') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.'
                        || s.charAt(i) == '@')) {
                    i++;
                }
                String name = s.substring(start, i);
                int next = i;
                while (next < s.length() && s.charAt(next) == ' ') {
                    next++;
                }
                String lower = name.toLowerCase(Locale.ENGLISH);
                if (next < s.length() && s.charAt(next) == '(') {
                    expr.functions.add(name);
                } else if (!KEYWORDS.contains(lower) && !afterAs) {
                    expr.symbols.add(name);
                }
                afterAs = "as".equals(lower);
            } else if (Character.isDigit(c)) {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
            } else {
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth < 0) {
                    throw new IllegalArgumentException("unbalanced ')' in formula: " + s);
                }
                i++;
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("unbalanced '(' in formula: " + s);
        }
        return expr;
    }
}
