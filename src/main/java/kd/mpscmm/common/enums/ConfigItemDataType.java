/*
 * Lists the value types that a configuration item can declare, as CfgItemEnum does.
 */
package kd.mpscmm.common.enums;

/**
 * 配置项的多种值类型
 */
public enum ConfigItemDataType {

    VT_STRING, VT_INT, VT_LONG, VT_BIGDECIMAL, VT_BOOLEAN
    
}
