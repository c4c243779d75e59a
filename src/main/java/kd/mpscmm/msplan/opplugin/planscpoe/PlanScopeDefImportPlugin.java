/*
 * Batch import plugin that matches plan-scope warehouse rows on create org, warehouse, effectuate
 * type and plan scope.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 计划范围_仓库定义引入控制
 */

public class PlanScopeDefImportPlugin extends BatchImportPlugin {

    @Override
    public String getDefaultKeyFields() {
        return "createorg,warehouse,effectuate_type,planscope";
    }

}
