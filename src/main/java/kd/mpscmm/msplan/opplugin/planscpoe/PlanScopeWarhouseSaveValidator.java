/*
 * Blocks plan-scope warehouse saves while the plan scope parameter is off. Only the save operation
 * is checked, with one call to PlanScopeHelper.isEnablePlanScope per batch.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

public class PlanScopeWarhouseSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if("save".equals(operate)){
            ExtendedDataEntity[] objs = this.getDataEntities();
            boolean enableplanscope = PlanScopeHelper.isEnablePlanScope();
            // When the parameter is off, every entity gets the same message under this class's own
            // resource key, so no entity in the batch is saved.
            if(!enableplanscope){
                String s = ResManager.loadKDString("计划范围参数未启用。",
                        "PlanScopeWarhouseSaveValidator_0", "mpscmm-msplan-opplugin", new Object[0]);
                for(ExtendedDataEntity obj : objs){
                    this.addErrorMessage(obj, s);
                }
            }
        }
    }
}
