/*
 * Validates saves of records that link a material to plan scopes. Problems are reported as error
 * messages against each entity, not as exceptions. validate first requires the save operation and
 * the global plan-scope switch. For each entity it may run saveCheck, which copies the material
 * attribute from the matching material plan onto the header. It then walks each row of
 * entrymatplanscop, and entitySaveCheck checks quantities, plan scope, operator, warehouses,
 * locations and supplier organisation. Besides validating, both helpers write to the data: they
 * clear dependent fields whose parent is empty and fill the header attribute and the inbound
 * organisation.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * 物料与计划范围关系表 保存校验服务
 */

public class MatPlanScopRelaValidator extends AbstractValidator {

    /**
     * Operation key that triggers validation; for any other key validate returns without checking
     * or changing anything.
     */
    public static final String SAVE = "save";

    @Override
    public void validate() {
        // 操作编码
        String operate = getOperateKey();
        if (SAVE.equals(operate)) {
            ExtendedDataEntity objs[] = getDataEntities();
            // 检查参数是否开启计划范围启用：
            boolean enableplanscope = PlanScopeHelper.isEnablePlanScope();
            // With the parameter off, every entity gets the same error and nothing else runs, so
            // no row data is modified.
            if (!enableplanscope) {
                // 计划范围参数未启用。
                String s = ResManager.loadKDString("计划范围参数未启用。", "MatPlanScopRelaValidator_20", "mpscmm-msplan-opplugin");
                for (ExtendedDataEntity obj : objs) {
                    addErrorMessage(obj, s);
                }
                return;
            }
            // 判断 option 中是否包含updateByMaterialPlan变量
            boolean isUpdateByMaterialPlan = this.getOption().containsVariable("updateByMaterialPlan");
            for (ExtendedDataEntity obj : objs) {
                // 调用更新关联数据的校验操作的时候，不需要进到saveCheck方法执行
                if (!isUpdateByMaterialPlan) {
                    // Must run before materialattr is read below, because it can overwrite the
                    // header's materialattr with the value from the material plan.
                    saveCheck(obj);
                }
                DynamicObject dt = obj.getDataEntity();
                String materialattr = dt.getString("materialattr");
                DynamicObjectCollection entrymatplanscop = dt.getDynamicObjectCollection("entrymatplanscop");
                for (DynamicObject dynamicObject : entrymatplanscop) {
                    DynamicObject supplynetwork = dynamicObject.getDynamicObject("supplynetwork");
                    // The supply network is kept only when the material attribute equals 10060;
                    // any other value, including null, clears it before the row checks run.
                    if(!"10060".equals(materialattr) && supplynetwork != null){
                        // 物料属性不为10060且供应网络不为空时，供应网络置空
                        dynamicObject.set("supplynetwork", null);
                    }
                    // Called for every row, and each error is attached to the owning entity, so
                    // one entity can collect messages from several rows.
                    entitySaveCheck(dynamicObject, obj);
                }
            }

        }
    }

    /**
     * Checks one row and records every error against obj, continuing after most failures so
     * messages accumulate. The only early return comes when the supplier organisation is not an
     * inventory organisation. The method also edits the row: it clears shipping fields whose
     * warehouse or organisation is empty, and sets in_storage_org from the plan scope warehouse
     * definition.
     */
    private void entitySaveCheck(DynamicObject dynamicObject, ExtendedDataEntity obj) {
        String planTypeValue = (String)dynamicObject.get("plantype");
        BigDecimal reorderValue = (BigDecimal)dynamicObject.get("reorder");
        BigDecimal maxValue = (BigDecimal)dynamicObject.get("max");
        BigDecimal minValue = (BigDecimal)dynamicObject.get("min");
        // Plan type E needs both stock limits; only an exact zero is rejected by the next two
        // tests, and a null value skips them.
        if ("E".equalsIgnoreCase(planTypeValue)) {
            if (maxValue != null && maxValue.compareTo(BigDecimal.ZERO) == 0) {
                // “计划方式”等于“最大最小库存”，“最大库存”必须大于0。
                String c = ResManager.loadKDString("“计划方式”等于“最大最小库存”，“最大库存”必须大于0。", "MatPlanScopRelaValidator_3", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, c);
            }
            if (minValue != null && minValue.compareTo(BigDecimal.ZERO) == 0) {
                // “计划方式”等于“最大最小库存”，“最小库存”必须大于0。
                String d = ResManager.loadKDString("“计划方式”等于“最大最小库存”，“最小库存”必须大于0。", "MatPlanScopRelaValidator_4", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, d);
            }
            // Example: min 5 and max 5 give compareTo 0, which is an error; min 3 and max 5 pass.
            if (minValue != null && maxValue != null && minValue.compareTo(maxValue) >= 0) {
                // “计划方式”等于“最大最小库存”，“最小库存”必须小于“最大库存”。
                String e = ResManager.loadKDString("“计划方式”等于“最大最小库存”，“最小库存”必须小于“最大库存”。", "MatPlanScopRelaValidator_5", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }else{
            // For any other plan type both limits must be null or zero, so plan type A with max 10
            // produces this error.
            if ((maxValue != null && maxValue.compareTo(BigDecimal.ZERO) != 0) || (minValue != null && minValue.compareTo(BigDecimal.ZERO) != 0)) {
                // “计划方式”不等于“最大最小库存”，“最大库存”、 “最小库存”不可编辑。
                String e = ResManager.loadKDString("“计划方式”不等于“最大最小库存”，“最大库存”、 “最小库存”不可编辑。", "MatPlanScopRelaValidator_21", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }
        // Same pattern for the reorder point: required to be non-zero for plan type A, and null or
        // zero for every other type.
        if ("A".equalsIgnoreCase(planTypeValue)){
            if (reorderValue != null && reorderValue.compareTo(BigDecimal.ZERO) == 0) {
                // “计划方式”等于“再订货点”，“再订货点”必须大于0。
                String a = ResManager.loadKDString("“计划方式”等于“再订货点”，“再订货点”必须大于0。", "MatPlanScopRelaValidator_1", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, a);
            }
        }else{
            if (reorderValue != null && reorderValue.compareTo(BigDecimal.ZERO) != 0) {
                // “计划方式”不等于“再订货点”，“再订货点”不可编辑。
                String e = ResManager.loadKDString("“计划方式”不等于“再订货点”，“再订货点”不可编辑。", "MatPlanScopRelaValidator_6", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }
        // An empty plan scope reference reads as 0, which skips the lookup; the value is still
        // used later in the warehouse-definition filter.
        Long planscope = dynamicObject.getLong("planscope.id");
        if (planscope != 0) {
            DynamicObject type = QueryServiceHelper.queryOne("msplan_planscope", "type",
                    new QFilter[] {new QFilter("id", "=", planscope)});
            if ("A".equals(type.getString("type"))) {
                // “计划范围”的类型为“业务组织”时不允许引入数据。
                String e = ResManager.loadKDString("“计划范围”的类型为“业务组织”时不允许引入数据。", "MatPlanScopRelaValidator_8", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }

        // The operator must appear among the operators of enabled demand groups whose entry
        // business area is MRP. Those groups must also pass the base-data filter for the header's
        // creating organisation.
        if(dynamicObject.getLong("operator.id") != 0) {
            List<Long> operatorList = new ArrayList<Long>();
            DynamicObject data = (DynamicObject) obj.getDataEntity();
            long createorg = data.getLong("createorg.id");
            QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_demandgroup",createorg);
            DynamicObjectCollection value = QueryServiceHelper.query("mpdm_demandgroup","entryentity.operator.id",new QFilter[]{new QFilter("entryentity.businessarea","=","MRP").and("enable","=","1").and(qFilterOrg)});
            for (DynamicObject operator: value) {
                // Both the parsed ids and the row's operator id are boxed as Long, so contains
                // compares them by value.
                operatorList.add(Long.parseLong(operator.getString("entryentity.operator.id")));
            }
            boolean isOperatorIn = operatorList.contains(dynamicObject.getLong("operator.id"));
            if(!isOperatorIn){
                //“计划员”数据不存在，请检查：1、“计划员”对应的“计划业务组”是否“已审核”且“可用”。2、当前“创建组织”有“计划员”的控制策略权限 3、“计划员”对应的“计划业务组”的“业务领域”为“MRP”。
                String e = ResManager.loadKDString("“计划员”数据不存在，请检查：1、“计划员”对应的“计划业务组”是否“已审核”且“可用”。" +
                                "2、当前“创建组织”有“计划员”的控制策略权限 " +
                                "3、“计划员”对应的“计划业务组”的“业务领域”为“MRP”。",
                        "MatPlanScopRelaValidator_9", "mpscmm-msplan-opplugin", new Object[0]);
                addErrorMessage(obj, e);
            }
        }
        DynamicObject data = (DynamicObject) obj.getDataEntity();
        data.getLong("materialattr");

        // 供应组织
        long supplierOrg = dynamicObject.getLong("supplier_org.id");
        // Clearing happens before the warehouse and location ids are read below. With no supplier
        // organisation, supplierWarehouse and supplierShipping therefore read 0, and their checks
        // are skipped.
        if (supplierOrg == 0) {
            dynamicObject.set("supplier_warehouse", null);
            dynamicObject.set("supplier_shipping", null);
        }

        // 供货仓库
        long supplierWarehouse = dynamicObject.getLong("supplier_warehouse.id");
        if (supplierWarehouse == 0) {
            dynamicObject.set("supplier_shipping", null);
        }
        // 入库仓库
        long inStorageWarehouse = dynamicObject.getLong("in_storage_warehouse.id");
        // Likewise, an empty inbound warehouse clears the inbound location, so the location check
        // further down sees 0 and is skipped.
        if (inStorageWarehouse == 0) {
            dynamicObject.set("in_storage_shipping", null);
        }

        // 当入库仓库不为空时，校验入库仓库是否在计划范围仓库定义中
        if(inStorageWarehouse != 0) {
            // Looks for the plan scope warehouse definition with this creating organisation, plan
            // scope and warehouse, and effectuate_type A; only its invorg column is fetched.
            long createOrg = data.getLong("createorg.id");
            QFilter qFilter1 = new QFilter("createorg", "=", createOrg);
            qFilter1.and(new QFilter("planscope", "=", planscope));
            qFilter1.and(new QFilter("warehouse", "=", inStorageWarehouse));
            qFilter1.and(new QFilter("effectuate_type", "=", "A"));
            DynamicObject invorg = QueryServiceHelper.queryOne("msplan_planscope_whs", "invorg", new QFilter[]{qFilter1});
            DynamicObject in_storage_org = dynamicObject.getDynamicObject("in_storage_org");
            // There are three outcomes. With no definition, the row gets an error. With an inbound
            // organisation already set that differs from the definition's invorg, the error names
            // both. Otherwise, when the organisation is empty or already matches, it is filled
            // from the definition.
            if(invorg == null){
                // “入库仓库”中，请选择“计划范围仓库定义”中当前“创建组织”已维护的仓库数据。
                String e = ResManager.loadKDString("“入库仓库”中，请选择“计划范围仓库定义”中当前“创建组织”已维护的仓库数据。", "MatPlanScopRelaValidator_12", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }else if(in_storage_org != null && !Objects.equals(invorg.getLong("invorg"), in_storage_org.getLong("id"))){
                // 入库组织“%1$s”不等于“计划范围仓库定义”中，入库仓库“%2$s”维护的库存组织。
                String e = String.format(ResManager.loadKDString("入库组织“%1$s”不等于“计划范围仓库定义”中，入库仓库“%2$s”维护的库存组织。", "MatPlanScopRelaValidator_19", "mpscmm-msplan-opplugin"),in_storage_org.getString("name"),dynamicObject.getString("in_storage_warehouse.name"));
                addErrorMessage(obj, e);
            }else {
                // Sets both the reference and its id field to the same invorg value so the two
                // stay consistent.
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(invorg.getLong("invorg"), "bos_org");
                dynamicObject.set("in_storage_org", org);
                dynamicObject.set("in_storage_org_id", invorg.getLong("invorg"));
            }
        }

        // 当供货仓库不为空时，校验供货仓库是否在仓库设置中
        if (supplierWarehouse != 0) {
            // The supplier warehouse must appear in the warehouse setup of the supplier
            // organisation with initstatus B, startstatus B and enable 1. A non-zero warehouse
            // here implies a non-zero supplier organisation because of the clearing above.
            QFilter qFilter1 = new QFilter("initstatus", "=", "B");
            QFilter qFilter2 = new QFilter("startstatus", "=", "B");
            QFilter qFilter3 = new QFilter("enable", "=", "1");
            QFilter qFilter4 = new QFilter("org", "=", supplierOrg);
            /* 校验是否在仓库设置中维护数据 */
            DynamicObjectCollection warehouse =
                    QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                            new QFilter[] {qFilter1.and(qFilter2).and(qFilter3).and(qFilter4)});
            List<Long> imWareHouseSetupList = new ArrayList<Long>();
            for (DynamicObject imWarehousesetup : warehouse) {
                imWareHouseSetupList.add(imWarehousesetup.getLong("warehouse.id"));
            }
            boolean isWarehouseIn = imWareHouseSetupList.contains(supplierWarehouse);
            if (!isWarehouseIn) {
                // 供货仓库中，请选择“仓库设置”中当前“库存组织”已初始化、已启用、可用的仓库数据。
                String e = ResManager.loadKDString("“供货仓库”中，请选择“仓库设置”中当前“库存组织”已初始化、已启用、可用的仓库数据。", "MatPlanScopRelaValidator_13", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }
        // 入库仓位不为空时，校验仓位
        long inStorageShipping = dynamicObject.getLong("in_storage_shipping.id");
        // The location must be one of the entryentity locations of the inbound warehouse record.
        // The warehouse id is non-zero here, since an empty warehouse cleared the location
        // earlier.
        if (inStorageShipping != 0) {
            QFilter qFilter1 = new QFilter("id", "=", inStorageWarehouse);
            /* 校验是否在仓库档案中维护数据 */
            DynamicObjectCollection location =
                    QueryServiceHelper.query("bd_warehouse", "entryentity.location",
                            new QFilter[] {qFilter1});
            List<Long> bdWarehouseList = new ArrayList<Long>();
            for (DynamicObject bdWarehouse : location) {
                bdWarehouseList.add(bdWarehouse.getLong("entryentity.location"));
            }
            boolean isShippingIn = bdWarehouseList.contains(inStorageShipping);
            if (!isShippingIn) {
                // “入库仓位”中，请选择当前“入库仓库”下的“入库仓位”。
                String e = ResManager.loadKDString("“入库仓位”中，请选择当前“入库仓库”下的“入库仓位”。", "MatPlanScopRelaValidator_14", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }

        // 供货仓位
        long supplierShipping = dynamicObject.getLong("supplier_shipping.id");
        // Same check for the supplier side: the location must be listed under the supplier
        // warehouse, which is non-zero whenever this location survived the clearing above.
        if (supplierShipping != 0) {
            QFilter qFilter1 = new QFilter("id", "=", supplierWarehouse);
            /* 校验是否在仓库档案中维护数据 */
            DynamicObjectCollection location =
                    QueryServiceHelper.query("bd_warehouse", "entryentity.location",
                            new QFilter[] {qFilter1});
            List<Long> bdWarehouseList = new ArrayList<Long>();
            for (DynamicObject bdWarehouse : location) {
                bdWarehouseList.add(bdWarehouse.getLong("entryentity.location"));
            }
            boolean isShippingIn = bdWarehouseList.contains(supplierShipping);
            if (!isShippingIn) {
                // “供货仓位”中，请选择当前“供货仓库”下的“供货仓位”。
                String e = ResManager.loadKDString("“供货仓位”中，请选择当前“供货仓库”下的“供货仓位”。", "MatPlanScopRelaValidator_15", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
            }
        }

        // 供货组织不为空时，校验其为库存组织，且为创建组织本身或其受托方
        if (supplierOrg != 0) {
            /* 校验是否为库存组织 */
            boolean suppliOrorgExists = QueryServiceHelper.exists("bos_org",
                    new QFilter[] {new QFilter("fisinventory", "=", true).and("id", "=", supplierOrg)});
            // Returns from this row only; the caller's loop continues with the next row, and no
            // other checks for this row come after this block.
            if (!suppliOrorgExists) {
                // 请确认所选“供货组织”职能类型应为库存组织。
                String e = ResManager.loadKDString("请确认所选“供货组织”职能类型应为库存组织。", "MatPlanScopRelaValidator_17", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, e);
                return;
            }
            // 委托生产、委托库存供应关系
            long createOrg = data.getLong("createorg.id");
            // Asks the organisation relation service for organisations related to the creating
            // organisation from view type 04 to 05 in the toorg direction. The orgId of each entry
            // in the returned data list is collected.
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(createOrg);
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setDirectViewType("toorg");
            Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);

            List<Map<String, Object>> isExists = (List)map.get("data");
            List<Long> orgList = new ArrayList<Long>(isExists.size());
            for (Map<String, Object> exists : isExists) {
                Long orgId = (Long)exists.get("orgId");
                orgList.add(orgId);
            }
            // With an empty relation list the supplier organisation is accepted as soon as it is
            // an inventory organisation.
            if (orgList.size() != 0) {
                boolean orgExists = QueryServiceHelper.exists("bos_org",
                        new QFilter[] {new QFilter("fisinventory", "=", true).and("id", "=", createOrg)});
                // If the creating organisation is itself an inventory organisation, it is added as
                // an allowed supplier. Example: creating org 100 is an inventory org with related
                // orgs [200]; supplier 100 or 200 passes and 300 fails. If 100 were not an
                // inventory org, only 200 would pass.
                if (!orgExists) {
                    if (!orgList.contains(supplierOrg)) {
                        // “供货组织”不为“创建组织”本身或者不存在于生产委托库存供应中的“受托方”中
                        String e = ResManager.loadKDString("“供货组织”不为“创建组织”本身或者不存在于生产委托库存供应中的“受托方”中。", "MatPlanScopRelaValidator_16", "mpscmm-msplan-opplugin");
                        addErrorMessage(obj, e);
                    }
                } else {
                    orgList.add(createOrg);
                    if (!orgList.contains(supplierOrg)) {
                        String e = ResManager.loadKDString("“供货组织”不为“创建组织”本身或者不存在于生产委托库存供应中的“受托方”中。", "MatPlanScopRelaValidator_16", "mpscmm-msplan-opplugin");
                        addErrorMessage(obj, e);
                    }
                }
            }
        }
    }

    /**
     * Runs only when the header has both a creating organisation and a material; if either is
     * missing, nothing is checked or changed. The material plan must match that organisation, have
     * masterid equal to the material id, and have enable 1 and status C. With no match the entity
     * gets an error. Otherwise its materialattr is copied onto the header, which validate reads
     * right after.
     */
    private void saveCheck(ExtendedDataEntity obj) {
        DynamicObject data = (DynamicObject) obj.getDataEntity();
        DynamicObject createOrgValue = data.getDynamicObject("createorg");
        DynamicObject materialValue = data.getDynamicObject("material");

        QFilter qFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
        QFilter qFilterOrg;
        QFilter qFilterMaterial;
        if (createOrgValue != null && materialValue != null) {
            qFilterOrg = new QFilter("createorg", "=", createOrgValue.getLong("id"));
            qFilterMaterial = new QFilter("masterid", "=", materialValue.getLong("id"));
            // 根据当前所选的创建组织和物料查询物料计划
            DynamicObject materialattr = QueryServiceHelper.queryOne("mpdm_materialplan", "materialattr",
                    new QFilter[] {qFilter, qFilterOrg, qFilterMaterial});
            if (materialattr == null) {
                // “创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。
                String s = ResManager.loadKDString("“创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。", "MatPlanScopRelaValidator_0", "mpscmm-msplan-opplugin");
                addErrorMessage(obj, s);
            } else {
                String materialattrId = materialattr.getString("materialattr");
                // 填充字段“物料属性”
                data.set("materialattr",materialattrId);
            }
        }
    }
}
