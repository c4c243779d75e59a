/*
 * Blocks saves while the plan scope parameter is off. Only the save operation is checked;
 * PlanScopeHelper.isEnablePlanScope is asked once for the whole batch.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

public class PlanScopeDefSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if("save".equals(operate)){
            ExtendedDataEntity[] objs = this.getDataEntities();
            boolean enableplanscope = PlanScopeHelper.isEnablePlanScope();
            // When the parameter is off, the same localized message is attached to every entity,
            // so the whole batch fails together.
            if(!enableplanscope){
                String s = ResManager.loadKDString("计划范围参数未启用。", "PlanScopeDefSaveValidator_0", "mpscmm-msplan-opplugin", new Object[0]);
                for(ExtendedDataEntity obj : objs){
                    this.addErrorMessage(obj, s);
                }
            }
        }
    }

}
