/* Stand-in for the host platform's conversion-rule "value by condition" item: a condition and the formula taken when it holds. */
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRCondition condition;
    private CRFormula formula;

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
