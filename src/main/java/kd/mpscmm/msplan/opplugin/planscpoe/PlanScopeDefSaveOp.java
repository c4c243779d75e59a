/*
 * Operation plugin that registers PlanScopeDefSaveValidator, so plan scope definition saves are
 * checked against the plan scope parameter.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 *计划范围定义的保存操作，用于参数判断使用
 */
public class PlanScopeDefSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PlanScopeDefSaveValidator());
    }
}
