/*
 * Validates supply network node detail bills when they are saved or submitted. Each failed rule
 * adds a localized error, and checking goes on, so one bill can collect many messages. The bill's
 * "sign" field chooses the checks. Supply-organization nodes check default and special-material
 * supply settings. Stock-supply nodes check the organization, warehouse and material settings. Any
 * other sign runs both groups. Several helpers fold entry rows into maps from a composite key to a
 * comma-joined list of row numbers, plus an "isSame" marker, and checkSamePriorityData turns each
 * multi-row list into an error. The material ratio check also reads other enabled node detail
 * bills from the database.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every check takes the loop index i and reports against the extended data entity at that index,
 * so all messages for one bill attach to the same entity.
 */
public class NodeDetailValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Only the save and submit operation keys run the checks; any other key passes with no
        // errors.
        switch (operate) {
            case "save":
            case "submit":
                this.checkData();
                break;
            default:
                break;
        }

    }

    /**
     * 单据的数据校验
     */
    private void checkData() {
        // The index is handed to each check so that its errors land on the matching bill; the
        // checks do not stop one another, so a bill with several faults gets every message.
        for (int i = 0; i < this.getDataEntities().length; i++) {
            DynamicObject dataEntity = this.getDataEntities()[i].getDataEntity();
            String sign = dataEntity.getString("sign");//获取当前子节点类型
            //供应组织
            if ("supplyorg".equals(sign)) {
                //供应网络节点-默认供应设置校验
                this.checkSupplyOrgEqualsDemandOrg(dataEntity, i, "defaultsupply", "defaultsupplyorg", "defaultsupplyrule");
                //供应网络节点-特殊物料设置校验
                this.checkSpecialMaterialSet(dataEntity, i);
                //库存供应节点
            } else if ("stocksupply".equals(sign)) {
                //组织与需求组织自动带出校验
                this.checkOrgValue(dataEntity, i);
                //库存类型与库存状态校验
                this.checkStockTypeAndStockStatus(dataEntity, i);
                //库存供应节点-组织设置校验
                Map<String, String> rowMap = this.checkStockSupplyOrgSet(dataEntity, i);
                //校验多种相同数据
                this.checkSamePriorityData(i, rowMap, "1", "stocksorgentrentryentity");
                //库存供应节点-库存设置校验
                this.checkStockSupplyStockSet(dataEntity, i);
                //库存供应节点-物料设置校验
                this.checkStockSupplyMateriaSet(dataEntity, i);

            } else {
                //如果不是新增或已填写需求组织
                Map<String, String> variables = this.getOption().getVariables();
                DynamicObject demandorg = dataEntity.getDynamicObject("demandorg");
                // When the isNew option variable is present and no demand organization is filled
                // in, the default supply check is skipped. In every other case it runs, and it
                // reports a missing demand organization itself.
                if (!variables.containsKey("isNew") || demandorg != null) {
                    //供应网络节点-默认供应设置校验
                    this.checkSupplyOrgEqualsDemandOrg(dataEntity, i, "defaultsupply", "defaultsupplyorg", "defaultsupplyrule");
                }
                //供应网络节点-特殊物料设置校验
                this.checkSpecialMaterialSet(dataEntity, i);
                //组织与需求组织自动带出校验
                this.checkOrgValue(dataEntity, i);
                //库存类型与库存状态校验
                this.checkStockTypeAndStockStatus(dataEntity, i);
                //库存供应节点-组织设置校验
                Map<String, String> rowMap = this.checkStockSupplyOrgSet(dataEntity, i);
                //校验多种相同数据
                this.checkSamePriorityData(i, rowMap, "1", "stocksorgentrentryentity");
                //库存供应节点-库存设置校验
                this.checkStockSupplyStockSet(dataEntity, i);
                //库存供应节点-物料设置校验
                this.checkStockSupplyMateriaSet(dataEntity, i);
            }
        }

    }

    /**
     * Stock supply uses its own demand organization field, stockdemandorg, which is separate from
     * the demandorg field read by the supply network checks.
     */
    private void checkOrgValue(DynamicObject dataEntity, int i) {
        DynamicObject demandorg = dataEntity.getDynamicObject("stockdemandorg");
        if (demandorg == null) {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请填写需求组织。", "NodeDetailValidator_24", "mpscmm-msplan-opplugin", new Object[0])));
        }
    }

    /**
     * Reads the application number from the validation option variables. A value of "mrp" makes an
     * empty default supply table an error in checkSupplyOrgEqualsDemandOrg. When the variable is
     * absent this returns null, which simply fails that comparison.
     */
    public String getAppId() {
        return (String) this.getValidateContext().getOption().getVariables().get("appnumber");
    }

    /**
     * 库存类型与库存状态校验
     *
     * @param dataEntity
     * @param i
     */
    private void checkStockTypeAndStockStatus(DynamicObject dataEntity, int i) {
        MulBasedataDynamicObjectCollection stocktype = (MulBasedataDynamicObjectCollection) dataEntity.get("stocktype");
        MulBasedataDynamicObjectCollection stockstatus = (MulBasedataDynamicObjectCollection) dataEntity.get("stockstatus");
        // Both fields are multi-select and need at least one selection each; the two tests are
        // independent, so both messages can appear together.
        if (stocktype.size() == 0) {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请填写参与MRP库存类型的值。", "NodeDetailValidator_25", "mpscmm-msplan-opplugin", new Object[0])));
        }
        if (stockstatus.size() == 0) {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请填写参与MRP库存状态的值。", "NodeDetailValidator_26", "mpscmm-msplan-opplugin", new Object[0])));
        }
    }

    /**
     * 供应网络节点-特殊物料设置校验
     *
     * @param dataEntity
     * @param i
     */
    private void checkSpecialMaterialSet(DynamicObject dataEntity, int i) {
        // Without a demand organization there is no number to compare supply organizations
        // against, so the whole special material check is skipped.
        DynamicObject demandorg = dataEntity.getDynamicObject("demandorg");
        if (demandorg == null) {
            return;
        }
        String demandorgNumber = dataEntity.getDynamicObject("demandorg").getString("number");
        // Groups are keyed by the supply organization group's "id,name", and each group holds up
        // to two lists, "material" and "supply".
        Map<String, Map<String, List<DynamicObject>>> allSortEntity = getAllSortEntity(dataEntity);
        // Holds the summed supply proportion per group name, only for groups that have both
        // material and supply rows.
        Map<String, BigDecimal> ratioMap = new HashMap<>(8);
        for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntrys : allSortEntity.entrySet()) {
            String key = mapEntrys.getKey();
            // The group name is taken as the second comma-separated piece of the key and is used
            // in messages and as the ratioMap key.
            String name = key.split(",")[1];
            Map<String, List<DynamicObject>> value = mapEntrys.getValue();
            List<DynamicObject> materialList = value.get("material");
            List<DynamicObject> supplyList = value.get("supply");
            if (materialList != null && materialList.size() > 0) {
                if (supplyList != null && supplyList.size() > 0) {
                    // supplyRow is the 1-based position of the row inside its group, not the
                    // entry's seq, so the row numbers in messages count within each group.
                    int supplyRow = 1;

                    for (DynamicObject material : materialList) {
                        // A material row without a material number is reported with its group name
                        // and position, and the loop goes on to the next row.
                        if (material.getDynamicObject("materialnumber") == null) {

                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("特殊物料供应设置物料设置%1$s分组中第%2$s行的物料编码为空。", "NodeDetailValidator_56", "mpscmm-msplan-opplugin", new Object[0]), name, supplyRow));

                        }
                        supplyRow++;
                    }

                    supplyRow = 1;
                    // Accumulates this group's non-zero supply proportions for the sum-to-one test
                    // below.
                    BigDecimal bigDecimal = BigDecimal.ZERO;
                    for (DynamicObject supply : supplyList) {
                        if (supply.getDynamicObject("supplyorg") != null) {
                            // The organizations are compared by number. A supply organization
                            // equal to the demand organization needs no supply rule; any other one
                            // does.
                            if (!demandorgNumber.equals(supply.getDynamicObject("supplyorg").getString("number"))) {
                                if (this.isEmpty(supply, "supplyrule")) {
                                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("特殊物料供应设置%1$s分组中第%2$s行的供应规则为空。", "NodeDetailValidator_57", "mpscmm-msplan-opplugin", new Object[0]), name, supplyRow));
                                }
                            }
                        } else {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("特殊物料供应设置%1$s分组中第%2$s行的供应组织为空。", "NodeDetailValidator_58", "mpscmm-msplan-opplugin", new Object[0]), name, supplyRow));
                        }
                        // A null or zero proportion is reported and left out of the sum. The zero
                        // test uses compareTo, so 0.00 also counts as zero.
                        if (supply.get("supplyproportion") != null && BigDecimal.ZERO.compareTo(supply.getBigDecimal("supplyproportion")) != 0) {
                            bigDecimal = bigDecimal.add(supply.getBigDecimal("supplyproportion"));
                        } else {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("特殊物料供应设置%1$s分组中第%2$s行的供应比例为空。", "NodeDetailValidator_59", "mpscmm-msplan-opplugin", new Object[0]), name, supplyRow));
                        }
                        supplyRow++;
                    }
                    // Only groups that reach this point take part in the later sum-to-one test.
                    ratioMap.put(name, bigDecimal);
                } else {
                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请设置特殊物料供应设置中%s分组中供应组织表的值。", "NodeDetailValidator_31", "mpscmm-msplan-opplugin", new Object[0]), key.split(",")[1]));
                }

            } else {
                // A group reaches this branch only when it came from supply rows alone, since
                // every list is created holding one row. That is why supplyList is non-null here,
                // and why such a group is reported for having no material rows.
                if (supplyList.size() > 0) {
                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请设置特殊物料供应设置中%s分组中物料设置表的值。", "NodeDetailValidator_32", "mpscmm-msplan-opplugin", new Object[0]), key.split(",")[1]));
                }
            }

        }
        for (Map.Entry<String, BigDecimal> map : ratioMap.entrySet()) {
            String name = map.getKey();
            BigDecimal bigDecimal = map.getValue();
            // compareTo ignores scale. For example, 0.6 + 0.4 = 1.0 passes, while 0.5 + 0.4 = 0.9
            // adds an error naming that group.
            if (bigDecimal.compareTo(BigDecimal.ONE) != 0) {
                this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("供应网络特殊物料供应设置%s分组中供应组织的比例不等于1。", "NodeDetailValidator_62", "mpscmm-msplan-opplugin", new Object[0]), name));
            }
        }
    }

    /**
     * 包装数据获取供应组织和物料中的所有数据
     *
     * @param dataEntity
     * @return
     */
    private Map<String, Map<String, List<DynamicObject>>> getAllSortEntity(DynamicObject dataEntity) {
        // Material rows are folded in first and supply rows second into one map, so a group can
        // hold either list or both.
        Map<String, Map<String, List<DynamicObject>>> sortMap = new HashMap<>(16);
        DynamicObjectCollection materialentryentity = dataEntity.getDynamicObjectCollection("materialentryentity");
        DynamicObjectCollection supplyorgentryentity = dataEntity.getDynamicObjectCollection("supplyorgentryentity");
        this.putValueToMap(sortMap, materialentryentity, "material", "msupplyorggroup");
        this.putValueToMap(sortMap, supplyorgentryentity, "supply", "ssupplyorggroup");
        return sortMap;
    }

    /**
     * Each row must have its group field filled. The row is appended to the list under its group
     * key and sign, and the inner map and list are created on first use. Rows keep their entry
     * order within each list.
     */
    private void putValueToMap(Map<String, Map<String, List<DynamicObject>>> sortMap, DynamicObjectCollection dynamicObjects, String sign, String group) {
        for (DynamicObject material : dynamicObjects) {
            DynamicObject msupplyorggroup = material.getDynamicObject(group);
            String id = msupplyorggroup.getString("id");
            String name = msupplyorggroup.getString("name");
            String key = id + "," + name;
            if (sortMap.containsKey(key)) {
                if (sortMap.get(key).containsKey(sign)) {
                    sortMap.get(key).get(sign).add(material);
                } else {
                    List<DynamicObject> list = new ArrayList<>(8);
                    list.add(material);
                    sortMap.get(key).put(sign, list);
                }
            } else {
                Map<String, List<DynamicObject>> map = new HashMap<>();
                List<DynamicObject> list = new ArrayList<>(8);
                list.add(material);
                map.put(sign, list);
                sortMap.put(key, map);
            }
        }
    }


    /**
     * 多种相同数据校验-后面步骤统一处理
     *
     * @param i
     * @param rowMap
     * @param sign
     */
    private boolean checkSamePriorityData(int i, Map<String, String> rowMap, String sign, String entitySign) {
        // Returns false once any duplicate message is added, which lets callers skip later checks.
        // Without the isSame marker the map is not scanned and true is returned.
        boolean isNext = true;
        if (rowMap.containsKey("isSame")) {
            for (Map.Entry<String, String> mapEntry : rowMap.entrySet()) {
                if ("isSame".equals(mapEntry.getKey())) {
                    continue;
                }
                String value = mapEntry.getValue();
                // A comma in the value means two or more row numbers share one key, for example
                // "2,5". A single row number has no comma and is not a duplicate.
                if (value.contains(",")) {
                    //库存供应节点
                    if ("stocksorgentrentryentity".equals(entitySign)) {
                        // Sign "1" is the organization-settings priority map, "2" the
                        // organization, warehouse and location map, and "3" the organization plus
                        // priority map. An unmatched sign adds nothing and leaves isNext true.
                        if ("1".equals(sign)) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略组织设置第%s行优先级重复,请处理重复行。", "NodeDetailValidator_34", "mpscmm-msplan-opplugin", new Object[0]), value));
                            isNext = false;
                        } else if ("2".equals(sign)) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略仓库设置第%s行存在库存组织,仓库,仓位都相同,请处理重复行。", "NodeDetailValidator_35", "mpscmm-msplan-opplugin", new Object[0]), value));
                            isNext = false;
                        } else if ("3".equals(sign)) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略仓库设置第%s行优先级重复,请处理重复行。", "NodeDetailValidator_36", "mpscmm-msplan-opplugin", new Object[0]), value));
                            isNext = false;
                        }
                    } else {//库存供应节点-物料设置
                        // Sign "1" is the organization, material, warehouse and location key from
                        // getMaterialSamePriorityData; sign "2" is the material plus priority
                        // level key.
                        if ("1".equals(sign)) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略物料设置第%s行存在库存组织、物料、仓库、仓位都相同，请处理。", "NodeDetailValidator_37", "mpscmm-msplan-opplugin", new Object[0]), value));
                            isNext = false;
                        } else if ("2".equals(sign)) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略物料设置：第“%s”行物料和优先级重复，请处理重复行。", "NodeDetailValidator_20", "mpscmm-msplan-opplugin", new Object[0]), value));
                            isNext = false;
                        }
                    }
                }
            }
        }
        return isNext;
    }


    private void checkStockSupplyMateriaSet(DynamicObject dataEntity, int i) {
        Map<String, String> orgRowMap = new HashMap<>(16);
        Map<String, String> rowMap = new HashMap<>(16);
        //key=组织id,物料id  value=库存可供比例之和||行号||分录id
        Map<String, String> scaleMap = new HashMap<>(16);
        DynamicObjectCollection material = dataEntity.getDynamicObjectCollection("materialsetup");
        if (material.size() > 0) {
            for (DynamicObject dynamicObject : material) {
                // Rows missing the organization or the material are left out of every map, so they
                // are neither checked for duplicates nor counted in ratio sums.
                if (dynamicObject.getDynamicObject("materialorg") != null && dynamicObject.getDynamicObject("materiel") != null) {
                    // rowMap collects the full dimension key, while orgRowMap collects material
                    // plus priority level.
                    this.getMaterialSamePriorityData(dynamicObject, rowMap, true);
                    this.getMaterialSamePriorityData(dynamicObject, orgRowMap, false);
                    this.getMaterialScale(dynamicObject, scaleMap);
                }

            }
        }

        // The three checks run in sequence, and each runs only when the one before reported no
        // duplicates. As a result, the database query in checkMaterialScale is reached only for
        // bills without duplicate material rows.
        boolean materialsetup = this.checkSamePriorityData(i, rowMap, "1", "materialsetup");
        if (materialsetup) {
            boolean materialsetup1 = this.checkSamePriorityData(i, orgRowMap, "2", "materialsetup");
            if (materialsetup1) {
                checkMaterialScale(i, scaleMap, dataEntity);
            }
        }
    }

    /**
     * For each organization and material pair in this bill, split[0] is the summed ratio, split[1]
     * the row numbers and split[2] the entry ids, as built by getMaterialScale.
     */
    private void checkMaterialScale(int i, Map<String, String> scaleMap, DynamicObject dataEntity) {
        Map<String, String> otherscaleMap = new HashMap<>(8);
        QFilter[] allMateriaAndOrgFilter = this.getAllMateriaAndOrgFilter(scaleMap, dataEntity);
        // Fills otherscaleMap with the same pairs from other enabled bills, each value being
        // "sum||ids".
        this.getOtherScaleData(allMateriaAndOrgFilter, otherscaleMap);
        for (Map.Entry<String, String> mapEntry : scaleMap.entrySet()) {
            String key = mapEntry.getKey();
            String value = mapEntry.getValue();
            String[] split = value.split("\\|\\|");
            BigDecimal bigDecimal = new BigDecimal(split[0]);
            // The bill's own sum is checked first. For example, rows 1 and 3 with 0.4 and 0.7 give
            // 1.1, which is reported with "1,3" and 1.1, and the database sum is then not
            // consulted for that pair.
            if (bigDecimal.compareTo(BigDecimal.ONE) > 0) {
                this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略特殊物料供应设置中：第%1$s行可供应比例数值相加为%2$s,该值大于其上限值1,请处理行。", "NodeDetailValidator_60", "mpscmm-msplan-opplugin", new Object[0]), split[1], split[0]));
            } else {
                if (otherscaleMap.containsKey(key)) {
                    String otherValue = otherscaleMap.get(key);
                    String[] split1 = otherValue.split("\\|\\|");
                    List<String> idList = new ArrayList<>(Arrays.asList(split1[1].split(",")));
                    // If the first entry id from this bill is among the ids returned by the query,
                    // only the database sum is compared with 1. Otherwise this bill's sum is added
                    // to the database sum before the comparison.
                    if (idList.contains(split[2].split(",")[0])) {
                        if (new BigDecimal(split1[0]).compareTo(BigDecimal.ONE) > 0) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略特殊物料供应设置中：第%1$s行库存组织+物料在数据库的各项库存可供应比例之和为%2$s,该值大于其上限值1,请处理行。", "NodeDetailValidator_61", "mpscmm-msplan-opplugin", new Object[0]), split[1], split1[0]));
                        }
                    } else {
                        //库存供应保存可供比例和数据库的可供比例之和
                        BigDecimal Scale = new BigDecimal(split1[0]).add(bigDecimal);
                        // For example, 0.3 in this bill and 0.8 in the database give 1.1, which is
                        // reported as 1.10 after rounding to two places, half up.
                        if (Scale.compareTo(BigDecimal.ONE) > 0) {
                            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略特殊物料供应设置中：第%1$s行库存组织+物料在数据库的各项库存可供应比例之和为%2$s,该值大于其上限值1,请处理行。", "NodeDetailValidator_61", "mpscmm-msplan-opplugin", new Object[0]), split[1], Scale.setScale(2, RoundingMode.HALF_UP)));
                        }
                    }

                }
            }
        }
    }


    /**
     * Folds the query rows into one entry per organization and material pair by adding the ratios
     * and comma-joining the returned ids. For example, 0.2 from id A and 0.5 from id B give
     * "0.7||A,B". The final put stores the same value whichever branch ran.
     */
    private void getOtherScaleData(QFilter[] allMateriaAndOrgFilter, Map<String, String> otherscaleMap) {
        // Each returned row is one material setup entry joined with its bill id. A bill with
        // several entries for the same pair therefore adds each ratio and repeats its id in the
        // list.
        DynamicObjectCollection materials = QueryServiceHelper.query("mrp_nodedetails", "id,materialsetup.materialorg.id,materialsetup.materiel.id,materialsetup.stockratio", allMateriaAndOrgFilter);
        for (DynamicObject material : materials) {
            String materialorgId = material.getString("materialsetup.materialorg.id");
            String materielId = material.getString("materialsetup.materiel.id");
            String key = materialorgId + "," + materielId;
            BigDecimal bigDecimal = material.getBigDecimal("materialsetup.stockratio");
            String id = material.getString("id");
            //value=库存可供比例之和||单据id
            String value = "";
            if (otherscaleMap.containsKey(key)) {
                value = otherscaleMap.get(key);
                String[] split = value.split("\\|\\|");
                bigDecimal = bigDecimal.add(new BigDecimal(split[0]));
                id = split[1] + "," + id;
                value = bigDecimal + "||" + id;
                otherscaleMap.put(key, value);
            }
            otherscaleMap.put(key, bigDecimal + "||" + id);
        }
    }

    /**
     * 包装组织id和物料id的过滤条件
     *
     * @param scaleMap
     * @param dataEntity
     * @return
     */
    private QFilter[] getAllMateriaAndOrgFilter(Map<String, String> scaleMap, DynamicObject dataEntity) {
        // The organization ids and material ids go into two separate in-lists, so the query can
        // return pairs that never occur together in this bill. Such pairs are keyed apart in
        // otherscaleMap and are never looked up by checkMaterialScale.
        List<Long> materialList = new ArrayList<>(16);
        List<Long> materielOrgList = new ArrayList<>(16);
        for (Map.Entry<String, String> mapEntry : scaleMap.entrySet()) {
            String key = mapEntry.getKey();
            String[] split = key.split(",");
            // Keys are "orgId,materialId" strings built by getMaterialScale, parsed back to longs
            // here.
            materielOrgList.add(Long.parseLong(split[0]));
            materialList.add(Long.parseLong(split[1]));
        }
        Long id = (Long) dataEntity.getLong("id");
        QFilter qfilter = new QFilter("materialsetup.materialorg.id", "in", materielOrgList);
        QFilter mfilter = new QFilter("materialsetup.materiel.id", "in", materialList);
        // Only bills whose enable field is "1" count toward the database sum.
        QFilter enablefilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = null;
        // An id of 0 means the bill has no stored id, so nothing is excluded. Otherwise the bill
        // itself is excluded, so its stored rows are not added to its current ones.
        if (id == null || id == 0) {
            qFilters = new QFilter[]{qfilter, mfilter, enablefilter};
        } else {
            QFilter isNotMineqfilter = new QFilter("id", "!=", id);
            qFilters = new QFilter[]{qfilter, mfilter, enablefilter, isNotMineqfilter};
        }
        return qFilters;
    }

    /**
     * 按库存组织+物料汇总库存可供比例、行号和分录id
     *
     * @param dynamicObject
     * @param scaleMap
     */
    private void getMaterialScale(DynamicObject dynamicObject, Map<String, String> scaleMap) {
        String materialOrgId = dynamicObject.getDynamicObject("materialorg").getString("id");
        String materialId = dynamicObject.getDynamicObject("materiel").getString("id");
        // Values take the form "sum||seqs||ids". Each further row with the same organization and
        // material adds its ratio and appends its seq and entry id. For example, seq 1 with 0.4
        // and then seq 3 with 0.7 give "1.1||1,3||id1,id3".
        String key = materialOrgId + "," + materialId;
        BigDecimal stockratio = dynamicObject.getBigDecimal("stockratio");
        String seq = dynamicObject.getString("seq");
        String id = dynamicObject.getString("id");
        String value = "";
        if (scaleMap.containsKey(key)) {
            value = scaleMap.get(key);
            String[] split = value.split("\\|\\|");
            stockratio = stockratio.add(new BigDecimal(split[0]));
            seq = split[1] + "," + seq;
            id = split[2] + "," + id;
            value = stockratio + "||" + seq + "||" + id;
            scaleMap.put(key, value);
        } else {
            scaleMap.put(key, stockratio + "||" + seq + "||" + id);
        }

    }

    /**
     * 重复性校验-物料设置表单据内相同数据查询
     *
     * @param dynamicObject
     * @param rowMap
     * @param isDim
     */
    private void getMaterialSamePriorityData(DynamicObject dynamicObject, Map<String, String> rowMap, boolean isDim) {
        String materialId = dynamicObject.getDynamicObject("materiel").getString("id");
        String key = "";
        // With isDim true, the key is the organization, material, warehouse and location ids, with
        // an empty string for a missing warehouse or location. Two rows that both lack a location
        // can therefore still collide. With isDim false, the key is material plus priority level.
        if (isDim) {
            String materialOrgId = dynamicObject.getDynamicObject("materialorg").getString("id");
            DynamicObject stock = dynamicObject.getDynamicObject("stock");
            String stockId = "";
            if (stock != null) {
                stockId = stock.getString("id");
            }
            DynamicObject stockindex = dynamicObject.getDynamicObject("stockindexs");
            String stockIndexId = "";
            if (stockindex != null) {
                stockIndexId = stockindex.getString("id");
            }
            key = materialOrgId + "," + materialId + "," + stockId + "," + stockIndexId;
        } else {
            String supplypriority = dynamicObject.getString("prioritylevel");
            key = materialId + "," + supplypriority;
        }
        String seq = dynamicObject.getString("seq");
        // A repeated key appends the new seq, so rows 2 and 5 give "2,5". It also sets the shared
        // isSame marker that checkSamePriorityData looks for.
        if (rowMap.containsKey(key)) {
            seq = rowMap.get(key) + "," + seq;
            rowMap.put(key, seq);
            if (!rowMap.containsKey("isSame")) {
                rowMap.put("isSame", "1");
            }
        }
        rowMap.put(key, seq);
    }

    /**
     * The error message for a stocksetup of "1" speaks of all warehouses, and that setting forbids
     * warehouse rows. Any other value, including an empty field, requires at least one row and
     * checks each row.
     */
    private void checkStockSupplyStockSet(DynamicObject dataEntity, int i) {
        DynamicObjectCollection stocks = dataEntity.getDynamicObjectCollection("stocksetupentryentity");
        //存储相同优先级数据
        Map<String, String> orgRowMap = new HashMap<>(16);
        Map<String, String> rowMap = new HashMap<>(16);
        String setup = "";
        if (dataEntity.get("stocksetup") != null) {
            setup = dataEntity.getString("stocksetup");
        }
        if (stocks != null && stocks.size() > 0 && "1".equals(setup)) {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("当仓库设置选项为全部仓库时，不允许仓库设置下有值。", "NodeDetailValidator_10", "mpscmm-msplan-opplugin", new Object[0])));
        } else if (!"1".equals(setup) && (stocks == null || stocks.size() == 0)) {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请设置库存供应策略仓库设置的值。", "NodeDetailValidator_39", "mpscmm-msplan-opplugin", new Object[0])));
        } else if (!"1".equals(setup)) {
            for (DynamicObject stock : stocks) {
                if (stock.get("stockorg") == null) {

                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略仓库设置中第%s行的库存组织为空。", "NodeDetailValidator_40", "mpscmm-msplan-opplugin", new Object[0]), stock.getInt("seq")));
                }
                if (stock.get("stocknumber") == null) {

                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略仓库设置中第%s行的仓库编码为空。", "NodeDetailValidator_41", "mpscmm-msplan-opplugin", new Object[0]), stock.getInt("seq")));
                }
                // Only rows with both organization and warehouse filled are folded into the
                // duplicate maps; incomplete rows were already reported above.
                if (stock.get("stockorg") != null && stock.get("stocknumber") != null) {
                    //临时库存组织+仓库+仓位 连一起
                    this.getStockSamePriorityData(stock, rowMap, true);
                    //临时库存组织+优先级
                    this.getStockSamePriorityData(stock, orgRowMap, false);
                }
            }
        }
        // Both duplicate checks run even after an earlier error in this method; with empty maps
        // they add nothing.
        this.checkSamePriorityData(i, rowMap, "2", "stocksorgentrentryentity");
        this.checkSamePriorityData(i, orgRowMap, "3", "stocksorgentrentryentity");
    }

    /**
     * Uses the same key scheme as the material version: organization, warehouse and location ids,
     * with an empty string for a missing location, or else organization plus supply priority.
     */
    private void getStockSamePriorityData(DynamicObject stock, Map<String, String> rowMap, boolean isDim) {
        String stockorgId = stock.getDynamicObject("stockorg").getString("id");
        String key = "";
        if (isDim) {
            String stocknumberId = stock.getDynamicObject("stocknumber").getString("id");
            DynamicObject stockindex = stock.getDynamicObject("stockindex");
            String stockindexId = "";
            if (stockindex != null) {
                stockindexId = stockindex.getString("id");
            }

            key = stockorgId + "," + stocknumberId + "," + stockindexId;
        } else {
            String supplypriority = stock.getString("supplypriority");
            key = stockorgId + "," + supplypriority;
        }
        String seq = stock.getString("seq");
        if (rowMap.containsKey(key)) {
            seq = rowMap.get(key) + "," + seq;
            if (!rowMap.containsKey("isSame")) {
                rowMap.put("isSame", "1");
            }
        }
        // Here the joined seq is written once after the branch, which gives the same map contents
        // as the material version.
        rowMap.put(key, seq);
    }

    /**
     * Returns the priority map instead of checking it, so the caller can run checkSamePriorityData
     * with sign "1". An empty entry table produces an error and an empty map.
     */
    private Map<String, String> checkStockSupplyOrgSet(DynamicObject dataEntity, int i) {
        Map<String, String> rowMap = new HashMap<>(16);
        DynamicObjectCollection stocksOrg = dataEntity.getDynamicObjectCollection("stocksorgentrentryentity");
        if (stocksOrg.size() > 0) {
            for (DynamicObject stockOrg : stocksOrg) {
                // Rows with no storage organization are left out of the priority duplicate check
                // but are still tested for a missing ratio.
                if (stockOrg.getDynamicObject("storageorg") != null) {
                    this.getSamePriorityData(stockOrg, rowMap);
                }
                if (stockOrg.get("stockscale") == null) {
                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("库存供应策略组织设置中第%s行的库存可供比例为空。", "NodeDetailValidator_43", "mpscmm-msplan-opplugin", new Object[0]), stockOrg.getInt("seq")));
                }
            }
        } else {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请设置库存供应策略组织设置的值。", "NodeDetailValidator_44", "mpscmm-msplan-opplugin", new Object[0])));
        }
        return rowMap;
    }

    /**
     * The key is the priority text alone, so two rows with the same priority collide whatever
     * their organization. For example, seq 1 and seq 4 both at priority 2 give "1,4".
     */
    private void getSamePriorityData(DynamicObject stockOrg, Map<String, String> rowMap) {
        String priority = stockOrg.getString("priority");
        String seq = stockOrg.getString("seq");
        if (rowMap.containsKey(priority)) {
            seq = rowMap.get(priority) + "," + seq;
            if (!rowMap.containsKey("isSame")) {
                rowMap.put("isSame", "1");
            }
        }
        rowMap.put(priority, seq);
    }


    /**
     * 供应网络节点-默认供应设置校验
     *
     * @param dataEntity
     * @param i
     * @param sign
     */
    private void checkSupplyOrgEqualsDemandOrg(DynamicObject dataEntity, int i, String sign, String supplyorg, String supplyrule) {

        //需求组织为空时报错，否则取需求组织编码
        String demandorgNumber = "";
        // A missing demand organization is reported and demandorgNumber stays empty. Any row
        // naming a supply organization with a non-empty number is then treated as different from
        // the demand organization and needs a supply rule.
        DynamicObject demandorg = dataEntity.getDynamicObject("demandorg");
        if (demandorg == null) {
            this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请按要求填写需求组织。", "NodeDetailValidator_63", "mpscmm-msplan-opplugin", new Object[0])));
        } else {
            demandorgNumber = dataEntity.getDynamicObject("demandorg").getString("number");
        }

        // sign names the entry collection, and supplyorg and supplyrule name the row fields.
        // Messages and the ratio handling depend on whether sign is "defaultsupply".
        DynamicObjectCollection supplys = dataEntity.getDynamicObjectCollection(sign);
        if (supplys.size() > 0) {

            BigDecimal bigDecimal = BigDecimal.ZERO;
            for (DynamicObject supply : supplys) {
                if (supply.getDynamicObject(supplyorg) != null) {
                    String supplyorgNumber = supply.getDynamicObject(supplyorg).getString("number");
                    // A supply organization matching the demand organization number needs no
                    // supply rule; any other one does.
                    if (!demandorgNumber.equals(supplyorgNumber)) {
                        if (this.isEmpty(supply, supplyrule)) {
                            if ("defaultsupply".equals(sign)) {
                                this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("供应网络的默认供应设置中第%s行的供应规则为空。", "NodeDetailValidator_45", "mpscmm-msplan-opplugin", new Object[0]), supply.getInt("seq")));
                            } else {
                                this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("供应网络的特殊物料供应设置中第%s行的供应规则为空。", "NodeDetailValidator_46", "mpscmm-msplan-opplugin", new Object[0]), supply.getInt("seq")));
                            }


                        }

                    }
                } else {
                    //如果供应核心的sign='defaultsupply',那么供应组织可以为空
                    if (!"defaultsupply".equals(sign)) {
                        this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("供应网络的特殊物料供应设置中第%s行的供应组织为空。", "NodeDetailValidator_47", "mpscmm-msplan-opplugin", new Object[0]), supply.getInt("seq")));
                    }
                }
                //如果是默认供应，那么校验供应比例
                if ("defaultsupply".equals(sign)) {
                    // A null ratio is reported and left out of the sum.
                    if (supply.get("supplyratio") == null) {
                        this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("供应网络的默认供应设置中第%s行的供应比例为空。", "NodeDetailValidator_48", "mpscmm-msplan-opplugin", new Object[0]), supply.getInt("seq")));
                    } else {
                        bigDecimal = bigDecimal.add(supply.getBigDecimal("supplyratio"));
                    }
                }
            }
            // The sum must equal 1 by compareTo, so 0.5 + 0.5 passes and 0.5 + 0.3 = 0.8 fails. A
            // row with a null ratio lowers the sum and can therefore also trigger this message.
            if (bigDecimal.compareTo(BigDecimal.ONE) != 0) {
                this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("供应网络的默认供应设置中供应比例之和不等于1。", "NodeDetailValidator_49", "mpscmm-msplan-opplugin", new Object[0])));
            }
        } else {
            if ("defaultsupply".equals(sign)) {
                // An empty default supply table is an error only when the application number is
                // "mrp".
                if ("mrp".equals(this.getAppId())) {
                    this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请设置供应网络默认供应设置。", "NodeDetailValidator_50", "mpscmm-msplan-opplugin", new Object[0])));
                }
            } else {
                this.addErrorMessage(this.getDataEntities()[i], String.format(ResManager.loadKDString("请设置特殊物料供应设置供应组织表的值。", "NodeDetailValidator_51", "mpscmm-msplan-opplugin", new Object[0])));
            }
        }
    }


    /**
     * Returns true when the named string field is null or has length zero; whitespace-only text
     * counts as filled.
     */
    public Boolean isEmpty(DynamicObject defaultsupply, String supplyrule) {
        if (defaultsupply.getString(supplyrule) != null && !defaultsupply.getString(supplyrule).isEmpty()) {
            return false;
        }
        return true;
    }

}
