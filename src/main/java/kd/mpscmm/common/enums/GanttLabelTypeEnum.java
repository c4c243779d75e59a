/*
 * Maps Gantt label types to the string codes "1" and "2", each with a localized display name.
 */
package kd.mpscmm.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 甘特类型枚举
 */
public enum GanttLabelTypeEnum {

    DATE(new MultiLangEnumBridge("日期","GanttLabelTypeEnum_2","mpscmm-msplan-common"),"1"),

    PERCENTAGE(new MultiLangEnumBridge("百分比","GanttLabelTypeEnum_3","mpscmm-msplan-common"),"2");

    private MultiLangEnumBridge bridge;
    private String value;

    GanttLabelTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument. "1" gives DATE and "2" gives PERCENTAGE. Any other value returns null, so callers
     * must check for null.
     */
    public static GanttLabelTypeEnum getByValue(String value) {
        for (GanttLabelTypeEnum ganttAreaTypeEnum : values()) {
            if (StringUtils.equals(ganttAreaTypeEnum.getValue(), value)) {
                return ganttAreaTypeEnum;
            }
        }
        return null;
    }
}
