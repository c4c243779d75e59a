package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the plan scope parameter and the plan scope entities: plan scope definitions, plan scope
 * warehouses and the material/plan scope relations.
 */
public class PlanScopeHelper {

    private static final Log log = LogFactory.getLog(PlanScopeHelper.class);

    /** 计划参数 */
    private static final String PLAN_PARAM = "msplan_planparam";
    private static final String PLANSCOPE = "msplan_planscope";
    private static final String PLANSCOPE_WHS = "msplan_planscope_whs";
    /** 物料与计划范围关系表 */
    private static final String MAT_PLANSCOPE = "msplan_matplanscope";
    /** 生效类型：生效 */
    private static final String EFFECTUATE = "A";

    /**
     * 计划范围参数是否启用
     */
    public static boolean isEnablePlanScope() {
        // True when any plan parameter record has the flag set. No org filter is applied, so the
        // result is the same for every org.
        return QueryServiceHelper.exists(PLAN_PARAM, new QFilter[] {new QFilter("enableplanscope", "=", true)});
    }

    /**
     * The org's default plan scope: its audited, enabled plan scope of type business org; 0 when
     * it has none.
     */
    public static Long getPlanScope(Long orgId) {
        // Type "A", enable "1" and status "C" are the codes this method reads as business org,
        // enabled and audited. If several rows match, only one is used.
        QFilter filter = new QFilter("createorg", "=", orgId).and("type", "=", "A")
                .and("enable", "=", "1").and("status", "=", "C");
        DynamicObject planscope = QueryServiceHelper.queryOne(PLANSCOPE, "id", new QFilter[] {filter});
        // When there is none, callers get 0 rather than null, so they must test for 0.
        return planscope == null ? 0L : planscope.getLong("id");
    }

    /**
     * In-storage org, warehouse and location of the material under the plan scope, from the
     * material/plan scope relation of the org; null when the material has none there.
     */
    public static Map<String, Long> getInwareInfo(Long planScopeId, Long orgId, Long materialId) {
        QFilter filter = new QFilter("createorg", "=", orgId).and("material", "=", materialId)
                .and("entrymatplanscop.planscope", "=", planScopeId);
        DynamicObjectCollection rows = QueryServiceHelper.query(MAT_PLANSCOPE,
                "entrymatplanscop.planscope planscope,entrymatplanscop.in_storage_org inwarorg,"
                        + "entrymatplanscop.in_storage_warehouse inwarehouse,entrymatplanscop.in_storage_shipping inwarelocation",
                new QFilter[] {filter});
        for (DynamicObject row : rows) {
            // The comparison unboxes planScopeId, so it must not be null. The first matching entry
            // wins and later ones are ignored.
            if (row.getLong("planscope") == planScopeId) {
                // These are the keys getInwareInfoByPlanscope fills, so callers can read either
                // result the same way.
                Map<String, Long> inwareInfo = new HashMap<>(3);
                inwareInfo.put("inwarorg", row.getLong("inwarorg"));
                inwareInfo.put("inwarehouse", row.getLong("inwarehouse"));
                inwareInfo.put("inwarelocation", row.getLong("inwarelocation"));
                return inwareInfo;
            }
        }
        // Unlike getInwareInfoByPlanscope, no match here gives null, not a map of zeros.
        return null;
    }

    /**
     * In-storage info from the plan scope's own effective warehouse rows of the org; with
     * isIninvWhs only the row marked as in-storage warehouse counts. All three ids are 0 when no
     * row is found.
     */
    public static Map<String, Long> getInwareInfoByPlanscope(Long planScopeId, Long orgId, boolean isIninvWhs) {
        QFilter filter = new QFilter("planscope", "=", planScopeId).and("createorg", "=", orgId)
                .and("effectuate_type", "=", EFFECTUATE);
        if (isIninvWhs) {
            // and() is called for its effect on filter, and its return value is not kept.
            filter.and("is_ininv_whs", "=", true);
        }
        DynamicObject row = QueryServiceHelper.queryOne(PLANSCOPE_WHS, "invorg,warehouse", new QFilter[] {filter});
        Map<String, Long> inwareInfo = new HashMap<>(3);
        inwareInfo.put("inwarorg", row == null ? 0L : row.getLong("invorg"));
        inwareInfo.put("inwarehouse", row == null ? 0L : row.getLong("warehouse"));
        // The warehouse rows carry no location, so the location is always 0.
        inwareInfo.put("inwarelocation", 0L);
        return inwareInfo;
    }

    /**
     * Supplier org, warehouse and location that the plan scope of the warehouse gives the
     * material; empty when the warehouse has no plan scope or the material no relation to it.
     */
    public static Map<String, Long> getSupplierInfo(Long warehouseId, Long orgId, Long materialId) {
        // Null and 0 both mean no warehouse. Every miss returns an empty map, never null.
        if (warehouseId == null || warehouseId == 0L) {
            return new HashMap<>(0);
        }
        // While the plan scope parameter is off this lookup is empty, so the method returns an
        // empty map.
        Long planscopeId = getPlanscopeBywarehouses(Collections.singleton(warehouseId), orgId).get(warehouseId);
        if (planscopeId == null) {
            return new HashMap<>(0);
        }
        // The key must be built exactly as at the put in the overload. For example, material 12,
        // org 3 and warehouse 45 give "12345".
        Map<String, Long> supplierInfo = getSupplierInfo(planscopeId, orgId, warehouseId,
                Collections.singleton(materialId)).get(materialId + "" + orgId + "" + warehouseId);
        log.info("计划范围供应信息：" + supplierInfo);
        return supplierInfo == null ? new HashMap<>(0) : supplierInfo;
    }

    /**
     * Supplier info of the materials under the plan scope, keyed by material id, org id and
     * warehouse id joined without separator.
     */
    public static Map<String, Map<String, Long>> getSupplierInfo(Long planscopeId, Long orgId, Long warehouseId, Set<Long> materialIds) {
        Map<String, Map<String, Long>> result = new HashMap<>(materialIds.size());
        QFilter filter = new QFilter("createorg", "=", orgId).and("material", "in", materialIds)
                .and("entrymatplanscop.planscope", "=", planscopeId);
        DynamicObjectCollection rows = QueryServiceHelper.query(MAT_PLANSCOPE,
                "material,entrymatplanscop.planscope planscope,entrymatplanscop.supplier_org supplier_org,"
                        + "entrymatplanscop.supplier_warehouse supplier_warehouse,entrymatplanscop.supplier_shipping supplier_shipping",
                new QFilter[] {filter});
        for (DynamicObject row : rows) {
            // Entries of other plan scopes are skipped. The comparison unboxes planscopeId, so it
            // must not be null.
            if (row.getLong("planscope") != planscopeId) {
                continue;
            }
            Map<String, Long> supplierInfo = new HashMap<>(3);
            supplierInfo.put("entrysupplyorgunitid", row.getLong("supplier_org"));
            supplierInfo.put("entrywarehouse", row.getLong("supplier_warehouse"));
            supplierInfo.put("entrylocation", row.getLong("supplier_shipping"));
            // A later entry for the same material replaces an earlier one.
            result.put(row.getLong("material") + "" + orgId + "" + warehouseId, supplierInfo);
        }
        return result;
    }

    /**
     * Plan scope of each warehouse among the org's effective plan scope warehouses; warehouses
     * without one are left out. Empty while the plan scope parameter is off.
     */
    public static Map<Long, Long> getPlanscopeBywarehouses(Set<Long> warehouseIds, Long orgId) {
        Map<Long, Long> result = new HashMap<>(warehouseIds.size());
        // The empty check comes first, so no parameter query runs for an empty set.
        if (warehouseIds.isEmpty() || !isEnablePlanScope()) {
            return result;
        }
        QFilter filter = new QFilter("warehouse", "in", warehouseIds).and("createorg", "=", orgId)
                .and("effectuate_type", "=", EFFECTUATE);
        for (DynamicObject row : QueryServiceHelper.query(PLANSCOPE_WHS, "warehouse,planscope", new QFilter[] {filter})) {
            // When a warehouse is listed under several plan scopes, putIfAbsent keeps the first
            // one read.
            result.putIfAbsent(row.getLong("warehouse"), row.getLong("planscope"));
        }
        return result;
    }
}
