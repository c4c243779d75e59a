/*
 * Sorts SQL script check errors into categories. Each category pairs a string code from "0" to "8"
 * with a multilingual label bridge. getByValue turns a stored code back into its constant, and
 * getName resolves the label text when it is called.
 */
package kd.mpscmm.msplan.webapi.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.common.enums.MultiLangEnumBridge;

/**
 * SQL脚本规则错误分类
 */
public enum SQLErrorTypeEnum {

    /**
     * EMPTY, code "0", also serves as the fallback from getByValue, so a code that matches no
     * constant still yields a non-null result.
     */
    EMPTY("0", new MultiLangEnumBridge("空", "SQLErrorTypeEnum_0", "mpscmm-msplan-webapi")),
    TABLE_MISS_ERROR("1",
        new MultiLangEnumBridge("缺表/缺主键/缺字段", "SQLErrorTypeEnum_1", "mpscmm-msplan-webapi")),
    TABLE_NOT_BOUND_META("2",
        new MultiLangEnumBridge("数据表未绑定元数据", "SQLErrorTypeEnum_2", "mpscmm-msplan-webapi")),
    FIELD_TYPE_INCONSISTENT("3", new MultiLangEnumBridge("元数据数据表字段类型不一致", "SQLErrorTypeEnum_3",
        "mpscmm-msplan-webapi")),
    APPLICATION_INCONSISTENT("4", new MultiLangEnumBridge("元数据数据表所属应用不一致", "SQLErrorTypeEnum_4",
        "mpscmm-msplan-webapi")),
    SQL_EXCEPTION("5",
        new MultiLangEnumBridge("SQL句末缺分号/脚本异常", "SQLErrorTypeEnum_5", "mpscmm-msplan-webapi")),
    SQL_FILE_ENCODING_ERROR("6",
        new MultiLangEnumBridge("脚本文件编码格式错误", "SQLErrorTypeEnum_6", "mpscmm-msplan-webapi")),
    TABLE_FIELD_NOT_UPPER("7",
        new MultiLangEnumBridge("表名/字段名未大写", "SQLErrorTypeEnum_7", "mpscmm-msplan-webapi")),
    BIZ_CREATE_BOS_TABLE("8",
        new MultiLangEnumBridge("业务创建平台控制策略相关数据表", "SQLErrorTypeEnum_8", "mpscmm-msplan-webapi"));

    private final String value;
    private final MultiLangEnumBridge alias;

    SQLErrorTypeEnum(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label is fetched from the bridge on each call, not cached in a field.
     */
    public String getName() {
        return alias.loadKDString();
    }

    /**
     * Scans all nine constants in declaration order and compares codes with StringUtils.equals.
     * For example, "7" returns TABLE_FIELD_NOT_UPPER, while an unused code such as "9" falls
     * through the loop to EMPTY.
     */
    public static SQLErrorTypeEnum getByValue(String value) {
        for (SQLErrorTypeEnum sqlErrorTypeEnum : SQLErrorTypeEnum.values()) {
            if (StringUtils.equals(sqlErrorTypeEnum.getValue(), value)) {
                return sqlErrorTypeEnum;
            }
        }
        return EMPTY;
    }
}
