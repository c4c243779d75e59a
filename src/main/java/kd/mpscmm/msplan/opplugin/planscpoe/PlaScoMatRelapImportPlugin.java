/*
 * Batch import plugin that makes createorg and material, comma-separated, the default
 * duplicate-check key fields for imported relation records.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 物料与计划范围关系表导入插件
 */
public class PlaScoMatRelapImportPlugin extends BatchImportPlugin {
    /**
     * 获取系统默认判重字段
     *
     * @return 判重字段组合，多个字段之间用逗号分隔
     */
    @Override
    public String getDefaultKeyFields() {
        return "createorg,material";
    }
}
