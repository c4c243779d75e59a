/*
 * Batch import plugin that matches plan scope rows on number plus create org.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 计划范围定义引入控制
 */

public class PlanScopeImportPlugin extends BatchImportPlugin {

    @Override
    public String getDefaultKeyFields() {
        return "number,createorg";
    }

}
