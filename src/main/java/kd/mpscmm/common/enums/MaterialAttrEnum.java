/*
 * Maps the purchased-part material attribute to its stored code; PlanOrderHelper compares this
 * code to count lead time in plain calendar days.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性枚举，值为物料计划/计划订单的物料属性（订单类型）编码
 */
public enum MaterialAttrEnum {

    /**
     * 外购
     */
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
