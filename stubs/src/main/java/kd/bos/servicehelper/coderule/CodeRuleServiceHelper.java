/*
 * Stand-in for the host platform's CodeRuleServiceHelper: bill numbers from the code rule of an entity
 * (bos_coderule: prefix, sequence length and a counter that each number advances); null when the
 * entity has no rule.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getBatchNumber(entityNumber, data, orgId, 1)[0];
    }

    /**
     * data and orgId are ignored here, while the platform's code rules can depend on both.
     */
    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[count];
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id",
                new QFilter[] {new QFilter("bizobject", "=", entityNumber)});
        if (rule == null) {
            return numbers;
        }
        long no = rule.getLong("currentno");
        for (int i = 0; i < count; i++) {
            String seq = String.valueOf(++no);
            numbers[i] = rule.getString("prefix") + "0".repeat(Math.max(0, rule.getInt("seqlength") - seq.length())) + seq;
        }
        rule.set("currentno", no);
        SaveServiceHelper.update(rule);
        return numbers;
    }
}
