/*
 * Lists the fixed columns of a plan calendar import template in declaration order. They run from
 * the validity period bounds, through number and name and a rest flag for each weekday starting
 * with Sunday, to the creating org's number and name. The per-date columns come last: a date and
 * its date type. Each constant pairs a translatable header label with the field key that the
 * column fills, and several keys come from PlanCalendarImportConst. values() returns the columns
 * in this order, so code that walks the enum sees the template's column order.
 */
package kd.mpscmm.common.enums;

import kd.mpscmm.common.consts.PlanCalendarImportConst;

/**
 * 计划日历引入模板的固定列：名称为标题行文本，值为字段标识
 */
public enum PlanCalendarImportEnum {

    EXPIRINGYEARFROM(new MultiLangEnumBridge("有效期间从(年)", "PlanCalendarImportEnum_0", "mpscmm-msplan-common"), "expiringyearfrom"),
    EXPIRINGMONTHFROM(new MultiLangEnumBridge("有效期间从(月)", "PlanCalendarImportEnum_1", "mpscmm-msplan-common"), "expiringmonthfrom"),
    EXPIRINGYEARTO(new MultiLangEnumBridge("有效期间至(年)", "PlanCalendarImportEnum_2", "mpscmm-msplan-common"), "expiringyearto"),
    EXPIRINGMONTHTO(new MultiLangEnumBridge("有效期间至(月)", "PlanCalendarImportEnum_3", "mpscmm-msplan-common"), "expiringmonthto"),
    NUMBER(new MultiLangEnumBridge("编码", "PlanCalendarImportEnum_4", "mpscmm-msplan-common"), PlanCalendarImportConst.NUMBER),
    NAME(new MultiLangEnumBridge("名称", "PlanCalendarImportEnum_5", "mpscmm-msplan-common"), PlanCalendarImportConst.NAME),
    /**
     * The seven rest flags run from Sunday through Saturday, one column per day.
     */
    ISSUNREST(new MultiLangEnumBridge("周日休息", "PlanCalendarImportEnum_6", "mpscmm-msplan-common"), "issunrest"),
    ISMONREST(new MultiLangEnumBridge("周一休息", "PlanCalendarImportEnum_7", "mpscmm-msplan-common"), "ismonrest"),
    ISTUEREST(new MultiLangEnumBridge("周二休息", "PlanCalendarImportEnum_8", "mpscmm-msplan-common"), "istuerest"),
    ISWEDREST(new MultiLangEnumBridge("周三休息", "PlanCalendarImportEnum_9", "mpscmm-msplan-common"), "iswedrest"),
    ISTHUREST(new MultiLangEnumBridge("周四休息", "PlanCalendarImportEnum_10", "mpscmm-msplan-common"), "isthurest"),
    ISFRIREST(new MultiLangEnumBridge("周五休息", "PlanCalendarImportEnum_11", "mpscmm-msplan-common"), "isfrirest"),
    ISSATREST(new MultiLangEnumBridge("周六休息", "PlanCalendarImportEnum_12", "mpscmm-msplan-common"), "issatrest"),
    /**
     * The creating-org columns use a dotted label for the org's number and name sub-fields.
     */
    CREATEORG_NUMBER(new MultiLangEnumBridge("创建组织.编码", "PlanCalendarImportEnum_13", "mpscmm-msplan-common"), PlanCalendarImportConst.CREATEORG_NUMBER),
    CREATEORG_NAME(new MultiLangEnumBridge("创建组织.名称", "PlanCalendarImportEnum_14", "mpscmm-msplan-common"), PlanCalendarImportConst.CREATEORG_NAME),
    WORKDATE(new MultiLangEnumBridge("日期", "PlanCalendarImportEnum_15", "mpscmm-msplan-common"), "workdate"),
    DATETYPE(new MultiLangEnumBridge("日期类型", "PlanCalendarImportEnum_16", "mpscmm-msplan-common"), PlanCalendarImportConst.DATETYPE);

    private final MultiLangEnumBridge name;
    private final String value;

    PlanCalendarImportEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        // Resolved on every call through the bridge, so the label follows the language in effect
        // when it is called.
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
