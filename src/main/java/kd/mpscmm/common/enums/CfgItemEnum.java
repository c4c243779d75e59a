/*
 * Declares the system configuration items. Each item pairs a multilingual display alias with a
 * default value and a ConfigItemDataType that the default is meant to match.
 */
package kd.mpscmm.common.enums;

/**
 * 系统配置项枚举
 */
public enum CfgItemEnum {
    //是否生产环境
    IS_PROD_ENV(new MultiLangEnumBridge("是否生产环境","CfgItemEnum_0","mpscmm-msplan-common")
            , Boolean.TRUE, ConfigItemDataType.VT_BOOLEAN),
    //是否录入DMP缺陷
    IS_INPUT_DMP_BUG(new MultiLangEnumBridge("是否录入DMP缺陷","CfgItemEnum_1","mpscmm-msplan-common")
            , Boolean.FALSE, ConfigItemDataType.VT_BOOLEAN);

    private MultiLangEnumBridge alias;
    /**
     * Both items hold a Boolean default, TRUE and FALSE, which matches their VT_BOOLEAN value
     * type.
     */
    private Object defaultValue;
    private ConfigItemDataType valueType;

    private CfgItemEnum(MultiLangEnumBridge alias, Object defaultValue, ConfigItemDataType valueType) {
        this.alias = alias;
        this.defaultValue = defaultValue;
        this.valueType = valueType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public ConfigItemDataType getValueType() {
        return valueType;
    }

    /**
     * Resolves the localized alias text on every call rather than caching it.
     */
    public String getAlias() {
        return alias.loadKDString();
    }
}
