/* Stand-in for the host platform's formula expression (kd.bos.formula.excel): a parsed formula's symbols and function calls. */
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class Expr {
    final List<String> symbols = new ArrayList<>();
    final List<String> functions = new ArrayList<>();

    /** Shows the visitor every symbol (variable) of the formula, in order. */
    public void accept(VerifyVisitor visitor) {
        for (String s : symbols) {
            visitor.visitSymbol(s);
        }
    }
}
