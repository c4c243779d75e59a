/*
 * Defines the cross-organization supply rules, each with a localized name and a one-letter code.
 * matchByValue turns a stored code back into its constant.
 */
package kd.mpscmm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 供应规则实体相关静态Bean
 *
 */
public enum SupplyRuleEnum {

    /**
     * 跨组织领料
     */
    ACROSS_ORG_REQ(new MultiLangEnumBridge("跨组织领料", "SupplyRuleEnum_0", "mpscmm-msplan-common"), "A"),
    /**
     * 跨组织调拨
     */
    ACROSS_ORG_TRANSFER(new MultiLangEnumBridge("跨组织调拨","SupplyRuleEnum_1", "mpscmm-msplan-common"), "B"),
    /**
     * 跨组织入库
     */
    ACROSS_ORG_STORE(new MultiLangEnumBridge( "跨组织入库","SupplyRuleEnum_2", "mpscmm-msplan-common"), "C");

    private final MultiLangEnumBridge name;
    private final String value;

    SupplyRuleEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue(){
        return value;
    }

    /**
     * Checks the codes "A", "B" and "C" in turn, using case-sensitive String.equals on the
     * constant's side. For example, "B" returns ACROSS_ORG_TRANSFER, while "b" or null matches
     * nothing. Unmatched input does not return null, unlike GanttLabelTypeEnum.getByValue. Instead
     * it throws KDBizException, with the rejected value formatted into a localized message. A new
     * constant therefore also needs its own branch here, or its code will throw.
     */
    public static SupplyRuleEnum matchByValue(String value) {
        if (ACROSS_ORG_REQ.getValue().equals(value)) {
            return ACROSS_ORG_REQ;
        }
        if (ACROSS_ORG_TRANSFER.getValue().equals(value)) {
            return ACROSS_ORG_TRANSFER;
        }
        if (ACROSS_ORG_STORE.getValue().equals(value)) {
            return ACROSS_ORG_STORE;
        }
        throw new KDBizException((String.format(
                ResManager.loadKDString("未找到“%s”对应的供应规则。", "SupplyRuleEnum_3", "mpscmm-msplan-common"),
                value)));
    }
}
