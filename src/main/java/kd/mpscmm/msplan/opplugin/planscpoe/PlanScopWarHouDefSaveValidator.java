/*
 * Validates saves of plan-scope warehouse definitions (msplan_planscope_whs). validate fetches, in
 * one query, every stored definition whose create org appears in the batch, then runs
 * checkWareHouse and checkout on each entity. checkWareHouse checks that the warehouse is enabled
 * and assigned to the inventory org, and that the org lies within the supply strategy's storage
 * orgs. checkout checks the plan scope against the create org, compares the entity with the
 * pre-fetched rows for conflicts, and fills a blank inventory org. Errors only accumulate through
 * addErrorMessage, so one entity can collect several messages.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanScopWarHouDefSaveValidator extends AbstractValidator {

    /**
     * Operation key that validate compares against; any other operation passes unchecked.
     */
    public final static String SAVE = "save";
    /**
     * Field keys read from the pre-fetched stored rows inside checkout.
     */
    private static final String EFFECTUATE_TYPE = "effectuate_type";
    private static final String CREATEORG = "createorg";
    private static final String INV_SUPPLY_STRATEGY = "inv_supply_strategy";
    private static final String PLANSCOPE = "planscope";

    private static final String WAREHOUSE = "warehouse";

    private static final String IS_ININV_WHS = "is_ininv_whs";

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if(SAVE.equals(operate)){
            ExtendedDataEntity[] objs = this.getDataEntities();
            // createorg is dereferenced without a null check, so every entity in the batch must
            // carry one.
            List<Long> useOrgList = new ArrayList<Long>(objs.length);
            for(ExtendedDataEntity obj : objs){
                DynamicObject useorgValue = obj.getDataEntity().getDynamicObject("createorg");
                useOrgList.add(useorgValue.getLong("id"));
            }

            // One query for the whole batch lets checkout compare in memory instead of querying
            // per entity; id is included so checkout can skip an entity's own stored row. Rows are
            // fetched before anything is saved, so entities in one batch are compared only with
            // stored rows, not with each other.
            DynamicObjectCollection  dynamicObjectCollectiona = QueryServiceHelper.query("msplan_planscope_whs",
                    "inv_supply_strategy,createorg,effectuate_type,planscope,warehouse,is_ininv_whs,id",
                    new QFilter[]{new QFilter("createorg", "in", useOrgList)});

                // checkWareHouse must run first: it skips entities whose invorg is blank, and
                // checkout may then fill invorg, so a derived org is never rechecked here.
                for(ExtendedDataEntity obj : objs){
                    //仓库检查
                    checkWareHouse(obj);
                    //重复性检查
                    checkout(dynamicObjectCollectiona,obj);
                }

        }
    }

    /**
     * Runs only when warehouse, invorg and supply strategy are all set; otherwise the entity
     * passes silently.
     */
    private void checkWareHouse(ExtendedDataEntity obj) {
        DynamicObject entity = obj.getDataEntity();
        DynamicObject warehouse = entity.getDynamicObject("warehouse");
        DynamicObject invorg = entity.getDynamicObject("invorg");
        DynamicObject inv_supply_strategy = entity.getDynamicObject("inv_supply_strategy");
        if(warehouse != null && inv_supply_strategy != null && invorg != null){
            // Matches warehouse setup rows for this warehouse with enable 1 and both initstatus
            // and startstatus equal to B; each matching row's org is collected.
            QFilter qFilter1 = new QFilter("warehouse", "=", warehouse.getPkValue());
            QFilter qFilter2 = new QFilter("initstatus", "=", "B");
            QFilter qFilter3 = new QFilter("enable", "=", "1");
            QFilter qFilter4 = new QFilter("startstatus", "=", "B");

            // 可用仓库组织集合
            Set<Long> orgs = new HashSet<>(2);
            // try-with-resources closes the DataSet; the query is tagged with this class's simple
            // name.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    this.getClass().getSimpleName(), "im_warehousesetup", "org",
                    new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 },
                    null)) {
                for (Row row : dataSet) {
                    orgs.add(row.getLong(0));
                }
            }

            // Example: no matching setup rows gives the not-enabled message and stops; orgs
            // {100,200} with invorg 300 gives the not-assigned message; invorg 200 goes on to the
            // strategy check.
            if (orgs.isEmpty()) {
                String s = String.format(ResManager.loadKDString("仓库“%s”未启用或未初始化。", "PlanScopWarHouDefSaveValidator_6", "mpscmm-msplan-opplugin", new Object[0]), warehouse.getString("name"));
                this.addErrorMessage(obj, s);
                return;
            } else if (!orgs.contains(invorg.getLong("id"))) {
                String s = String.format(ResManager.loadKDString("仓库“%1$s”未分配给库存组织“%2$s”。", "PlanScopWarHouDefSaveValidator_8", "mpscmm-msplan-opplugin", new Object[0]), warehouse.getString("name"), invorg.getString("name"));
                this.addErrorMessage(obj, s);
            } else {
                boolean flag = false;

                // Reads the storage org of each entry row of the chosen supply strategy; flag
                // turns true at the first one equal to invorg.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        this.getClass().getSimpleName(),
                        "mrp_stocksupply_policy",
                        "entryentity.storageorg storageorg",
                        new QFilter[] { new QFilter("id", "=", inv_supply_strategy.getPkValue()) },
                        null)) {
                    for (Row row : dataSet) {
                        Long org = row.getLong(0);
                        if (Objects.equals(invorg.getLong("id"), org)) {
                            flag = true;
                            break;
                        }
                    }
                }

                if (!flag) {
                    String s = String.format(ResManager.loadKDString("仓库“%1$s”和库存组织“%2$s”不在库存供应策略组织范围内。", "PlanScopWarHouDefSaveValidator_9", "mpscmm-msplan-opplugin", new Object[0]), warehouse.getString("name"), invorg.getString("name"));
                    this.addErrorMessage(obj, s);
                }
            }
        }
    }

    /**
     * createorg, inv_supply_strategy and planscope are dereferenced without null checks, so they
     * must be set; warehouse may be null. The id cast expects a non-null long, and a new entity's
     * id of 0 is treated as not yet stored.
     */
    private void checkout(DynamicObjectCollection dynamicObjectCollection, ExtendedDataEntity obj) {
        DynamicObject createOrgValue = (DynamicObject)obj.getDataEntity().get("createorg");
        Long importCreateorg = createOrgValue.getLong("id");
        DynamicObject invValue = (DynamicObject) obj.getDataEntity().get("inv_supply_strategy");
        Long importInvSupplyStrategy = invValue.getLong("id");
        DynamicObject planScopeValue = (DynamicObject) obj.getDataEntity().get("planscope");
        Long importPlanScope = planScopeValue.getLong("id");
        String importEffectuateType = obj.getDataEntity().getString("effectuate_type");
        Boolean importIsIninvWhs = (Boolean) obj.getDataEntity().get("is_ininv_whs");
        DynamicObject wareHouseValue = (DynamicObject) obj.getDataEntity().get("warehouse");
        long importId = (long) obj.getDataEntity().get("id");
        // A plan scope id of 0 skips the membership check. Otherwise the chosen scope must be
        // among the create org's scopes with enable 1 and status C.
        if(importPlanScope != 0L){
            QFilter qFilter = new QFilter(CREATEORG, "=", importCreateorg);
            QFilter qFilter1 = new QFilter("enable", "=", "1");
            QFilter qFilter2 = new QFilter("status", "=", "C");
            DynamicObjectCollection planscopeId = QueryServiceHelper.query("msplan_planscope",
                    "id", new QFilter[] {qFilter.and(qFilter1).and(qFilter2)});
            List<Long> id = new ArrayList<Long>();
            for(DynamicObject dynamicObject : planscopeId){
                id.add(dynamicObject.getLong("id"));
            }
            if(!id.contains(importPlanScope) ){
                String s = ResManager.loadKDString("“计划范围”应选择“创建组织”下已审核、可用的计划范围。", "PlanScopWarHouDefSaveValidator_5", "mpscmm-msplan-opplugin", new Object[0]);
                this.addErrorMessage(obj, s);
            }
        }
        // All warehouse rules, including the invorg fill, apply only when a warehouse is chosen.
        if(wareHouseValue != null){
            Long importWareHouse = wareHouseValue.getLong("id");
            for(DynamicObject dynamicObject: dynamicObjectCollection){
                long originalId = dynamicObject.getLong("id");
                Long originalCreateorg = dynamicObject.getLong(CREATEORG);
                String originalEffectuateType = dynamicObject.getString(EFFECTUATE_TYPE);
                Long originalInvSupplyStrategy = dynamicObject.getLong(INV_SUPPLY_STRATEGY);
                Long originalPlanScope = dynamicObject.getLong(PLANSCOPE);
                Long originalWareHouse = dynamicObject.getLong(WAREHOUSE);
                // Skips the entity's own stored row when editing so it cannot conflict with
                // itself; the importId != 0 guard keeps a new entity from skipping a row whose id
                // is 0.
                if(Objects.equals(originalId,importId) && importId != 0L){
                    continue;
                }
                // Example: stored (org 1, type A, strategy 5, warehouse 9, scope 20) with incoming
                // scope 21 and otherwise equal fields is an error; incoming scope 20 passes. break
                // limits this rule to one message.
                if(Objects.equals(importCreateorg,originalCreateorg)
                        && Objects.equals(importEffectuateType,originalEffectuateType)
                        && Objects.equals(importInvSupplyStrategy,originalInvSupplyStrategy)
                        && Objects.equals(importWareHouse,originalWareHouse)
                        && !Objects.equals(importPlanScope,originalPlanScope)){
                    String s = ResManager.loadKDString("“创建组织”+“库存供应策略”+“计划范围”+“仓库”+“生效类型”相同时，一个“仓库”只能存在一个“计划范围”。", "PlanScopWarHouDefSaveValidator_3", "mpscmm-msplan-opplugin", new Object[0]);
                    this.addErrorMessage(obj, s);
                    break;
                }
            }
            // With invorg blank, it is derived: the warehouse's enabled, initialized orgs are
            // intersected with the strategy's storage orgs in query order. Example: warehouse orgs
            // [300,400] and storage orgs [200,400] set invorg and invorg_id to 400.
            DynamicObject invorg = obj.getDataEntity().getDynamicObject("invorg");
            if(invorg == null){
                QFilter qFilter = new QFilter(WAREHOUSE, "=", importWareHouse);
                QFilter qFilter1 = new QFilter("startstatus", "=", "B");
                QFilter qFilter2 = new QFilter("initstatus", "=", "B");
                QFilter qFilter3 = new QFilter("enable", "=", "1");
                DynamicObjectCollection orgValue = QueryServiceHelper.query("im_warehousesetup","org",
                        new QFilter[] {qFilter.and(qFilter1).and(qFilter2).and(qFilter3)});
                List<Long> orgList = new ArrayList<Long>();
                if(orgValue != null && !orgValue.isEmpty()){
                    for(DynamicObject dynamicObject : orgValue){
                        orgList.add(dynamicObject.getLong("org"));
                    }
                    QFilter qFilter4 = new QFilter("id", "=", importInvSupplyStrategy);
                    DynamicObjectCollection storageorg = QueryServiceHelper.query("mrp_stocksupply_policy",
                            "entryentity.storageorg",
                            new QFilter[] {qFilter4});
                    long aLong = 0L;
                    if (storageorg != null){
                        for(DynamicObject dynamicObject : storageorg){
                            aLong = dynamicObject.getLong("entryentity.storageorg");
                            if (orgList.contains(aLong)) {
                                invorg = BusinessDataServiceHelper.loadSingleFromCache(aLong, "bos_org");
                                obj.setValue("invorg",invorg);
                                obj.setValue("invorg_id",aLong);
                                break;
                            }
                        }
                    }
                    // No storage org matched, so the first warehouse org is loaded only to name it
                    // in the message; the entity's invorg stays unset.
                    if(invorg == null){
                        invorg = BusinessDataServiceHelper.loadSingleFromCache(orgList.get(0), "bos_org");
                        String s = String.format(ResManager.loadKDString("仓库“%1$s”和库存组织“%2$s”不在库存供应策略组织范围内。", "PlanScopWarHouDefSaveValidator_9", "mpscmm-msplan-opplugin", new Object[0]), wareHouseValue.getString("name"), invorg.getString("name"));
                        this.addErrorMessage(obj, s);
                    }
                }else {
                    String s = String.format(ResManager.loadKDString("仓库“%s”未启用或未初始化。", "PlanScopWarHouDefSaveValidator_6", "mpscmm-msplan-opplugin", new Object[0]), wareHouseValue.getString("name"));
                    this.addErrorMessage(obj, s);
                }
            }
        }
        // Runs whether or not a warehouse is set. The first stored row that hits either rule
        // decides the message, and break keeps this loop to at most one error.
        for(DynamicObject dynamicObject: dynamicObjectCollection){
            long originalId = dynamicObject.getLong("id");
            Long originalCreateorg = dynamicObject.getLong(CREATEORG);
            Long originalInvSupplyStrategy = dynamicObject.getLong(INV_SUPPLY_STRATEGY);
            Long originalPlanScope = dynamicObject.getLong(PLANSCOPE);
            String originalEffectuateType = dynamicObject.getString(EFFECTUATE_TYPE);
            Long originalWareHouse = dynamicObject.getLong(WAREHOUSE);
            Boolean oringinalIsIninvWhs = dynamicObject.getBoolean(IS_ININV_WHS);
            if(Objects.equals(originalId,importId) && importId != 0L){
                continue;
            }
            // Only one row per create org, effectuate type, plan scope and supply strategy may be
            // ticked as is_ininv_whs; the incoming entity and the stored row both ticked is an
            // error.
            if(Objects.equals(importCreateorg,originalCreateorg )
                    && Objects.equals(importEffectuateType,originalEffectuateType)
                    && Objects.equals(importPlanScope,originalPlanScope)
                    && Objects.equals(importInvSupplyStrategy,originalInvSupplyStrategy)
                    && importIsIninvWhs && oringinalIsIninvWhs){
                String s = ResManager.loadKDString("“创建组织”+“库存供应策略”+“计划范围”+“生效类型”相同时，多条数据中只能勾选一个“是否入库仓库”。", "PlanScopWarHouDefSaveValidator_1", "mpscmm-msplan-opplugin", new Object[0]);
                this.addErrorMessage(obj, s);
                break;
            }else if (Objects.equals(importCreateorg,originalCreateorg )
                    && Objects.equals(importEffectuateType,originalEffectuateType)
                    && !Objects.equals(importInvSupplyStrategy,originalInvSupplyStrategy)
            ){
                String s = ResManager.loadKDString("“创建组织”+“生效类型”相同时，这一组数据应使用同一个“库存供应策略”。", "PlanScopWarHouDefSaveValidator_0", "mpscmm-msplan-opplugin", new Object[0]);
                this.addErrorMessage(obj, s);
                break;
            }
        }

    }



}
