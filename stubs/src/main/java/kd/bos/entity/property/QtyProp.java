/* Stand-in for the host platform's QtyProp. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String relatedUnit;

    /** The unit field the quantity is measured in. */
    public String getRelatedUnit() {
        return relatedUnit;
    }

    public void setRelatedUnit(String relatedUnit) {
        this.relatedUnit = relatedUnit;
    }
}
