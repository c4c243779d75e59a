/*
 * Save operation plugin for plan-scope warehouse definitions: it has the platform load extra
 * fields onto the entities, then registers PlanScopWarHouDefSaveValidator to check them.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class PlanScopWarhouDefSaveOp extends AbstractOperationServicePlugIn {
   @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
       e.getFieldKeys().add("createorg.name");
       e.getFieldKeys().add("inv_supply_strategy.name");
       e.getFieldKeys().add("planscope.name");
       e.getFieldKeys().add("planscope.type");
       e.getFieldKeys().add("warehouse.name");
       e.getFieldKeys().add("invorg.name");
       e.getFieldKeys().add("is_ininv_whs");
       e.getFieldKeys().add("effectuate_type");
       e.getFieldKeys().add("enable");
       e.getFieldKeys().add("status");
       e.getFieldKeys().add("ctrlstrategy");
       e.getFieldKeys().add("creator.name");
       e.getFieldKeys().add("createtime");
       e.getFieldKeys().add("modifier.name");
       e.getFieldKeys().add("modifytime");
   }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PlanScopWarHouDefSaveValidator());
    }
}
