/*
 * Reads conversion rules into ConvertRuleElement objects and uses their run conditions to divide
 * source documents among those rules. getRules and getRule load rule rows, and toRule copies each
 * row's header fields and field map. excludeConvertRule goes through the rules in the given order,
 * so a document that meets several conditions goes only to the first. It also shrinks the caller's
 * id list as it goes.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换规则工具：读取源单到目标单的转换规则，并按规则的适用条件分配单据
 */
public class BOTPHelper {

    private static final String CONVERT_RULE = "botp_convertrule";

    /**
     * The field map arrives as fieldmap.targetfield and fieldmap.sourcefield pairs, and toRule
     * keys the map by target field.
     */
    private static final String RULE_FIELDS = "id,number,name,sourceentitynumber,targetentitynumber,enabled,runcondition,fieldmap.targetfield,fieldmap.sourcefield";

    private static final String SOURCE_FIELDS = "id,billno,billstatus,billtype,ordertype,org,proorpurorg,material,orderqty,dropqty";

    private BOTPHelper() {
    }

    /**
     * 源单到目标单的启用转换规则，按编码排序
     */
    public static List<ConvertRuleElement> getRules(String sourceEntity, String targetEntity) {
        QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntity).and("targetentitynumber", "=", targetEntity)
                .and("enabled", "=", Boolean.TRUE);
        // Sorted by number, and this order sets the precedence that excludeConvertRule gives the
        // rules.
        DynamicObject[] rows = BusinessDataServiceHelper.load(CONVERT_RULE, RULE_FIELDS, filter.toArray(), "number");
        List<ConvertRuleElement> rules = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            rules.add(toRule(row));
        }
        return rules;
    }

    /**
     * 按id取转换规则，不存在时返回null
     */
    public static ConvertRuleElement getRule(String ruleId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ruleId, CONVERT_RULE, RULE_FIELDS);
        return row == null ? null : toRule(row);
    }

    private static ConvertRuleElement toRule(DynamicObject row) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setId(row.getString("id"));
        rule.setName(row.getString("name"));
        rule.setSourceEntityNumber(row.getString("sourceentitynumber"));
        rule.setTargetEntityNumber(row.getString("targetentitynumber"));
        rule.setEnabled(row.getBoolean("enabled"));
        rule.setRunCondition(row.getString("runcondition"));
        for (DynamicObject map : row.getDynamicObjectCollection("fieldmap")) {
            // When a target field appears twice, the source field of the last row read is the one
            // kept.
            rule.getFieldMap().put(map.getString("targetfield"), map.getString("sourcefield"));
        }
        return rule;
    }

    /**
     * 依次按规则的适用条件分配单据：满足条件的单据归入该规则并从orderIds中移除，剩下的即是没有匹配规则的单据
     */
    public static Map<ConvertRuleElement, Set<Long>> excludeConvertRule(List<ConvertRuleElement> rules, List<Long> orderIds,
            String entityNumber) {
        Map<ConvertRuleElement, Set<Long>> ruleIds = new LinkedHashMap<>(rules.size());
        for (ConvertRuleElement rule : rules) {
            // Stops once every id is claimed; the remaining rules then get no entry in the result.
            if (orderIds.isEmpty()) {
                break;
            }
            // Each pass queries only the ids that are still unclaimed, so a rule sees only the
            // documents that earlier rules did not match.
            DataSet orders = QueryServiceHelper.queryDataSet(BOTPHelper.class.getName(), entityNumber, SOURCE_FIELDS,
                    new QFilter[] {new QFilter("id", "in", orderIds)}, null);
            // A blank run condition matches every remaining document, so that rule takes all of
            // them and the later rules get none.
            if (StringUtils.isNotBlank(rule.getRunCondition())) {
                // The condition is applied as a DataSet filter over the SOURCE_FIELDS columns.
                orders = orders.filter(rule.getRunCondition());
            }
            Set<Long> ids = new LinkedHashSet<>(orderIds.size());
            for (Row row : orders) {
                ids.add(row.getLong("id"));
            }
            // A rule that matches nothing is left out of the map rather than mapped to an empty
            // set.
            if (!ids.isEmpty()) {
                ruleIds.put(rule, ids);
                // Mutates the caller's list, which therefore must be modifiable. With ids 1, 2, 3
                // and rule A taking 1 and 3, only 2 is left, i.e. the documents no rule matched.
                orderIds.removeAll(ids);
            }
        }
        return ruleIds;
    }
}
