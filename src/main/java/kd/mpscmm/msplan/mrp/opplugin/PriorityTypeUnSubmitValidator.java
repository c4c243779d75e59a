/*
 * Blocks unsubmit of a priority type definition when DemandPriorityTableUtils.checkTableHasData
 * reports existing data for it, adding one error to each such entity. Other operation keys are not
 * checked.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.common.util.DemandPriorityTableUtils;

public class PriorityTypeUnSubmitValidator extends AbstractValidator {

    private final static String UNSUBMIT = "unsubmit";

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if (UNSUBMIT.equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            // The route key is read once from the mrp_priority_type metadata and used for every
            // entity in the batch.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mrp_priority_type");
            String routekey = dataEntityType.getDBRouteKey();
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dyn = obj.getDataEntity();
                boolean flag = DemandPriorityTableUtils.checkTableHasData(dyn, routekey);
                if (flag) {
                    this.addErrorMessage(obj, ResManager.loadKDString("系统检测到该优先级类型定义已存在引用的需求优先级数据，无法进行反审核。",
                            "PriorityTypeUnSubmitValidator_0", "mpscmm-msplan-opplugin", new Object[]{}));

                }
            }
        }
    }
}
