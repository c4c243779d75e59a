package kd.mpscmm.msplan.business.inventory;

/**
 * Constants of the inventory level (msplan_invlevel).
 */
public class InvLevelConst {

    /**
     * Plan type of an inventory level row: reorder point ("A") or maximum/minimum ("B").
     */
    public enum PlanType {
        /**
         * These combo values "A" and "B" are what get matches against.
         */
        REORDER("A"),
        MAXMIN("B");

        private final String value;

        PlanType(String value) {
            this.value = value;
        }

        /**
         * The plan type of a combo value, or null when the value names none.
         */
        public static PlanType get(String value) {
            // The match is exact and case-sensitive: "a" or null gives null, so callers must
            // handle an unknown type.
            for (PlanType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
