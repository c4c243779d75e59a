/*
 * Works out default planning-scope data for material entries: the plan scope of an org, the
 * inbound org, warehouse and location, and the supply org, warehouse and location. The
 * single-record methods read the values from one source picked by a type code, such as the BOM
 * entry, the material manufacturing info or the manufacturing version. Where a warehouse is known,
 * they let a planning-scope supplier lookup override the values. The batch method reads id maps
 * from the distributed cache and bulk-loads the sources. It groups warehouses and materials per
 * org, queries planning-scope supplier info per warehouse, and writes the JSON result back under a
 * new cache key. In all the value maps, 0 stands for "no id".
 */
package kd.mpscmm.msplan.mservice.service.planscope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * Holds no instance fields, only the static logger, so each call depends only on its arguments and
 * the helper lookups.
 */
public class PlanScopeServiceimpl {
    private static final Log log = LogFactory.getLog(PlanScopeServiceimpl.class);

    /**
     * Delegates to PlanScopeHelper.getPlanScope for the given org id.
     */
    public Long getDefPlanScope(Long orgId) {
        return PlanScopeHelper.getPlanScope(orgId);
    }

    /**
     * Returns inwarorg, inwarehouse and inwarelocation ids, chosen by the plan scope's type code:
     * "A" reads the material manufacturing info and "B" asks the planning-scope helper. Any other
     * type code returns an empty map.
     */
    public Map<String, Long> getDefInwareInfo(DynamicObject planscope, DynamicObject material, DynamicObject supplyOrg) {
        Map<String, Long> inwareInfo = new HashMap(3);
        // Any missing argument gives all three keys set to 0, not an empty map.
        if (planscope == null || supplyOrg == null || material == null) {
            inwareInfo.put("inwarorg", 0L);
            inwareInfo.put("inwarehouse", 0L);
            inwareInfo.put("inwarelocation", 0L);
            return inwareInfo;
        }
        // Looks up the manufacturing info by the material's own id and the supply org id, loading
        // only the inbound fields needed below.
        DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(
                material.getLong("id"),
                supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo",
                "id,createorg,masterid,inwarorg,inwarehouse,inwarelocation", null);

        String type = planscope.getString("type");
        Long planScopeId = planscope.getLong("id");
        Long supplyOrgId = supplyOrg.getLong("id");
        Long materialId = material.getLong("id");
        if ("A".equals(type)) {
            // When no manufacturing info exists, the map stays empty, so callers of type "A" may
            // get no keys at all.
            if (materialMftInfo != null) {
                DynamicObject inwarorg = materialMftInfo.getDynamicObject("inwarorg");
                DynamicObject inwarehouse = materialMftInfo.getDynamicObject("inwarehouse");
                DynamicObject inwarelocation = materialMftInfo.getDynamicObject("inwarelocation");
                inwareInfo.put("inwarorg", inwarorg == null ? 0L : inwarorg.getLong("id"));
                inwareInfo.put("inwarehouse", inwarehouse == null ? 0L : inwarehouse.getLong("id"));
                inwareInfo.put("inwarelocation", inwarelocation == null ? 0L : inwarelocation.getLong("id"));
            }
        } else if ("B".equals(type)) {
            // Replaces the map with the helper's result for this scope, supply org and material.
            inwareInfo = PlanScopeHelper.getInwareInfo(planScopeId, supplyOrgId, materialId);
            // Falls back to the scope-level lookup when the material-level lookup returns nothing
            // or a warehouse of 0.
            if (inwareInfo == null || inwareInfo.get("inwarehouse") == 0) {
                inwareInfo = PlanScopeHelper.getInwareInfoByPlanscope(planScopeId, supplyOrgId, true);
            }
        }
        return inwareInfo;
    }

    /**
     * Only an inter-assist type with code "B" takes the special path: its supply org selects the
     * manufacturing info, then the planning scope may override it. Every other case, including a
     * null inter-assist type, uses getDefSupplierInfo.
     */
    public Map<String, Long> getDefSupplierInfoConsiderInterAssist(DynamicObject bomEntry, DynamicObject entrymaterial, DynamicObject entrysupplyorg, DynamicObject interAssistType, DynamicObject manuVersiontInfo) {
        Map<String, Long> supplyInfo = new HashMap(3);
        // The planning-scope lookup needs the master material id, while the manufacturing-info
        // lookup below uses the entry material's own id.
        DynamicObject masterid = entrymaterial.getDynamicObject("masterid");
        Long materialId = masterid.getLong("id");
        if (interAssistType != null && "B".equals(interAssistType.getString("type"))) {
            DynamicObject supplyOrg = interAssistType.getDynamicObject("supply_org");
            //物料主数据供货信息
            DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(
                    entrymaterial.getLong("id"),
                    supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                    "bd_materialmftinfo",
                    "id,warehouse,supplyorgunitid,location,createorg", null);

            // With no manufacturing info, an empty map is returned.
            if (materialMftInfo != null) {
                DynamicObject supplyorgunitid = materialMftInfo.getDynamicObject("supplyorgunitid");
                DynamicObject warehouse = materialMftInfo.getDynamicObject("warehouse");
                DynamicObject location = materialMftInfo.getDynamicObject("location");
                supplyInfo.put("entrysupplyorgunitid", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
                supplyInfo.put("entrywarehouse", warehouse == null ? 0L : warehouse.getLong("id"));
                supplyInfo.put("entrylocation", location == null ? 0L : location.getLong("id"));
                // 设置策略，处理供应信息
                dealPlanScopeSupplerInfo(supplyInfo, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialId);
                // Copies the supply org under "entrysupplyorg" as well, matching the key
                // getDefSupplierInfo returns; "entrysupplyorgunitid" also stays in the map.
                supplyInfo.put("entrysupplyorg", supplyInfo.get("entrysupplyorgunitid"));
            }
        } else {
            supplyInfo = getDefSupplierInfo(bomEntry, entrymaterial, entrysupplyorg, manuVersiontInfo);
        }
        return supplyInfo;
    }

    /**
     * Batch form of the supply-info resolution. The cache entry at redisKey holds five JSON maps
     * that share row keys. The result, a JSON map from row key to {entrysupplyorg, entrywarehouse,
     * entrylocation}, is stored under a fresh cache key, and that key is returned.
     */
    public String getBatchDefSupplierInfoConsiderInterAssist(String redisKey) {
        // Reads every field stored under the caller's key at once; the five map fields read below
        // are expected to be present.
        Map<String, String> params = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                .getAll(redisKey);

        // 解析在 Redis 中的几个核心 Map
        String bomEntryIdMapStr = params.get("bomEntryIdMap");
        String entrymaterialIdMapStr = params.get("entrymaterialIdMap");
        String entrysupplyorgIdMapStr = params.get("entrysupplyorgIdMap");
        String interAssistTypeIdMapStr = params.get("interAssistTypeIdMap");
        String manuVersiontIdMapStr = params.get("manuVersiontIdMap");

        // The deserialised values may come back as numbers or strings, so ConvertLongMap below
        // normalises them to Long.
        Map<?, ?> bomEntryIds = SerializationUtils.fromJsonString(bomEntryIdMapStr, Map.class);
        Map<?, ?> entrymaterialIds = SerializationUtils.fromJsonString(entrymaterialIdMapStr, Map.class);
        Map<?, ?> entrysupplyorgIds = SerializationUtils.fromJsonString(entrysupplyorgIdMapStr, Map.class);
        Map<?, ?> interAssistTypeIds = SerializationUtils.fromJsonString(interAssistTypeIdMapStr, Map.class);
        Map<?, ?> manuVersiontIds = SerializationUtils.fromJsonString(manuVersiontIdMapStr, Map.class);

        // All five maps are keyed by the same row key strings, which tie one row's BOM entry,
        // material info, org, inter-assist type and version together.
        Map<String, Long> bomEntryIdMap = ConvertLongMap(bomEntryIds);
        Map<String, Long> entrymaterialIdMap = ConvertLongMap(entrymaterialIds);
        Map<String, Long> entrysupplyorgIdMap = ConvertLongMap(entrysupplyorgIds);
        Map<String, Long> interAssistTypeIdMap = ConvertLongMap(interAssistTypeIds);
        Map<String, Long> manuVersiontIdMap = ConvertLongMap(manuVersiontIds);


        // 批量加载所有业务数据实体
        Map<Object, DynamicObject> materialmftinfos = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                "id,masterid,createorg,masterid,supplyorgunitid,warehouse,location,invinfosrc,isstockallot",
                new QFilter[]{new QFilter("id", "in", entrymaterialIdMap.values())});
        // Loads supply org, warehouse and location for every BOM entry in one query, instead of
        // one lookup per row.
        QFilter[] filters = {new QFilter("entry.id", "in", bomEntryIdMap.values())};
        Map<Long, Map<String, Long>> bomMaps = new HashMap<>(bomEntryIdMap.size());
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeServiceimpl.class.getName(), "pdm_mftbom",
                "entry.id,entry.entrysupplyorg,entry.entrywarehouse,entry.entrylocation",
                filters, null);) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long bomEntryId = row.getLong(0);
                Long entrysupplyorg = row.getLong(1);
                Long entrywarehouse = row.getLong(2);
                Long entrylocation = row.getLong(3);
                // If a BOM entry id appears on several rows, the last row's values win.
                Map<String, Long> supplyInfoMap = bomMaps.computeIfAbsent(bomEntryId, k -> new HashMap<>(16));
                supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorg);
                supplyInfoMap.put("entrywarehouse", entrywarehouse);
                supplyInfoMap.put("entrylocation", entrylocation);
            }
        }
        // Manufacturing versions are also bulk-loaded by id, for the "C" and "D" sources.
        Map<Object, DynamicObject> manuVersionMap = BusinessDataServiceHelper.loadFromCache("pdm_manuversion",
                "id,supstockorgid,supwarehouseid,suplocationid",
                new QFilter[]{new QFilter("id", "in", manuVersiontIdMap.values())});
        // 缓存供应信息
        Map<String, Map<String, Long>> supplyInfo = new HashMap<>(interAssistTypeIdMap.size());
        // The inter-assist map's keys drive the loop. Each key is first given zeros, so the result
        // has an entry for every key, even rows that are skipped below.
        Set<String> noInterAssistTypeKey = interAssistTypeIdMap.keySet();
        initializeSupplyInfo(supplyInfo, noInterAssistTypeKey);
        // keyWarehouses binds a row key to the warehouse whose planning scope should override it.
        // orgWarehouseMaterial groups org to warehouse to material ids for batched queries.
        // supplyInfoMft keeps manufacturing-info fallback values for "D" rows.
        Map<String, Long> keyWarehouses = new HashMap<>(16);
        Map<Long, Map<Long, Set<Long>>> orgWarehouseMaterial = new HashMap<>(16);
        Map<String, Map<String, Long>> supplyInfoMft = new HashMap<>(16);
        for (String key : noInterAssistTypeKey) {
            Long materialInfoId = entrymaterialIdMap.get(key);
            DynamicObject materialInfo = materialmftinfos.get(materialInfoId);
            // Rows whose manufacturing info was not loaded keep their zero defaults.
            if (materialInfo == null) {
                continue;
            }
            DynamicObject material = materialInfo.getDynamicObject("masterid");
            Long materialId = material.getLong("id");
            String invinfosrc = materialInfo.getString("invinfosrc");
            Long orgId = entrysupplyorgIdMap.get(key);
            // Created before branching so every branch registers warehouses into the same per-org
            // structure.
            Map<Long, Set<Long>> materialWarehouse = orgWarehouseMaterial.computeIfAbsent(orgId, k -> new HashMap<>(16));
            // Source "A" copies the BOM entry values as they are. It never registers a warehouse,
            // so the planning scope never overrides these rows.
            if ("A".equals(invinfosrc)) {
                Long bomEntryId = bomEntryIdMap.get(key);
                Map<String, Long> bomMap = bomMaps.get(bomEntryId);
                if (bomMap == null) {
                    continue;
                }
                updateSupplyInfoBomEntry(supplyInfo, key, bomMap);
                continue;
            }
            // Source "B" takes the manufacturing info and registers its warehouse for the
            // planning-scope pass.
            if ("B".equals(invinfosrc)) {
                updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                continue;
            }

            // Source "C" takes the manufacturing version; a missing version leaves zeros.
            if ("C".equals(invinfosrc)) {
                Long manuVersiontId = manuVersiontIdMap.get(key);
                DynamicObject manuVersion = manuVersionMap.get(manuVersiontId);
                if (manuVersion == null) {
                    continue;
                }
                updateSupplyInfoManuVersion(supplyInfo, key, manuVersion, materialWarehouse, materialId, keyWarehouses);
                continue;
            }

            // Source "D" prefers the manufacturing version's warehouse and falls back to the
            // manufacturing info when there is no version or the version has no warehouse.
            if ("D".equals(invinfosrc)) {
                Long manuVersiontId = manuVersiontIdMap.get(key);
                DynamicObject manuVersion = manuVersionMap.get(manuVersiontId);
                if (manuVersion == null) {
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                }
                DynamicObject warehouse = manuVersion.getDynamicObject("supwarehouseid");
                Long entrywarehouseId = (warehouse == null) ? 0L : warehouse.getLong("id");
                log.info("获取生产版本仓库id：",entrywarehouseId.toString());
                if (entrywarehouseId == 0L) {
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                }
                // For "D" with a version warehouse, only that warehouse is registered and bound to
                // the key, while the row's result keeps its zeros for now.
                Set<Long> materials = materialWarehouse.computeIfAbsent(entrywarehouseId, k -> new HashSet<>());
                materials.add(materialId);
                keyWarehouses.put(key, entrywarehouseId);
                // Stores the manufacturing-info values separately, with no key binding, and still
                // registers their warehouse. The second pass can then fall back to them and look
                // up that warehouse's scope too.
                updateSupplyInfoMaterialMft(supplyInfoMft, key, materialInfo, materialWarehouse, materialId, null);
            }
        }
        // 批量查询供应信息
        Map<String, Map<String, Long>> supplierInfos = new HashMap<>(16);
        // For each org, all its warehouses go to one plan-scope lookup, then one supplier-info
        // query runs per warehouse that has a scope.
        for (Map.Entry<Long, Map<Long, Set<Long>>> orgWarehouseMaterialEntry : orgWarehouseMaterial.entrySet()) {
            Long orgId = orgWarehouseMaterialEntry.getKey();
            Map<Long, Set<Long>> warehouseMaterial = orgWarehouseMaterialEntry.getValue();
            Set<Long> warehouseIds = warehouseMaterial.keySet();
            Map<Long, Long> warehousesPlanscopes = PlanScopeHelper.getPlanscopeBywarehouses(warehouseIds, orgId);
            for (Map.Entry<Long, Long> warehousesPlanscopeEntry : warehousesPlanscopes.entrySet()) {
                Long planscopeId = warehousesPlanscopeEntry.getValue();
                // Warehouses without a plan scope contribute no supplier info.
                if (planscopeId == null) {
                    continue;
                }
                Long warehouseId = warehousesPlanscopeEntry.getKey();
                Set<Long> materialIds = warehouseMaterial.get(warehouseId);
                Map<String, Map<String, Long>> supplierInfo = PlanScopeHelper.getSupplierInfo(planscopeId, orgId, warehouseId, materialIds);
                // Results from all orgs and warehouses are merged into one map; an equal key from
                // a later query overwrites an earlier one.
                supplierInfos.putAll(supplierInfo);
            }
        }
        // Second pass: applies planning-scope results to every row bound to a warehouse, that is
        // "B", "C" and "D" rows with a nonzero warehouse.
        for (Map.Entry<String, Long> keyWarehouse : keyWarehouses.entrySet()) {
            String key = keyWarehouse.getKey();
            Long warehouseId = keyWarehouse.getValue();
            Long materialInfoId = entrymaterialIdMap.get(key);
            DynamicObject materialInfo = materialmftinfos.get(materialInfoId);
            if (materialInfo == null) {
                continue;
            }
            DynamicObject material = materialInfo.getDynamicObject("masterid");
            Long materialId = material.getLong("id");
            Long orgId = entrysupplyorgIdMap.get(key);
            // The lookup key is material id, org id and warehouse id joined with no separator. For
            // example, material 12, org 3 and warehouse 45 give "12345". It has to match the keys
            // in supplierInfos.
            String supplierInfoKey = materialId + "" + orgId + "" + warehouseId;
            Map<String, Long> supplierInfo = supplierInfos.get(supplierInfoKey);
            // A scope result is used only when it is non-empty and names a nonzero warehouse; it
            // replaces org, warehouse and location together.
            if (supplierInfo != null && !supplierInfo.isEmpty() && supplierInfo.get("entrywarehouse") != 0L) {
                updateSupplyInfoPlanScope(supplyInfo, key, supplierInfo);
                continue;
            }
            // Only "D" rows with a version warehouse have an entry here. When the version
            // warehouse gave no usable scope result, the row takes the manufacturing-info values,
            // then tries the scope of the manufacturing-info warehouse.
            Map<String, Long> map = supplyInfoMft.get(key);
            if (map != null && !map.isEmpty()) {
                // The stored map is the same object, so the scope update below changes it in
                // place.
                supplyInfo.put(key, map);
                Long entrywarehouse = map.get("entrywarehouse");
                String supplierKey = materialId + "" + orgId + "" + entrywarehouse;
                Map<String, Long> supplier = supplierInfos.get(supplierKey);
                if (supplier != null && !supplier.isEmpty() && supplier.get("entrywarehouse") != 0L) {
                    updateSupplyInfoPlanScope(supplyInfo, key, supplier);
                }

            }
        }
        // The whole result goes into a single field, "supplyInfoStr", of the new cache entry.
        Map<String,String> ps =new HashMap<>(4);
        String supplyInfoStr = SerializationUtils.toJsonString(supplyInfo);
        ps.put("supplyInfoStr", supplyInfoStr);
        String accountId = RequestContext.get().getAccountId();
        // The account id plus a random UUID gives each call its own cache key, so concurrent
        // batches do not overwrite each other.
        String rediskey= accountId +UUID.randomUUID()+ "BatchDefSupplierInfo";
        // 将结果放入redis缓存
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(rediskey,ps);
        return rediskey;
    }

    /**
     * Delegates to PlanScopeHelper.isEnablePlanScope.
     */
    public boolean isEnablePlanScope() {
        return PlanScopeHelper.isEnablePlanScope();
    }

    /**
     * Always the negation of isEnablePlanScope.
     */
    public boolean isDisablePlanScope() {
        return !isEnablePlanScope();
    }

    /**
     * Turns each key into its string form and parses each value as a long. For example, a
     * deserialised value 1001 becomes "1001" and then 1001L. A value that is not a plain integer
     * text throws NumberFormatException.
     */
    private Map<String, Long> ConvertLongMap(Map<?, ?> map) {
        Map<String, Long> result = new HashMap<>(map.size());
        for (Map.Entry<?, ?> entry : map.entrySet()){
            result.put(entry.getKey().toString(), Long.parseLong(entry.getValue().toString()));
        }
        return result;
    }

    /**
     * Writes a planning-scope result into the row's entry, reading the org from
     * "entrysupplyorgunitid" and storing it as "entrysupplyorg".
     */
    private void updateSupplyInfoPlanScope(Map<String, Map<String, Long>> supplyInfo, String key, Map<String, Long> supplierInfo) {
        Long entrysupplyorgunit = supplierInfo.get("entrysupplyorgunitid");
        Long entrywarehouse = supplierInfo.get("entrywarehouse");
        Long entrylocation = supplierInfo.get("entrylocation");
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        supplyInfoMap.put("entrysupplyorg", entrysupplyorgunit);
        supplyInfoMap.put("entrywarehouse", entrywarehouse);
        supplyInfoMap.put("entrylocation", entrylocation);
    }

    /**
     * Copies the version's supply org, warehouse and location into the row. A nonzero warehouse is
     * also registered for the batched scope query and bound to the row key.
     */
    private void updateSupplyInfoManuVersion(Map<String, Map<String, Long>> supplyInfo, String key, DynamicObject manuVersiontInfo, Map<Long, Set<Long>> materialWarehouse, Long materialId, Map<String, Long> keyWarehouses) {
        DynamicObject supplyorgunitid = manuVersiontInfo.getDynamicObject("supstockorgid");
        Long entrysupplyorgunitid = supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id");
        DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
        Long entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");
        DynamicObject location = manuVersiontInfo.getDynamicObject("suplocationid");
        Long entrylocationId = location == null ? 0L : location.getLong("id");
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        supplyInfoMap.put("entrysupplyorg", entrysupplyorgunitid);
        supplyInfoMap.put("entrywarehouse", entrywarehouseId);
        supplyInfoMap.put("entrylocation", entrylocationId);
        // A zero warehouse has no plan scope to query, so the row keeps the version values as they
        // are.
        if (entrywarehouseId == 0L) {
            return;
        }
        Set<Long> materials = materialWarehouse.computeIfAbsent(entrywarehouseId, k -> new HashSet<>());
        materials.add(materialId);
        keyWarehouses.put(key, entrywarehouseId);
    }

    /**
     * Copies the BOM entry values, renaming "entrysupplyorgunitid" to "entrysupplyorg"; no lookup
     * follows.
     */
    private void updateSupplyInfoBomEntry(Map<String, Map<String, Long>> supplyInfo, String key, Map<String, Long> bomMap) {
        Long entrysupplyorgunit = bomMap.get("entrysupplyorgunitid");
        Long entrywarehouse = bomMap.get("entrywarehouse");
        Long entrylocation = bomMap.get("entrylocation");
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        supplyInfoMap.put("entrysupplyorg", entrysupplyorgunit);
        supplyInfoMap.put("entrywarehouse", entrywarehouse);
        supplyInfoMap.put("entrylocation", entrylocation);
    }

    /**
     * Writes the manufacturing-info org, warehouse and location into the row. A nonzero warehouse
     * is added to the batched query, and it is bound to the row key only when keyWarehouses is
     * given; null registers it without binding.
     */
    private void updateSupplyInfoMaterialMft(Map<String, Map<String, Long>> supplyInfo, String key, DynamicObject entryMaterialMft, Map<Long, Set<Long>> materialWarehouse, Long materialId, Map<String, Long> keyWarehouses) {
        Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
        DynamicObject supplyorgunitid = entryMaterialMft.getDynamicObject("supplyorgunitid");
        DynamicObject warehouse = entryMaterialMft.getDynamicObject("warehouse");
        DynamicObject location = entryMaterialMft.getDynamicObject("location");
        Long warehouseId = (warehouse == null) ? 0L : warehouse.getLong("id");
        supplyInfoMap.put("entrysupplyorg", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
        supplyInfoMap.put("entrywarehouse", warehouseId);
        supplyInfoMap.put("entrylocation", location == null ? 0L : location.getLong("id"));
        if (warehouseId == 0L) {
            return;
        }
        Set<Long> materials = materialWarehouse.computeIfAbsent(warehouseId, k -> new HashSet<>());
        materials.add(materialId);
        if (keyWarehouses == null) {
            return;
        }
        keyWarehouses.put(key, warehouseId);
    }

    /**
     * Gives each key a fresh zero-filled map, so rows skipped later still appear in the result
     * with 0 for all three ids.
     */
    private void initializeSupplyInfo(Map<String, Map<String, Long>> supplyInfo, Set<String> keys) {
        for (String key : keys) {
            Map<String, Long> supplyInfoMap = new HashMap(3);
            supplyInfoMap.put("entrysupplyorg", 0L);
            supplyInfoMap.put("entrywarehouse", 0L);
            supplyInfoMap.put("entrylocation", 0L);
            supplyInfo.put(key, supplyInfoMap);
        }
    }

    /**
     * Single-record resolution chosen by the entry material's "invinfosrc" code: "A" is the BOM
     * entry, "B" the manufacturing info, "C" the manufacturing version and "D" the version with a
     * manufacturing-info fallback. Work is done in a map keyed "entrysupplyorgunitid", which is
     * renamed to "entrysupplyorg" on return.
     */
    public Map<String, Long> getDefSupplierInfo(DynamicObject bomEntry, DynamicObject entrymaterial, DynamicObject entrysupplyorg, DynamicObject manuVersiontInfo) {
        Map<String, Long> supplyInfo = new HashMap(3);
        DynamicObject masterid = entrymaterial.getDynamicObject("masterid");
        String invinfosrc = entrymaterial.getString("invinfosrc");
        Long entrysupplyorgunitid = 0L;
        Long entrywarehouseId = 0L;
        Long entrylocationId = 0L;
        Map<String, Long> supplyInfoMap = new HashMap(3);
        // Zero defaults mean an unknown code, a null BOM entry for "A" or a null version for "C"
        // all return zeros.
        supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
        supplyInfoMap.put("entrywarehouse", entrywarehouseId);
        supplyInfoMap.put("entrylocation", entrylocationId);
        Long entrysupplyorgId = entrysupplyorg.getLong("id");
        Long materialId = masterid.getLong("id");
        // BOM values are returned without a planning-scope override.
        if ("A".equals(invinfosrc)) {
            // 物料BOM
            if (bomEntry != null) {
                DynamicObject entrysupplyorgunit = bomEntry.getDynamicObject("entrysupplyorg");
                entrysupplyorgunitid = entrysupplyorgunit == null ? 0L : entrysupplyorgunit.getLong("id");
                DynamicObject entrywarehouse = bomEntry.getDynamicObject("entrywarehouse");
                entrywarehouseId = entrywarehouse == null ? 0L : entrywarehouse.getLong("id");
                DynamicObject entrylocation = bomEntry.getDynamicObject("entrylocation");
                entrylocationId = entrylocation == null ? 0L : entrylocation.getLong("id");

                supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
                supplyInfoMap.put("entrywarehouse", entrywarehouseId);
                supplyInfoMap.put("entrylocation", entrylocationId);
            }
        } else if ("B".equals(invinfosrc)) {
            //物料主数据供货信息
            dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
        } else if ("C".equals(invinfosrc)) {
            // Version values are stored first so the scope lookup can use the version's warehouse.
            if (manuVersiontInfo != null) {
                // 生产版本
                DynamicObject supplyorgunitid = manuVersiontInfo.getDynamicObject("supstockorgid");
                entrysupplyorgunitid = supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id");
                DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
                entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");
                DynamicObject location = manuVersiontInfo.getDynamicObject("suplocationid");
                entrylocationId = location == null ? 0L : location.getLong("id");

                supplyInfoMap.put("entrysupplyorgunitid", entrysupplyorgunitid);
                supplyInfoMap.put("entrywarehouse", entrywarehouseId);
                supplyInfoMap.put("entrylocation", entrylocationId);

                // 设置策略，处理供应信息
                dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
            }
        } else if ("D".equals(invinfosrc)) {
            // 生产版本
            dealManuversionForD(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId, manuVersiontInfo);
        }
        // Only these three keys are returned; the working map is discarded.
        supplyInfo.put("entrysupplyorg", supplyInfoMap.get("entrysupplyorgunitid"));
        supplyInfo.put("entrywarehouse", supplyInfoMap.get("entrywarehouse"));
        supplyInfo.put("entrylocation", supplyInfoMap.get("entrylocation"));
        return supplyInfo;
    }

    /**
     * For "D", the manufacturing info is used when there is no version or the version has no
     * warehouse. Otherwise the version warehouse's plan scope is tried first, and on a miss the
     * manufacturing info replaces everything.
     */
    private void dealManuversionForD(Map<String, Long> supplyInfoMap, DynamicObject entrymaterial, Long entrysupplyorgId, Long materialId, DynamicObject manuVersiontInfo) {
        Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
        log.info("获取生产版本id：", manuVersiontInfo == null ? "0" : manuVersiontInfo.getString("id"));
        if (manuVersiontInfo == null) {
            dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
            return;
        }
        DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
        entrywarehouseId = (warehouse == null) ? 0L : warehouse.getLong("id");
        log.info("获取生产版本仓库id：",entrywarehouseId.toString());

        if (entrywarehouseId == 0L) {
            dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);

        } else {
            // Only the warehouse is set here; org and location keep their earlier values, zeros on
            // the path from getDefSupplierInfo, unless the scope lookup overwrites them.
            supplyInfoMap.put("entrywarehouse", entrywarehouseId);
            boolean isdiscover = dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
            if (isdiscover) {
                return;
            }
            dealMftInfoSupplyInfo(supplyInfoMap, entrymaterial, entrysupplyorgId, materialId);
        }
    }

    /**
     * Loads the manufacturing-info values, then lets the plan scope of that warehouse override
     * them. Returns true when the scope gave a result or the warehouse is nonzero; a null entry
     * material leaves the map unchanged and returns false.
     */
    private boolean dealMftInfoSupplyInfo(Map<String, Long> supplyInfoMap, DynamicObject entrymaterial, Long entrysupplyorgId, Long materialId) {
        log.info("获取生产信息id：", entrymaterial == null ? "0" : entrymaterial.getString("id"));
        if (entrymaterial == null) {
            return false;
        }
        DynamicObject supplyorgunitid = entrymaterial.getDynamicObject("supplyorgunitid");
        DynamicObject warehouse = entrymaterial.getDynamicObject("warehouse");
        DynamicObject location = entrymaterial.getDynamicObject("location");
        supplyInfoMap.put("entrysupplyorgunitid", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
        supplyInfoMap.put("entrywarehouse", warehouse == null ? 0L : warehouse.getLong("id"));
        supplyInfoMap.put("entrylocation", location == null ? 0L : location.getLong("id"));
        log.info("获取生产信息id：", supplyInfoMap.get("entrywarehouse").toString());
        // 设置策略，处理供应信息
        boolean issupplerinfo = dealPlanScopeSupplerInfo(supplyInfoMap, entrysupplyorgId, materialId);
        if (issupplerinfo) {
            return true;
        }
        if (supplyInfoMap.get("entrywarehouse") != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Looks up planning-scope supplier info for the warehouse already in the map, plus the supply
     * org and material. A non-empty result overwrites all three values and returns true; otherwise
     * the map is left as it was.
     */
    private boolean dealPlanScopeSupplerInfo(Map<String, Long> supplyInfoMap, Long entrysupplyorg, Long materialId) {
        Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
        log.info("获取仓库id：", entrywarehouseId.toString());
        Map<String, Long> supplierInfo = PlanScopeHelper.getSupplierInfo(entrywarehouseId, entrysupplyorg, materialId);

        if (supplierInfo != null && !supplierInfo.isEmpty()) {
            supplyInfoMap.put("entrysupplyorgunitid", supplierInfo.get("entrysupplyorgunitid"));
            supplyInfoMap.put("entrywarehouse", supplierInfo.get("entrywarehouse"));
            supplyInfoMap.put("entrylocation", supplierInfo.get("entrylocation"));
            return true;
        }
        return false;
    }
}
