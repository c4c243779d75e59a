/*
 * Checks inventory-level bills before they are saved and rejects the ones that break the entry
 * rules or clash with stored data. validate runs four passes in a fixed order over one mutable
 * list of entities. The status pass and the entry-field pass remove failing entities from that
 * list, so later passes see only survivors. The entry-field pass also fills the org and material
 * sets that the material-plan pass queries with. When the first entity's type is "A", the
 * shared-control duplicate check against stored msplan_invlevel records runs, followed by the org
 * + material check against mpdm_materialplan records.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msplan.business.inventory.InvLevelConst;
import kd.mpscmm.msplan.business.inventory.InventoryDimension;
import kd.mpscmm.msplan.business.inventory.InventoryUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * Save validator; errors are attached per entity through addErrorMessage, and an entity with any
 * error does not pass the operation.
 */
public class InventoryLevelSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The array is copied into an ArrayList because the checks below call Iterator.remove,
        // which the fixed-size Arrays.asList view would reject.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(dataEntities));
        if (dataEntityList.size() == 0) {
            return;
        }
        // 获取分录序号属性
        DynamicObject firstData = dataEntityList.get(0).getDataEntity();
        // The type is read from the first entity only and decides for the whole batch whether the
        // duplicate checks at the end run.
        String type = firstData.getString("type");
        IDataEntityType dataEntityType = firstData.getDataEntityType();
        // Reaches the entry type through the entryentity property so its sequence property can be
        // tested.
        EntryProp entryProp = (EntryProp) dataEntityType.getProperties().get("entryentity");
        IDataEntityProperty seqProp = ((EntryType) entryProp.getItemType()).getSeqProperty();
        // When the entry type has no sequence property, no check runs at all; the row messages
        // below rely on the seq field.
        if (seqProp == null) {
            return;
        }
        // 导入保存需要判断下状态等
        checkImportSave(dataEntityList);
        // 收集分录中的组织和物料
        Set<Long> orgSet = new HashSet<>(16), materielSet = new HashSet<>(16);
        // 分录基础资料必填检查
        checkBaseData(dataEntityList, orgSet, materielSet);
        // Runs only on entities that survived the status and field checks, because those passes
        // removed the failures from dataEntityList.
        if ("A".equals(type)) {
            // 共享范围防重校验
            checkExist(dataEntityList);
            // 物料计划防重校验
            checkMtPlan(dataEntityList, orgSet, materielSet);
        }
    }

    /**
     * 对数据校验，分为不同校验规则校验
     * @param dataEntityList-需要验证的数据对象
     * @param orgSet-组织集合
     * @param materielSet-物料集合
     */
    private void checkBaseData(List<ExtendedDataEntity> dataEntityList, Set<Long> orgSet, Set<Long> materielSet) {
        // An explicit iterator is used so an entity with field errors can be dropped from the
        // shared list while looping.
        Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject inventrory = dataEntity.getDataEntity();
            // 维度
            Object dimension = inventrory.getDynamicObject("dimension").getPkValue();
            InventoryDimension dim = InventoryUtil.getDimension(dimension);
            DynamicObjectCollection entryentity = inventrory.getDynamicObjectCollection("entryentity");
            // 校验必填及数据范围
            List<String> errList = checkSaveData(entryentity, dim, orgSet, materielSet);
            if (!errList.isEmpty()) {
                for (String err : errList) { addErrorMessage(dataEntity, err); }
                // Removal keeps the later duplicate checks from reporting again on an entity that
                // already failed here.
                iterator.remove();
            }
        }
    }

    /**
     * Applies only when the operation key is exactly "save"; any other operation key lets every
     * entity through unchanged.
     */
    private void checkImportSave(List<ExtendedDataEntity> dataEntityList) {
        final String save = "save";
        // 操作为保存时，只允许暂存状态的数据
        String operateKey = this.getOperateKey();
        Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            String status = dataEntity.getDataEntity().getString("status");
            // Example: on "save" an entity with status "B" gets the "only staged data can be
            // saved" error and is removed; status "A" passes.
            if (save.equals(operateKey) && !"A".equals(status)) {
                String errMessage = ResManager
                                         .loadKDString("只有暂存的数据才能保存。", "InventoryLevelSaveValidator_0",
                                                          "mpscmm-msplan-opplugin");
                addErrorMessage(dataEntity, errMessage);
                iterator.remove();
            }
        }
    }

    /**
     * 共享数据防重校验
     * @param dataEntityList-需要判重的数据对象集合
     */
    private void checkExist(List<ExtendedDataEntity> dataEntityList) {
        // 获取控制视图，用于查询创建组织的上下级
        String ctrlView = PlanViewOrgHelper
                                 .getCtrlViewByEntityType("msplan_invlevel");
        // 查询是否存在策略类型是全局共享、管控范围内共享的数据（需要剔除本身的，查询所有数据，包含权限内和权限外，需要展示名称和编码）
        Set<Long> idSet = new HashSet<>(dataEntityList.size());
        // Collects the ids of the current batch so the query below does not match the records
        // being saved.
        for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
            if (extendedDataEntity != null && extendedDataEntity.getDataEntity() != null) {
                idSet.add(extendedDataEntity.getDataEntity().getLong("id"));
            }
        }
        // The three filters are combined: type "A", control strategy "5" or "6", and an id outside
        // the current batch.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("type", "=", "A");
        qFilters[1] = new QFilter("ctrlstrategy", "in", new String[]{"5", "6"});
        qFilters[2] = new QFilter("id", "not in", idSet);
        // 当前数据中存在全局共享比较简便，直接提示
        String shareData = "";
        // shareData and shareOrg hold the number and org name of the first stored record with
        // strategy "5"; a non-empty shareData selects the first error branch below.
        String shareOrg = "";
        // 当前数据存在管控范围内共享数据，需要判断上下级数据是否同时存在
        Map<Long, Set<Long>> scopeControlMap = new HashMap<>(16);
        // Keyed by creating org; when several stored records share an org, the last one read
        // supplies the name and number used in messages.
        Map<Long, String> orgToNameMap = new HashMap<>(16);
        Map<Long, String> orgToNumberMap = new HashMap<>(16);
        // 是否存在管控范围内的数据
        boolean hasScopeControlDatas = false;
        // 记录第一条管控范围数据的组织名称和编码
        String scopeControlOrgName = "";
        String scopeControlInvNumber = "";
        // 查询共享数据并收集各创建组织的上下级范围
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("InventoryLevelSaveValidator",
            "msplan_invlevel", "id,number,createorg,createorg.name,type,status,enable,ctrlstrategy", qFilters, null)) {
            // Rows are read until the first strategy "5" record, which ends the loop; rows before
            // it may already have filled the scope maps, but that branch is then never used.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                    // 拿到结果数据之后，比对创建组织，判断是否存在上下级，同时存在的话拼接不同的提示信息
                if ("5".equals(row.getString("ctrlstrategy"))) {
                    shareData = row.getString("number");
                    shareOrg =  row.getString("createorg.name");
                    break;
                } else if (row.get("createorg") != null && row.getLong("createorg") != 0) {
                    Long createorg = row.getLong("createorg");
                    String number = row.getString("number");
                    String createOrgName = row.getString("createorg.name");
                    // Only the first scope record's org name and number are kept here; they are
                    // used when the entity being saved has strategy "5".
                    if (StringUtils.isEmpty(scopeControlOrgName)) { scopeControlOrgName = createOrgName; }
                    if (StringUtils.isEmpty(scopeControlInvNumber)) { scopeControlInvNumber = number; }
                    orgToNameMap.put(createorg, createOrgName);
                    orgToNumberMap.put(createorg, number);
                    // The hierarchy lookups run once per creating org, not once per row.
                    if (scopeControlMap.get(createorg) == null) {
                        List<Long> orgList = new ArrayList<>(2);
                        orgList.add(createorg);
                        Set<Long> orgSet = new HashSet<>(16);
                        List<Long> superOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView, createorg);
                        // The scope of an org is the union of its superiors and its subordinates
                        // in the control view, so any org above or below it conflicts.
                        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlView, orgList, true);
                        addScopeOrgs(orgSet, superOrgs);
                        addScopeOrgs(orgSet, subOrgs);
                        scopeControlMap.put(createorg, orgSet);
                    }
                    hasScopeControlDatas = true;
                }
            }
        }
        // A stored strategy "5" record blocks every entity in the batch whose own strategy is "5"
        // or "6".
        if (!shareData.isEmpty()) {
            for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
                StringBuilder errorMessage = new StringBuilder();
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                if (dynamicObject.get("ctrlstrategy") != null
                        && ("5".equals(dynamicObject.getString("ctrlstrategy"))
                                || "6".equals(dynamicObject.getString("ctrlstrategy")))) {
                    // 已存在【组织】分组下共享数据。
                    errorMessage.append(String.format(ResManager
                                                          .loadKDString("创建组织：“%1$s”下已存在“%2$s”全局共享数据。",
                                                              "InventoryLevelSaveValidator_20",
                                                              "mpscmm-msplan-opplugin"),
                        shareOrg, shareData));
                    addErrorMessage(extendedDataEntity, errorMessage.toString());
                }
            }
        } else if (!scopeControlMap.isEmpty()) {
            for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
                StringBuilder errorMessage = new StringBuilder();
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                // An entity with strategy "5" conflicts with any stored strategy "6" record,
                // whatever its org; the message names the first such record.
                if ("5".equals(dynamicObject.getString("ctrlstrategy")) && hasScopeControlDatas) {
                    errorMessage.append(String.format(ResManager
                                                          .loadKDString("创建组织：“%1$s”下已存在“%2$s”管控范围内共享数据。",
                                                              "InventoryLevelSaveValidator_27",
                                                              "mpscmm-msplan-opplugin"),
                        scopeControlOrgName, scopeControlInvNumber));
                    addErrorMessage(extendedDataEntity, errorMessage.toString());
                    errorMessage.setLength(0);
                } else if (dynamicObject.get("ctrlstrategy") != null
                        && ("5".equals(dynamicObject.getString("ctrlstrategy"))
                        || "6".equals(dynamicObject.getString("ctrlstrategy")))
                        && dynamicObject.get("createorg") != null) {
                    // The remaining case is an entity with strategy "6" and a creating org, which
                    // is checked against the stored orgs and their scopes.
                    DynamicObject createOrg = (DynamicObject) dynamicObject.get("createorg");
                    Long createOrgId = createOrg.getLong("id");
                    // A stored record with the same creating org is reported directly, and the
                    // scope scan is skipped.
                    if (scopeControlMap.get(createOrgId) != null) {
                        // 直接提示结果
                        errorMessage.append(String.format(ResManager
                                      .loadKDString("创建组织：“%1$s”下已存在“%2$s”管控范围内共享数据。",
                                          "InventoryLevelSaveValidator_27",
                                          "mpscmm-msplan-opplugin"),
                            orgToNameMap.get(createOrgId), orgToNumberMap.get(createOrgId)));
                        addErrorMessage(extendedDataEntity, errorMessage.toString());
                        continue;
                    }
                    // Otherwise every stored org whose superior/subordinate scope contains this
                    // org produces its own error. Example: a stored record for org 10 whose
                    // subordinates include org 11 blocks an entity created by org 11.
                    Iterator<Map.Entry<Long, Set<Long>>> scopeControlMapIterator = scopeControlMap.entrySet().iterator();
                    while (scopeControlMapIterator.hasNext()) {
                        Map.Entry<Long, Set<Long>> entry = scopeControlMapIterator.next();
                        Long orgId = entry.getKey();
                        Set<Long> scopes = entry.getValue();
                        if (scopes.contains(createOrgId)) {
                            errorMessage.setLength(0);
                            errorMessage.append(String.format(ResManager
                                      .loadKDString("创建组织：“%1$s”下已存在“%2$s”管控范围内共享数据。",
                                          "InventoryLevelSaveValidator_27",
                                          "mpscmm-msplan-opplugin"),
                                orgToNameMap.get(orgId), orgToNumberMap.get(orgId)));
                            addErrorMessage(extendedDataEntity, errorMessage.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges a lookup result into the scope set; the set removes orgs that appear as both superior
     * and subordinate.
     */
    private void addScopeOrgs(Set<Long> orgSet, List<Long> superOrgs) {
        for (Long org : superOrgs) {
            orgSet.add(org);
        }
    }

    /**
     * 物料计划防重校验，因为涉及到分录里的组织，以组织为最小维度校验
     * @param successEntity-需要校验的数据集合
     * @param orgSet-组织集合
     * @param materielSet-物料集合
     */
    private void checkMtPlan(List<ExtendedDataEntity> successEntity, Set<Long> orgSet,
            Set<Long> materielSet) {
        // 获取物料计划的所有信息，根据传参中的组织集合+物料集合避免数据量过大
        Set<String> mtPlanInfoSet = getMtPlanInfoSet(orgSet, materielSet);
        // 校验
        for (ExtendedDataEntity dataEntity : successEntity) {
            // Entities are not removed in this pass, so one entity can collect one error per
            // clashing row.
            DynamicObject dt = dataEntity.getDataEntity();
            // 分录数据
            DynamicObjectCollection entryentity = dt.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryentity) {
                // A missing org or material leaves the id at 0, and such a row skips the check.
                Long orgId = 0L;
                if (dyn.getDynamicObject("bos_org") != null) {
                    orgId = dyn.getDynamicObject("bos_org").getLong("id");
                }
                Long materialId = 0L;
                if (dyn.getDynamicObject("bd_material") != null) {
                    materialId = dyn.getDynamicObject("bd_material").getLong("id");
                }
                // 分录组织 + 物料
                if (orgId != 0L && materialId != 0L) {
                    StringBuilder value = new StringBuilder();
                    // The key format "org-material", for example "101-2002", must match the one
                    // built in mtPlanInfoSet or no row would ever match.
                    value.append(orgId).append('-').append(materialId);
                    int seq = dyn.getInt("seq");
                    if (mtPlanInfoSet.contains(value.toString())) {
                        //存在不能新增安排
                        final String format = String.format(
                            ResManager
                                .loadKDString("第%d行组织 + 物料已经存在物料计划信息不能新增修改库存水位信息。",
                                    "InventoryLevelSaveValidator_2",
                                    "mpscmm-msplan-opplugin"),
                            seq);
                        addErrorMessage(dataEntity, format);
                    }
                }
            }
        }
    }
    /**
     * 根据组织集合+物料集合直接查询即可
     * @param orgSet- 组织集合
     * @param materielSet- 物料集合
     * @return 存在物料计划信息的组织 + 物料集合
     */
    private Set<String> getMtPlanInfoSet(Set<Long> orgSet, Set<Long> materielSet) {
        // Delegates to mtPlanInfoSet with the sets gathered during the field check.
        return mtPlanInfoSet(orgSet, materielSet);
    }

    /**
     * Adds a row error when the decimal field is null or not positive; for example 0 fails and
     * 0.01 passes.
     */
    private void checkGTZero(String col, String colName, DynamicObject row,
            List<String> errs) {
        BigDecimal val = row.getBigDecimal(col);
        if (val == null || val.compareTo(BigDecimal.ZERO) <= 0) {
            String format = String.format(
                ResManager.loadKDString("第%d行：字段“%s”值需要大于0。", "InventoryLevelSaveValidator_3",
                    "mpscmm-msplan-opplugin"),
                row.getInt("seq"), colName);
            errs.add(format);
        }
    }

    /**
     * 对数据进行验证校验
     * @param entity-需要进行校验的数据
     * @param dim-维度信息
     * @param orgSet- 组织集合
     * @param materielSet- 物料集合
     * @return 返回验证产生的错误信息
     */
    private List<String> checkSaveData(DynamicObjectCollection entity, InventoryDimension dim,
            Set<Long> orgSet, Set<Long> materielSet) {
        // 作为最终处理结果（按分录行）
        List<Range> errList = new ArrayList<>(4);
        // 作为提前处理结果
        List<String> errResults = new ArrayList<>(4);
        // 维度id列表
        List<String> entityNames = dim.getEntityNames();
        // 维度id-维度名称
        Map<String, String> entityToNameMap = dim.getEntityToNameMap();
        // 是否包含物料分类标准维度
        boolean hasMtType = entityNames.contains("bd_materialgroupstandard");
        // 组织对应的物料分类标准
        Map<Long, Long> orgToMttype = new HashMap<>(4);
        // 老数据和新数据分组用的
        Map<List<Object>, List<Range>> oldDataMap = new HashMap<>(), newDataMap = new HashMap<>();
        // 给新id赋值（库存水位从1L开始给）
        long fakeId = 1L;
        // 维度是否同时包含物料和物料分组
        boolean hasAll = dim.hasMtAndGrp();
        // First phase: required-field and value checks for every row, plus building a Range for
        // each row while no error has occurred yet.
        for (DynamicObject row : entity) {
            int seq = row.getInt("seq");
            // Org and material are collected before any validation, so the sets hold ids from
            // invalid rows too.
            if (row.getDynamicObject("bos_org") != null) {
                orgSet.add(row.getDynamicObject("bos_org").getLong("id"));
            }
            if (row.getDynamicObject("bd_material") != null) {
                materielSet.add(row.getDynamicObject("bd_material").getLong("id"));
            }
            // 维度必填校验
            for (Map.Entry<String, String> entry : entityToNameMap.entrySet()) {
                DynamicObject val = row.getDynamicObject(entry.getKey());
                if (val == null) {
                    // When the dimension holds both material and material group, a blank material
                    // is allowed; every other dimension field is required.
                    if (!hasAll || !"bd_material".equals(entry.getKey())) {
                        String format = String.format(ResManager.loadKDString("请填写第%d行：“%s”。",
                            "InventoryLevelSaveValidator_4",
                            "mpscmm-msplan-opplugin"), seq,
                            entry.getValue());
                        errResults.add(format);
                    }
                }
            }
            // 根据计划类型校验对应参数
            String planType = row.getString("plantype");
            // The plan type decides which numbers are required, and the fields of the other plan
            // type are zeroed on the row itself, so the cleared values are what gets saved.
            if (InvLevelConst.PlanType.get(planType) == InvLevelConst.PlanType.REORDER) {
                // 清空最大最小
                row.set("max", 0.0);
                row.set("min", 0.0);
                // 再订货点和经济批量需要大于0
                checkGTZero("reorder", ResManager
                                           .loadKDString("再订货点", "InventoryLevelSaveValidator_5",
                                               "mpscmm-msplan-opplugin"), row, errResults);
                checkGTZero("ecobatch", ResManager
                                            .loadKDString("经济批量", "InventoryLevelSaveValidator_6",
                                                "mpscmm-msplan-opplugin"), row, errResults);
            } else if (InvLevelConst.PlanType.get(planType) == InvLevelConst.PlanType.MAXMIN) {
                // 将再订货点、经济批量、日均消耗清零
                row.set("reorder", 0.0);
                row.set("ecobatch", 0.0);
                row.set("dailyconsume", 0.0);
                // 最大、最小值必填
                checkGTZero("max", ResManager
                                       .loadKDString("最大值", "InventoryLevelSaveValidator_7",
                                           "mpscmm-msplan-opplugin"), row, errResults);
                checkGTZero("min", ResManager
                                       .loadKDString("最小值", "InventoryLevelSaveValidator_8",
                                           "mpscmm-msplan-opplugin"), row, errResults);
                // 最大值需要大于最小值
                BigDecimal max = row.getBigDecimal("max");
                BigDecimal min = row.getBigDecimal("min");
                // Reached only after both values were read as non-null; for example max 10 and min
                // 10 fails, because max must be strictly greater.
                if (max.compareTo(min) <= 0) {
                    String err = String.format(ResManager
                                                   .loadKDString("第%d行：最大值需要大于最小值。",
                                                       "InventoryLevelSaveValidator_9",
                                                       "mpscmm-msplan-opplugin"), seq);
                    errResults.add(err);
                }
            }
            // 生效日期必填
            if (row.getDate("datestart") == null) {
                String err = String.format(
                    ResManager.loadKDString("第%d行：生效日期必录。", "InventoryLevelSaveValidator_10",
                        "mpscmm-msplan-opplugin"),
                    seq);
                errResults.add(err);
            }
            // 失效日期必填
            if (row.getDate("dateend") == null) {
                String err = String.format(
                    ResManager.loadKDString("第%d行：失效日期必录。", "InventoryLevelSaveValidator_11",
                        "mpscmm-msplan-opplugin"),
                    seq);
                errResults.add(err);
            }
            // errResults is shared across all rows, so after the first row error no further Range
            // is built, although later rows are still checked for required fields.
            if (!errResults.isEmpty()) {
                continue;
            }
            // 范围汇总
            long id = row.getLong("id");
            Range range = new Range();
            // New rows have id 0 and get fake ids 1, 2, … in row order; the id only serves to skip
            // comparing a range with itself in checkRanges.
            range.id = id == 0 ? fakeId++ : id;
            // 按维度值分组
            List<Object> grps = new ArrayList<>(8);
            for (String entityName : entityNames) {
                DynamicObject dd = row.getDynamicObject(entityName);
                Object val = dd == null ? null : dd.getPkValue();
                grps.add(val);
            }
            // 区分是否存在变化
            boolean newData = row.getDataEntityState().isChanged();
            if (newData) {
                newDataMap.computeIfAbsent(grps, k -> new ArrayList<>(2)).add(range);
            } else {
                oldDataMap.computeIfAbsent(grps, k -> new ArrayList<>(2)).add(range);
            }
            // 组织
            Long org = (Long) row.getDynamicObject("bos_org").getPkValue();
            if (hasMtType) {
                Long mttype = (Long) row.getDynamicObject("bd_materialgroupstandard")
                                        .getPkValue();
                range.mtType = mttype;
                // Unchanged rows overwrite the org's reference classification standard, while
                // changed rows set it only if none exists, so an existing row's standard wins.
                if (newData) {
                    orgToMttype.putIfAbsent(org, mttype);
                } else {
                    orgToMttype.put(org, mttype);
                }
            }
            range.org = org;
            // 时间
            range.startDate = row.getDate("datestart").getTime();
            range.endDate = row.getDate("dateend").getTime();
            range.dyn = row;
            range.seq = seq;
            range.planType = row.getString("plantype");
        }
        // 以上属于提前结束（必填项）
        if (!errResults.isEmpty()) {
            // Returns only the required-field and value errors; the range checks need complete
            // rows.
            return errResults;
        }
        // For each dimension group that has unchanged rows, the plan type of its first unchanged
        // row becomes the expected plan type.
        Map<List<Object>, String> dimPlanType = new HashMap<>(4);
        for (Map.Entry<List<Object>, List<Range>> entry : oldDataMap.entrySet()) {
            List<Object> key = entry.getKey();
            List<Range> value = entry.getValue();
            // 取旧数据的计划类型
            if (value.size() > 0) { dimPlanType.put(key, value.get(0).planType); }
        }
        // 处理新增行：1、同组织下物料分类标准一致 2、生效<=失效时间 3、计划类型不能变更
        for (Map.Entry<List<Object>, List<Range>> entry : newDataMap.entrySet()) {
            List<Object> key = entry.getKey();
            List<Range> ranges = entry.getValue();
            String firstPlanType = dimPlanType.get(key);
            for (Range range : ranges) {
                int seq = range.seq;
                StringBuilder sb = new StringBuilder(ResManager
                                                         .loadKDString("分录行", "InventoryLevelSaveValidator_12",
                                                             "mpscmm-msplan-opplugin"));
                sb.append(seq).append('：');
                // The prefix length is recorded so the row is reported only if some message was
                // appended after it.
                int length = sb.length();
                if (hasMtType) {
                    Long srcMttype = orgToMttype.get(range.org);
                    // Compares Long values with equals; a new row whose org reference was set by
                    // itself always matches.
                    if (!range.mtType.equals(srcMttype)) {
                        sb.append(ResManager.loadKDString("同组织下物料分类标准不一致。",
                            "InventoryLevelSaveValidator_13",
                            "mpscmm-msplan-opplugin"));
                    }
                }
                // 时间生效
                if (range.startDate > range.endDate) {
                    sb.append(ResManager.loadKDString("失效日期不能小于生效日期。",
                        "InventoryLevelSaveValidator_14",
                        "mpscmm-msplan-opplugin"));
                }
                // 计划类型要么为空，要么满足条件
                if (firstPlanType == null) {
                    firstPlanType = range.planType;
                } else {
                    if (!firstPlanType.equals(range.planType)) {
                        sb.append(ResManager.loadKDString("同一维度下，计划类型不一致。",
                            "InventoryLevelSaveValidator_15",
                            "mpscmm-msplan-opplugin"));
                    }
                }
                if (sb.length() > length) {
                    range.errInfo = sb.toString();
                    errList.add(range);
                }
            }
        }
        // 新增行结果
        if (!errList.isEmpty()) {
            // Stops before the overlap checks so each row is not also reported for date overlaps.
            return errList.stream().map(x -> x.errInfo).collect(Collectors.toList());
        }
        // 处理新增行内
        for (List<Range> ranges : newDataMap.values()) {
            int size = ranges.size();
            for (int i = 0; i < size - 1; i++) {
                Range range = ranges.get(i);
                List<Range> subRanges = ranges.subList(i + 1, size);
                // Example: rows 3 (Jan 1–Jan 31) and 5 (Jan 15–Feb 15) in one group give
                // "分录3行：与分录行【5】数据范围重叠。"
                errList.addAll(checkRanges(Collections.singletonList(range), subRanges));
            }
        }
        // 新增行内结果
        if (!errList.isEmpty()) {
            return errList.stream().map(x -> x.errInfo).collect(Collectors.toList());
        }
        // 处理新增行与旧数据行
        for (Map.Entry<List<Object>, List<Range>> entry : newDataMap.entrySet()) {
            List<Object> key = entry.getKey();
            List<Range> ranges = entry.getValue();
            List<Range> destRanges = oldDataMap.get(key);
            if (destRanges != null) {
                errList.addAll(checkRanges(ranges, destRanges));
            }
        }
        // 最终的
        return errList.stream().map(x -> x.errInfo).collect(Collectors.toList());
    }

    /**
     * 比对相同维度数据之间的相互有包含关系
     * @param srcRange-原始数据
     * @param destRange-要比对的目标数据
     * @return 返回校验产生的错误范围
     */
    private List<Range> checkRanges(List<Range> srcRange, List<Range> destRange) {
        // For each source range, gathers every destination range whose dates overlap it and builds
        // one message listing their row numbers.
        List<Range> list = new ArrayList<>(4);
        for (Range src : srcRange) {
            StringBuilder msb = new StringBuilder();
            List<Range> mlist = new ArrayList<>(destRange.size());
            for (Range dest : destRange) {
                // Skips a destination with the same id so a range listed on both sides is not
                // compared with itself.
                if (src.id == dest.id) {
                    continue;
                }
                if (isIntersect(src.startDate, src.endDate, dest.startDate, dest.endDate)) {
                    mlist.add(dest);
                }
            }
            // 存在重叠
            if (!mlist.isEmpty()) {
                // The row number comes from the entry row stored in the range.
                int seq = src.dyn.getInt("seq");
                List<Integer> seqLst = new ArrayList<>(8);
                for (Range range : mlist) {
                    seqLst.add(range.seq);
                }
                msb.append(ResManager.loadKDString("分录", "InventoryLevelSaveValidator_16",
                       "mpscmm-msplan-opplugin")).append(seq).append(ResManager
                                                                         .loadKDString("行：",
                                                                             "InventoryLevelSaveValidator_17",
                                                                             "mpscmm-msplan-opplugin"));
                if (!seqLst.isEmpty()) {
                    msb.append(ResManager.loadKDString("与分录行",
                        "InventoryLevelSaveValidator_18",
                        "mpscmm-msplan-opplugin")).append(
                        wrapList(
                        seqLst)).append(
                        ResManager
                            .loadKDString("数据范围重叠。",
                                "InventoryLevelSaveValidator_19",
                                "mpscmm-msplan-opplugin"));
                }
                src.errInfo = msb.toString();
                list.add(src);
            }
        }
        return list;
    }

    /**
     * Replaces the brackets of List.toString with full-width ones; for example [5, 7] becomes 【5,
     * 7】.
     */
    private <T> String wrapList(List<T> list) {
        String s = list.toString();
        return s.replace('[', '【').replaceAll("]", "】");
    }

    /**
     * Treats both intervals as closed, so touching ends overlap: [1,5] and [5,9] intersect. The
     * last test catches the first interval enclosing the second.
     */
    private <T extends Comparable<T >> boolean isIntersect(T s1, T e1, T s2, T e2) {
        // s1在之间
        if (s1.compareTo(s2) >= 0 && s1.compareTo(e2) <= 0) { return true; }
        // e1在之间
        if (e1.compareTo(s2) >= 0 && e1.compareTo(e2) <= 0) { return true; }
        return s1.compareTo(s2) < 0 && e1.compareTo(e2) > 0;
    }

    /**
     * 根据组织 + 物料查询是否存在信息
     *
     * @param orgSet - 组织过滤条件
     * @param materielSet - 物料过滤条件
     * @return 返回存在物料计划信息的组织 + 物料集合
     */
    private Set<String> mtPlanInfoSet(Set<Long> orgSet, Set<Long> materielSet) {
        // Builds the set of "org-material" keys for stored material plans, in the same format used
        // in checkMtPlan.
        Set<String> set = new HashSet<>();
        QFilter[] qFilter = new QFilter[2];
        // The two in-filters match any org-material combination from the sets, not only pairs that
        // appear together on one row, so exact pairs are matched later by key.
        qFilter[0] = new QFilter("createorg", "in", orgSet);
        qFilter[1] = new QFilter("masterid", "in", materielSet);
        DynamicObjectCollection querys = QueryServiceHelper
                                                    .query("mpdm_materialplan",
            "masterid,createorg", qFilter);
        for (DynamicObject query : querys) {
            long orgId = query.getLong("createorg");
            long materialId = query.getLong("masterid");
            StringBuilder materialPlan = new StringBuilder();
            materialPlan.append(orgId).append('-').append(materialId);
            set.add(materialPlan.toString());
        }
        return set;
    }

    /**
     * One entry row reduced to what the overlap and consistency checks need, grouped by dimension
     * key in checkSaveData.
     */
    private static class Range {

        /**
         * Real entry id, or a fake id for new rows, used only for self-comparison in checkRanges.
         */
        private long id = 0;

        /**
         * Start and end of the row's effective period in epoch milliseconds; both ends count as
         * inside.
         */
        private long startDate = 0;

        private long endDate = 0;

        private int seq;

        private String planType;

        /**
         * Org and classification standard of the row; mtType is set only when the dimension
         * includes the classification standard.
         */
        private Long org;

        private Long mtType;

        /**
         * Source entry row, read for its seq when an overlap is reported.
         */
        private DynamicObject dyn;

        /**
         * Message set when the range is reported; checkSaveData returns these as the entity's
         * errors.
         */
        private String errInfo;

    }
}
