/* Stand-in for the host platform's formula verify visitor: collects the symbols the context does not define. */
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class VerifyVisitor {
    private final MapExecuteContext context;
    private final List<String> invalidSymbols = new ArrayList<>();

    public VerifyVisitor(MapExecuteContext context) {
        this.context = context;
    }

    void visitSymbol(String symbol) {
        if (!context.containsKey(symbol) && !invalidSymbols.contains(symbol)) {
            invalidSymbols.add(symbol);
        }
    }

    public List<String> getInvalidSymboList() {
        return invalidSymbols;
    }
}
