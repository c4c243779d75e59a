/*
 * Validates supply-demand relationship documents on save and submit. It loads each document's
 * enabled node detail records and checks, for every node, the demand organization, the default
 * supply rows and the special material groups; for stock nodes it also checks stock type and
 * status, organization rows, warehouse rows and material rows. validate passes control to
 * checkData, which calls the per-node checks in a fixed order, and each check reports through
 * addErrorMessage against the same document index i. Several checks map a composite key to a
 * comma-joined list of row sequence numbers, mark repeats with an "isSame" entry and pass the map
 * to checkSamePriorityData, which turns multi-row values into messages. Material stock ratios are
 * also summed and compared with other enabled node records read from the database.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Validator run by the platform's operation validation. dataEntities and addErrorMessage come from
 * AbstractValidator, and every message is attached to the extended data entity at the index being
 * checked.
 */
public class MultiOrgSupdemValidator extends AbstractValidator {
    /**
     * Entity name of the node detail records that belong to a document. Each record holds one
     * demand organization's settings and is found through its parent document id.
     */
    private static final String NODEDETAILS = "mrp_nodedetails";
    /**
     * Field names used in the node detail query: only records whose enable field is "1" and whose
     * parentdnyid equals the document's primary key are checked.
     */
    private static final String ENABLE = "enable";
    private static final String PARENTDNYID = "parentdnyid";

    @Override
    public void validate() {
        // The operation key decides whether anything is checked; any key other than submit or save
        // reaches default, and no messages are added.
        String operate = getOperateKey();

        switch (operate) {
            case "submit":
            case "save":
                // Save and submit run the same checks. The key is passed on so that checkData can
                // add the empty-detail rule, which only applies to submit.
                checkData(operate);
            default:
                break;
        }
    }

    private void checkData(String operate) {

        // dataEntities holds one extended entity per document in the batch. The index i is passed
        // to every helper so that each message lands on the right document.
        for (int i = 0; i < this.dataEntities.length; i++) {
            // 获取当前单据的ID
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // Only ids are queried here; the full records, including their entry collections, are
            // loaded next by id so that the nested checks can read them.
            DynamicObjectCollection query = QueryServiceHelper.query(NODEDETAILS, "id", new QFilter[]{
                    new QFilter(PARENTDNYID, "=", pkValue.toString())
                            .and(new QFilter(ENABLE, "=", "1"))});
            // The id array is sized from the query result, so a document with no enabled details
            // gives an empty array, and load then returns no records.
            Object[] ob = new Object[query.size()];
            int k = 0;
            for (DynamicObject dynamicObject : query) {
                ob[k] = dynamicObject.getLong("id");
                k++;
            }
            // load needs an entity type, so a blank node detail object is created only to read its
            // type.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(NODEDETAILS);
            DynamicObject[] load = BusinessDataServiceHelper.load(ob, dynamicObject.getDynamicObjectType());
            // The bill number is read once, before checkdemandorg rewrites it for each node, so
            // every node's label is built from the original number rather than stacked onto an
            // earlier label.
            String billNo = this.dataEntities[i].getBillNo();

            // Submit requires at least one enabled node detail, while save accepts none. The app
            // number "mrp" gets the supply-demand wording, and any other app gets the stock supply
            // strategy wording.
            if (load.length == 0 && "submit".equals(operate)) {
                if ("mrp".equals(getAppId())) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("供需关系定义页签为空，不允许提交。", "MultiOrgSupdemValidator_0",
                                    "mpscmm-msplan-opplugin", new Object[0])));
                } else {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("库存供应策略表为空，不允许提交。", "MultiOrgSupdemValidator_44",
                                    "mpscmm-msplan-opplugin", new Object[0])));
                }

            }
            // 遍历当前供需关系定义下所有需求组织
            for (DynamicObject value : load) {
                // isStock is false only when the node has a demand organization but no stock
                // demand organization. That message has already been added, so the stock checks
                // below are skipped, while the default supply and special material checks still
                // run.
                boolean isStock = checkdemandorg(value, i, billNo);
                // 校验默认供应需求组织是否相同。
                checkSupplyOrgEqualsDemandOrg(value, i, "defaultsupply", "defaultsupplyorg", "defaultsupplyrule");
                // 校验特殊物料设置相关值
                checkSpecialMaterialSet(value, i);
                // 如为库存组织
                if (isStock) {
                    // 校验库存类型和库存状态
                    checkStockTypeAndStockStatus(value, i);
                    // 校验库存组织设置
                    Map<String, String> rowMap = checkStockSupplyOrgSet(value, i);
                    // 组织设置没有值时，不继续校验
                    if (rowMap.get("isContinue") == null) {
                        // Sign "1" with the organization entity name makes checkSamePriorityData
                        // report the priorities that checkStockSupplyOrgSet found repeated among
                        // organization rows.
                        checkSamePriorityData(i, rowMap, "1", "stocksorgentrentryentity",value);
                        // 校验库存仓库设置
                        checkStockSupplyStockSet(value, i);
                        // 校验特殊物料设置中可供应物料信息与可供应优先级重复。
                        checkStockSupplyMateriaSet(value, i);
                    }
                }
            }
        }

    }

    /**
     * @return 当前单据appId
     */
    public String getAppId() {
        // The app number is read from the operation's option variables under "appnumber"; the cast
        // assumes the value is a String.
        return (String) this.getValidateContext().getOption().getVariables().get("appnumber");
    }

    /**
     * @param dataEntity 当前需求组织信息
     * @param i          索引
     * @param billNo     当前供需关系编码
     * @return false：已设置需求组织但未设置库存需求组织；其余情况为true
     *
     */
    private boolean checkdemandorg(DynamicObject dataEntity, int i, String billNo) {
        DynamicObject demandorg = dataEntity.getDynamicObject("demandorg");
        DynamicObject stockdemandorg = dataEntity.getDynamicObject("stockdemandorg");
        // When demandorg is empty, the node counts as a stock node and true is returned without
        // touching the bill number.
        if (demandorg != null) {
            if (stockdemandorg == null) {
                this.addErrorMessage(this.dataEntities[i], String
                        .format(ResManager.loadKDString("请设置需求组织：%1$s（%2$s）对应的库存供应策略的值。",
                                        "MultiOrgSupdemValidator_45", "mpscmm-msplan-opplugin", new Object[0]),
                                demandorg.getString("number"), demandorg.getString("name")));
                return false;
            }
            // The bill number becomes a label made from the original number and the demand
            // organization name. Each node with a demand organization overwrites the label, so
            // after the loop it names the last such node.
            this.dataEntities[i].setBillNo(String.format(
                    ResManager.loadKDString("编码为：%1$s需求组织为%2$s。", "MultiOrgSupdemValidator_34",
                            "mpscmm-msplan-opplugin", new Object[0]), billNo, demandorg.getString("name")));

        }
        return true;
    }

    /**
     * 校验物料设置是否存在相同的：供应组织+物料+仓库+库存索引；供应物料+优先级
     *
     * @param dataEntity
     * @param i
     */
    private void checkStockSupplyMateriaSet(DynamicObject dataEntity, int i) {
        // 可供应物料信息：供应组织+物料+仓库+库存索引；供应物料+优先级
        Map<String, String> orgRowMap = new HashMap<>(16);
        // rowMap collects repeats by organization, material, warehouse and stock index. orgRowMap
        // collects repeats by material and priority.
        Map<String, String> rowMap = new HashMap<>(16);
        // 校验可供比例：供应组织+物料:物料+可供比例不能大于1。
        Map<String, String> scaleMap = new HashMap<>(16);
        DynamicObjectCollection material = dataEntity.getDynamicObjectCollection("materialsetup");
        // Rows missing either the supply organization or the material stay out of all three maps,
        // so they produce no duplicate or ratio messages here.
        if (material.size() > 0) {
            for (DynamicObject dynamicObject : material) {
                if (dynamicObject.getDynamicObject("materialorg") != null
                        && dynamicObject.getDynamicObject("materiel") != null) {
                    // 获得可供应物料信息：供应组织+物料+仓库+库存索引
                    getMaterialSamePriorityData(dynamicObject, rowMap, true);
                    // 获得可供应物料信息：供应物料+优先级
                    getMaterialSamePriorityData(dynamicObject, orgRowMap, false);
                    // 获得可供应物料信息：供应组织+供应物料
                    getMaterialScale(dynamicObject, scaleMap);
                }

            }
        }
        // Signs "1" and "2" with the entity name "materialsetup" select the material duplicate-row
        // message and the material-priority message in checkSamePriorityData.
        checkSamePriorityData(i, rowMap, "1", "materialsetup",dataEntity);
        checkSamePriorityData(i, orgRowMap, "2", "materialsetup",dataEntity);
        // The ratio check uses the sums gathered above and also compares them with the sums of
        // other enabled node details in the database.
        checkMaterialScale(i, scaleMap,dataEntity);
    }

    /**
     * Sums stockratio per supply organization and material key and stores "sum||seqs||ids" so that
     * the sum, the row sequences and the row ids travel in one string. Example: rows seq 1 (0.6,
     * id 100) and seq 3 (0.5, id 101) with the same key end as "1.1||1,3||100,101".
     */
    private void getMaterialScale(DynamicObject dynamicObject, Map<String, String> scaleMap) {
        String materialOrgId = dynamicObject.getDynamicObject("materialorg").getString("id");
        String materialId = dynamicObject.getDynamicObject("materiel").getString("id");
        String key = materialOrgId + "," + materialId;
        BigDecimal stockratio = dynamicObject.getBigDecimal("stockratio");
        String seq = dynamicObject.getString("seq");
        String id = dynamicObject.getString("id");
        if (scaleMap.containsKey(key)) {
            String value = scaleMap.get(key);
            // The separator is escaped because "|" is a regex metacharacter. The split yields the
            // sum, the rows and the ids at positions 0, 1 and 2.
            String[] split = value.split("\\|\\|");
            stockratio = stockratio.add(new BigDecimal(split[0]));
            String row = split[1] + "," + seq;
            id = split[2] + "," + id;
            value = stockratio + "||" + row + "||" + id;
            scaleMap.put(key, value);
        } else {
            scaleMap.put(key, stockratio + "||" + seq + "||" + id);
        }
    }

    /**
     * 过滤获得所有的可供应物料和供应组织
     *
     * @param scaleMap
     * @param dataEntity
     * @return
     */
    private QFilter[] getAllMateriaAndOrgFilter(Map<String, String> scaleMap, DynamicObject dataEntity) {
        List<Long> materialList = new ArrayList<>(16);
        List<Long> materielOrgList = new ArrayList<>(16);
        for (Map.Entry<String, String> mapEntry : scaleMap.entrySet()) {
            // 供应组织+物料
            String key = mapEntry.getKey();
            // Keys are "orgId,materialId", so index 0 is parsed as the organization and index 1 as
            // the material; parseLong requires both ids to be numeric.
            String[] split = key.split(",");
            materielOrgList.add(Long.parseLong(split[0]));
            materialList.add(Long.parseLong(split[1]));
        }

        // Excluding the current node's id keeps its own rows out of the other nodes' totals,
        // because its sums are already in scaleMap.
        QFilter isNotMineqfilter = new QFilter("id", "!=", dataEntity.getLong("id"));
        // Organizations and materials are filtered as two independent lists, so a row can match
        // with the organization of one key and the material of another. getOtherScaleData regroups
        // rows by their own key, and only keys from scaleMap are looked up later.
        QFilter qfilter = new QFilter("materialsetup.materialorg.id", "in", materielOrgList);
        QFilter mfilter = new QFilter("materialsetup.materiel.id", "in", materialList);
        QFilter enablefilter = new QFilter("enable", "=", "1");
        return new QFilter[]{qfilter, mfilter, enablefilter, isNotMineqfilter};
    }

    /**
     * 获得所有组织+物料数据
     *
     * @param qFilters
     * @param otherscaleMap
     */
    private void getOtherScaleData(QFilter[] qFilters, Map<String, String> otherscaleMap) {
        // 其他组织+物料的可供比例进行总和
        DynamicObjectCollection materials = QueryServiceHelper
                .query("mrp_nodedetails", "id,materialsetup.materialorg.id,materialsetup.materiel.id,materialsetup.stockratio",
                        qFilters);
        // Querying entry fields returns one row per materialsetup entry, each carrying its header
        // id. The row's ratio is added to the total for its organization and material key, and the
        // header id is appended, giving values such as "0.7||200,201".
        for (DynamicObject material : materials) {
            String materialorgId = material.getString("materialsetup.materialorg.id");
            String materielId = material.getString("materialsetup.materiel.id");
            String key = materialorgId+ "," +materielId;
            BigDecimal bigDecimal = material.getBigDecimal("materialsetup.stockratio");
            String id = material.getString("id");
            if (otherscaleMap.containsKey(key)) {
                String value = otherscaleMap.get(key);
                String[] split = value.split("\\|\\|");
                // The earlier total is parsed back from its text form before the new ratio is
                // added, so the sum stays exact in BigDecimal.
                bigDecimal = bigDecimal.add(new BigDecimal(split[0]));
                id = split[1] + "," + id;
                value = bigDecimal + "||" + id;
                otherscaleMap.put(key, value);
            }
            // After the merge branch this put writes the same updated sum and ids again. A key
            // seen once or many times therefore ends as "sum||ids".
            otherscaleMap.put(key, bigDecimal + "||" + id);

        }
    }

    /**
     * 校验：库存供应组织+物料+行：行的可供比例不能大于1。
     * 和其他供需其他行进行比较，组织+物料+其他行：所有行的可供比例加起来不能大于1。
     * @param i 继承i索引
     * @param scaleMap 可供比例，Key：组织+物料。value；可供比例||行||行ID
     * @param dataEntity
     */
    private void checkMaterialScale(int i, Map<String, String> scaleMap, DynamicObject dataEntity) {
        // 记录其他供需关系的可供比例
        Map<String, String> otherscaleMap = new HashMap<>(8);
        // 当前供需需求组织+编码
        Map<String, String> demandorgNameAndNumber = getDemandorgNameAndNumber(dataEntity);
        // Name and number come from demandorg, or from stockdemandorg when demandorg is empty, and
        // are blank when both are empty.
        String demandorgName = demandorgNameAndNumber.get("name");
        String demandorgNumber = demandorgNameAndNumber.get("number");
        // 获得其他供需关系下的供应组织+物料
        QFilter[] qFilters = getAllMateriaAndOrgFilter(scaleMap, dataEntity);
        // 获得其他组织+物料可供比例
        getOtherScaleData(qFilters, otherscaleMap);
        // 校验当前供需关系的组织+物料+可供比例大于1
        for (Map.Entry<String, String> mapEntry : scaleMap.entrySet()) {
            String key = mapEntry.getKey();
            String value = mapEntry.getValue();
            String[] split = value.split("\\|\\|");
            // split[0] is the current node's summed ratio for this key, split[1] its row sequences
            // and split[2] its row ids.
            BigDecimal bigDecimal = new BigDecimal(split[0]);
            // 当前供需自身相同的组织+物料的可供比例大于1
            if (bigDecimal.compareTo(BigDecimal.ONE) > 0) {
                this.addErrorMessage(this.dataEntities[i], String.format(
                        ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中特殊物料供应设置第%3$s行可供应比例数值相加为%4$s,该值大于1,请处理行。",
                                "MultiOrgSupdemValidator_46", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                        demandorgNumber, split[1], split[0]));
                continue;
            }
            // 判断其他供需关系是否存在相同组织+物料
            if (otherscaleMap.containsKey(key)) {
                String otherValue = otherscaleMap.get(key);
                String[] split1 = otherValue.split("\\|\\|");
                // 校验：存在与其他供需相同库存组织组织+物料+行重复行 -> 校验其他供需自身的可供比例是否大于1，大于1则提示
                List<String> idList = new ArrayList<>(Arrays.asList(split1[1].split(",")));
                // If that id appears among the other ids, only the other side's own total is
                // compared with 1; otherwise the current sum is added to that total first.
                if (idList.contains(split[2].split(",")[0])) {
                    if (new BigDecimal(split1[0]).compareTo(BigDecimal.ONE) > 0) {
                        this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中特殊物料供应设置第%3$s行库存组织+物料的各项库存可供比例之和为%4$s,该值大于1,请处理行。",
                                        "MultiOrgSupdemValidator_47", "mpscmm-msplan-opplugin", new Object[0]),
                                demandorgName, demandorgNumber, split[1], split1[0]));
                    }
                } else {
                    // other -->供应+物料相同，行不同，则校验值。
                    BigDecimal Scale = new BigDecimal(split1[0]).add(bigDecimal);
                    if (Scale.compareTo(BigDecimal.ONE) > 0) {
                        this.addErrorMessage(this.dataEntities[i], String.format(
                                ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中特殊物料供应设置第%3$s行库存组织+物料的各项库存可供比例之和为%4$s,该值大于1,请处理行。",
                                        "MultiOrgSupdemValidator_47", "mpscmm-msplan-opplugin", new Object[0]),
                                demandorgName, demandorgNumber, split[1], Scale.setScale(2, RoundingMode.HALF_UP)));

                    }
                }
            }

        }

    }

    /**
     * @param dynamicObject 可供应物料行
     * @param rowMap
     * @param isDim         true:供应组织+物料+仓库+库存索引；false：供应物料+优先级
     */
    private void getMaterialSamePriorityData(DynamicObject dynamicObject, Map<String, String> rowMap, boolean isDim) {
        String materialId = dynamicObject.getDynamicObject("materiel").getString("id");
        String key = "";
        // With isDim, a missing warehouse or stock index becomes an empty segment, giving keys
        // such as "10,20,,", so two rows that both leave them empty still collide.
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
            // Without isDim the key is the material id and the prioritylevel text, for example
            // "20,1", so one material cannot appear twice at the same priority.
            String supplypriority = dynamicObject.getString("prioritylevel");
            key = materialId + "," + supplypriority;
        }
        String seq = dynamicObject.getString("seq");
        // 当前键是否已存在------>存在重复行
        if (rowMap.containsKey(key)) {
            seq = rowMap.get(key) + "," + seq;
            rowMap.put(key, seq);
            if (!rowMap.containsKey("isSame")) {
                rowMap.put("isSame", "1");
            }
        }
        // Writes either the first seq or the joined list. The put inside the branch above writes
        // the same value, so the result does not change.
        rowMap.put(key, seq);

    }

    /**
     * 校验仓库设置信息是否正确：
     * 当仓库设置为全部仓库时，仓库设置信息不应该有值，否则报错。
     * 当仓库设置为指定仓库时，仓库设置信息必录
     * 仓库设置信息中不允许重复行，否则报错
     *
     * @param dataEntity 当前对象
     * @param i          索引
     */

    private void checkStockSupplyStockSet(DynamicObject dataEntity, int i) {
        Map<String, String> demandorgNameAndNumber = getDemandorgNameAndNumber(dataEntity);
        String demandorgNumber = demandorgNameAndNumber.get("number");
        String demandorgName = demandorgNameAndNumber.get("name");

        DynamicObjectCollection stocks = dataEntity.getDynamicObjectCollection("stocksetupentryentity");
        Map<String, String> orgRowMap = new HashMap<>(16);
        Map<String, String> rowMap = new HashMap<>(16);
        // 当前仓库设置情况
        String setup = "";
        // A null stocksetup leaves setup blank, which the branches below treat like any value
        // other than "1".
        if (dataEntity.get("stocksetup") != null) {
            setup = dataEntity.getString("stocksetup");
        }

        // With stocksetup "1" (all warehouses, per the message) the warehouse rows must be empty.
        // Any other value needs at least one row and checks each row. Setup "1" with no rows
        // passes without a message.
        if (stocks != null && stocks.size() > 0 && "1".equals(setup)) {
            this.addErrorMessage(this.dataEntities[i], String
                    .format(ResManager.loadKDString("当仓库设置选项为全部仓库时，不允许仓库设置下有值。", "MultiOrgSupdemValidator_6",
                            "mpscmm-msplan-opplugin", new Object[0])));
        } else if (!"1".equals(setup) && (stocks == null || stocks.size() == 0)) {
            this.addErrorMessage(this.dataEntities[i], String
                    .format(ResManager.loadKDString("请设置库存供应策略需求组织：%1$s（%2$s）仓库设置的值。", "MultiOrgSupdemValidator_37",
                            "mpscmm-msplan-opplugin", new Object[0]), demandorgNumber, demandorgName));

        } else if (!"1".equals(setup)) {
            for (DynamicObject stock : stocks) {
                // A missing organization and a missing warehouse number are reported separately,
                // each with the row's seq. A row lacking either stays out of the duplicate maps,
                // because both keys read those ids.
                if (stock.get("stockorg") == null) {
                    this.addErrorMessage(this.dataEntities[i], String
                            .format(ResManager.loadKDString("库存供应策略仓库设置中第%s行的库存组织为空。",
                                    "MultiOrgSupdemValidator_8", "mpscmm-msplan-opplugin", new Object[0]),
                                    stock.getInt("seq")));
                }
                if (stock.get("stocknumber") == null) {
                    this.addErrorMessage(this.dataEntities[i], String
                            .format(ResManager.loadKDString("库存供应策略仓库设置中第%s行的仓库编码为空。",
                                    "MultiOrgSupdemValidator_9", "mpscmm-msplan-opplugin", new Object[0]),
                                    stock.getInt("seq")));
                }
                if (stock.get("stockorg") != null && stock.get("stocknumber") != null) {
                    // 存放库存组织+仓库，或存放库存组织+优先级
                    getStockSamePriorityData(stock, rowMap, true);
                    getStockSamePriorityData(stock, orgRowMap, false);
                }
            }

        }
        // When a branch above reports instead of filling the maps, they stay empty and carry no
        // "isSame" marker, so these calls add nothing. Signs "2" and "3" with the organization
        // entity name select the warehouse duplicate-row and warehouse-priority messages.
        checkSamePriorityData(i, rowMap, "2", "stocksorgentrentryentity",dataEntity);
        checkSamePriorityData(i, orgRowMap, "3", "stocksorgentrentryentity",dataEntity);
    }


    // 如果相同，将行记录记录下并用逗号分隔开

    /**
     * @param stock 仓库设置行
     * @param rowMap
     * @param isDim true:库存组织+仓库+库存索引；false：库存组织+优先级
     */

    private void getStockSamePriorityData(DynamicObject stock, Map<String, String> rowMap, boolean isDim) {
        // Accumulates like getMaterialSamePriorityData, with keys "orgId,warehouseId,indexId" or
        // "orgId,priority". Callers pass only rows whose stockorg and stocknumber are set, because
        // their ids are read without a null test.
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
        // 当前键是否已存在------>存在重复行
        if (rowMap.containsKey(key)) {
            // Example: rows 1 and 4 with the same organization and priority end as "1,4", and the
            // first repeat adds the "isSame" marker.
            seq = rowMap.get(key) + "," + seq;
            if (!rowMap.containsKey("isSame")) {
                rowMap.put("isSame", "1");
            }
        }
        rowMap.put(key, seq);

    }

    /**
     * 获得相同优先级对应的行序列
     *
     * @param stockOrg
     * @param rowMap   key: 优先级，value: 行
     */
    private void getSamePriorityData(DynamicObject stockOrg, Map<String, String> rowMap) {
        // The key is the priority value alone, so any two organization rows with the same priority
        // collide whatever their storage organizations. The value is the comma-joined seq list
        // used by the other collectors.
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
     * 校验组织设置数据正确性：
     * 1.不允许库存组织为空、库存可供比例为空。
     * 2.记录优先级重复的行
     *
     * @param dataEntity
     * @param i
     * @return 如果组织设置没有值，返回rowMap中有 isContinue 标志。
     */
    private Map<String, String> checkStockSupplyOrgSet(DynamicObject dataEntity, int i) {
        Map<String, String> demandorgNameAndNumber = getDemandorgNameAndNumber(dataEntity);
        String demandorgNumber = demandorgNameAndNumber.get("number");
        String demandorgName = demandorgNameAndNumber.get("name");
        // 优先级-行
        Map<String, String> rowMap = new HashMap<>(16);
        DynamicObjectCollection stocksOrg = dataEntity.getDynamicObjectCollection("stocksorgentrentryentity");
        if (stocksOrg.size() > 0) {
            for (DynamicObject stockOrg : stocksOrg) {
                // A row without a storage organization is reported and kept out of the priority
                // map, so it cannot also appear as a priority duplicate. The stockscale check
                // below still runs for every row.
                if (stockOrg.getDynamicObject("storageorg") == null) {
                    this.addErrorMessage(this.dataEntities[i], String
                            .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）组织设置中第%3$s行的库存组织为空。",
                                            "MultiOrgSupdemValidator_10", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                    demandorgNumber, stockOrg.getInt("seq")));

                } else {
                    // 组织行
                    getSamePriorityData(stockOrg, rowMap);
                }

                if (stockOrg.get("stockscale") == null) {
                    this.addErrorMessage(this.dataEntities[i], String
                            .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）组织设置中第%3$s行的库存可供比例为空。",
                                            "MultiOrgSupdemValidator_48", "mpscmm-msplan-opplugin", new Object[0]),
                                    demandorgName, demandorgNumber, stockOrg.getInt("seq")));

                }
            }
        } else {
            this.addErrorMessage(this.dataEntities[i], String
                    .format(ResManager.loadKDString("请设置库存供应策略需求组织：%1$s（%2$s）组织设置的值。",
                            "MultiOrgSupdemValidator_38", "mpscmm-msplan-opplugin", new Object[0]), demandorgNumber,
                            demandorgName));
            // The "isContinue" entry tells checkData to skip the priority, warehouse and material
            // checks for this node, because the empty organization setup has already been
            // reported.
            rowMap.put("isContinue", "1");
        }
        return rowMap;
    }

    /**
     * rowMap 中存在isSame标识，表明存在重复行，按分录和标识分别提示重复行。
     *
     * @param i          索引
     * @param rowMap     key: 重复判断键
     *                   value:行，用逗号将存在重复行的拼接起来
     * @param sign       重复类型标识
     * @param entitySign
     */
    private void checkSamePriorityData(int i, Map<String, String> rowMap, String sign, String entitySign,DynamicObject dataEntity) {
        // Without the "isSame" marker no key holds more than one row, so the method returns
        // without reading the demand organization.
        if (rowMap.containsKey("isSame")) {
            Map<String, String> demandorgNameAndNumber = getDemandorgNameAndNumber(dataEntity);
            String demandorgName = demandorgNameAndNumber.get("name");
            String demandorgNumber = demandorgNameAndNumber.get("number");
            for (Map.Entry<String, String> mapEntry : rowMap.entrySet()) {
                if ("isSame".equals(mapEntry.getKey())) {
                    continue;
                }
                String value = mapEntry.getValue();
                // Only values containing a comma, meaning two or more seqs, are duplicates;
                // single-row keys are ignored. The whole joined string, such as "2,5", is placed
                // in the message.
                if (value.contains(",")) {
                    // 仓库设置信息：
                    if ("stocksorgentrentryentity".equals(entitySign)) {
                        if ("1".equals(sign)) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s），组织设置第“%3$s”行优先级重复，请处理。",
                                                    "MultiOrgSupdemValidator_13", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, value));
                        } else if ("2".equals(sign)) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中仓库设置第“%3$s”行存在重复行，请处理。",
                                                    "MultiOrgSupdemValidator_14", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, value));
                        } else if ("3".equals(sign)) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中仓库设置第%3$s行优先级重复，请处理。",
                                                    "MultiOrgSupdemValidator_15", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, value));
                        }
                    } else {
                        if ("1".equals(sign)) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中物料设置第“%3$s”行存在重复行，请处理。",
                                                    "MultiOrgSupdemValidator_16", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, value));
                        } else if ("2".equals(sign)) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("库存供应策略需求组织：%1$s（%2$s）中物料设置第%3$s行物料和优先级重复，请处理。",
                                                    "MultiOrgSupdemValidator_17", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, value));
                        }
                    }

                }
            }
        }
    }

    /**
     * 校验参与MRP的库存类型和库存状态是否填写
     *
     * @param dataEntity
     * @param i
     */

    private void checkStockTypeAndStockStatus(DynamicObject dataEntity, int i) {
        Map<String, String> demandorgNameAndNumber = getDemandorgNameAndNumber(dataEntity);
        // Both fields are cast directly, so they must hold MulBasedataDynamicObjectCollection
        // values. An empty selection in either field adds its own message, so one node can get
        // both.
        MulBasedataDynamicObjectCollection stocktype = (MulBasedataDynamicObjectCollection) dataEntity.get("stocktype");
        MulBasedataDynamicObjectCollection stockstatus = (MulBasedataDynamicObjectCollection) dataEntity.get("stockstatus");
        if (stocktype.size() == 0) {
            this.addErrorMessage(this.dataEntities[i], String
                    .format(ResManager.loadKDString("请填写库存供应策略需求组织为%s参与MRP库存类型的值。",
                            "MultiOrgSupdemValidator_18", "mpscmm-msplan-opplugin", new Object[0]), demandorgNameAndNumber.get("name")));
        }
        if (stockstatus.size() == 0) {
            this.addErrorMessage(this.dataEntities[i], String
                    .format(ResManager.loadKDString("请填写库存供应策略需求组织为%s参与MRP库存状态的值。",
                            "MultiOrgSupdemValidator_49", "mpscmm-msplan-opplugin", new Object[0]), demandorgNameAndNumber.get("name")));
        }
    }

    /**
     * @param dataEntity 当前库存供应策略单据
     * @return 返回当前需求组织的name和number
     */
    private Map<String, String> getDemandorgNameAndNumber(DynamicObject dataEntity) {
        Map<String, String> map = new HashMap<>(8);
        String demandorgNumber = "";
        String demandorgName = "";
        DynamicObject demandorg = dataEntity.getDynamicObject("demandorg");
        DynamicObject stockdemandorg = dataEntity.getDynamicObject("stockdemandorg");
        // demandorg takes precedence over stockdemandorg. Callers always get both keys, holding
        // empty strings when neither organization is set.
        if (demandorg != null) {
            demandorgNumber = demandorg.getString("number");
            demandorgName = demandorg.getString("name");
        } else {
            if (stockdemandorg != null) {
                demandorgNumber = stockdemandorg.getString("number");
                demandorgName = stockdemandorg.getString("name");
            }
        }
        map.put("name", demandorgName);
        map.put("number", demandorgNumber);
        return map;
    }

    /**
     * 获得所有分录根据供应组织分组的分组
     *
     * @param dataEntity
     * @return
     */
    private Map<String, Map<String, List<DynamicObject>>> getAllSortEntity(DynamicObject dataEntity) {

        // 所有分录根据供应组织分组的
        Map<String, Map<String, List<DynamicObject>>> sortMap = new HashMap<>(16);

        // 获得特殊物料设置分录和可供应组织分录
        DynamicObjectCollection materialentryentity = dataEntity.getDynamicObjectCollection("materialentryentity");
        // Both entries are grouped in one map keyed by "groupId,groupName". Its inner map holds
        // material rows under "material" and supply rows under "supply", so a group missing one
        // side can be detected.
        DynamicObjectCollection supplyorgentryentity = dataEntity.getDynamicObjectCollection("supplyorgentryentity");

        // 填充物料设置分录
        putValueToMap(sortMap, materialentryentity, "material", "msupplyorggroup");
        // 填充供应组织分录
        putValueToMap(sortMap, supplyorgentryentity, "supply", "ssupplyorggroup");
        return sortMap;
    }

    /**
     * 将 特殊物料设置分录和可供应组织分录 根据：组织和组织名称进行分组。
     * 并将物料设置和可供应组织分录的行存在同一组织，分别将分录存在对应的map中。
     * 遇到分组为空的行时停止填充。
     *
     * @param sortMap          整体map
     * @param dynamicObjects   物料或供应组数据
     * @param sign             物料或供应组织标识
     * @param materialsupplyws 分组字段标识
     */
    private void putValueToMap(Map<String, Map<String, List<DynamicObject>>> sortMap,
                               DynamicObjectCollection dynamicObjects, String sign, String materialsupplyws) {
        for (DynamicObject material : dynamicObjects) {
            DynamicObject msupplyorggroup = material.getDynamicObject(materialsupplyws);
            // return leaves the whole method, so rows after the first ungrouped row of this entry
            // are never grouped or checked. The other entry is grouped by its own call and is not
            // affected.
            if (msupplyorggroup == null) {
                return;
            }
            String id = msupplyorggroup.getString("id");
            String name = msupplyorggroup.getString("name");
            // The name is part of the key so that checkSpecialMaterialSet can recover it with
            // split(",")[1] for its messages.
            String key = id + "," + name;
            // Inner maps and lists are created on first use: a new group gets a map holding only
            // this sign, and a second sign for the same group adds its own list.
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
     * 校验：特殊物料设置：物料设置、供应组织+供应规则、供应比例不能为空。
     *
     * @param i
     */
    private void checkSpecialMaterialSet(DynamicObject dataEntity, int i) {
        DynamicObject demandorg = dataEntity.getDynamicObject("demandorg");
        // Nodes without demandorg skip the special material check entirely, including nodes that
        // only have a stock demand organization.
        if (demandorg == null) {
            return;
        }
        // 校验供应网络需求组织：*（*），特殊物料设置*分组中第*行的物料设置物料为空。
        //               供应网络需求组织：*（*），特殊物料设置*分组中第*行的供应规则为空。
        String demandorgNumber = dataEntity.getDynamicObject("demandorg").getString("number");
        String demandorgName = dataEntity.getDynamicObject("demandorg").getString("name");

        // 所有分录根据供应组织分组的
        Map<String, Map<String, List<DynamicObject>>> sortMap = getAllSortEntity(dataEntity);
        for (Map.Entry<String, Map<String, List<DynamicObject>>> mapEntrys : sortMap.entrySet()) {
            String key = mapEntrys.getKey();
            // The group name used in the messages is the second segment of the "id,name" key.
            String name = key.split(",")[1];
            Map<String, List<DynamicObject>> value = mapEntrys.getValue();

            List<DynamicObject> materialList = value.get("material");
            List<DynamicObject> supplyList = value.get("supply");
            // A group with material rows must also have supply rows. If it has none, one message
            // is added and continue skips the row checks for that group.
            if (materialList != null && materialList.size() > 0) {
                // 供应组织分录没有当前分组对应的，则给出提示
                if (supplyList == null || supplyList.size() <= 0) {
                    this.addErrorMessage(this.dataEntities[i], String
                            .format(ResManager.loadKDString("请设置供应网络需求组织：%1$s（%2$s）中特殊物料供应设置%3$s分组供应组织表的值。",
                                    "MultiOrgSupdemValidator_24", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                    demandorgNumber, key.split(",")[1]));
                    continue;
                }
                // supplyRow counts rows within the group from 1, not the entry's seq, so messages
                // give the position inside the group; it is reset before the supply rows.
                int supplyRow = 1;
                for (DynamicObject material : materialList) {
                    if (material.getDynamicObject("materialnumber") == null) {
                        this.addErrorMessage(this.dataEntities[i], String
                                .format(ResManager.loadKDString("供应网络需求组织：%1$s（%2$s）中特殊物料供应设置物料设置%3$s分组中第%4$s行的物料编码为空。",
                                        "MultiOrgSupdemValidator_50", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                        demandorgNumber, name, supplyRow));
                    }
                    supplyRow++;
                }
                supplyRow = 1;
                // 非默认供应组织
                for (DynamicObject supply : supplyList) {// 供应组织并不为空
                    if (supply.getDynamicObject("supplyorg") != null) {// 当前需求组织不等于供应组织，且供应规则为空，提示
                        // A supply organization whose number equals the demand organization's
                        // needs no rule. isEmpty treats null and "" alike.
                        if (!demandorgNumber.equals(supply.getDynamicObject("supplyorg").getString("number"))
                                && isEmpty(supply, "supplyrule")) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("供应网络需求组织：%1$s（%2$s）中特殊物料供应设置%3$s分组中第%4$s行的供应规则为空。", "MultiOrgSupdemValidator_51",
                                            "mpscmm-msplan-opplugin", new Object[0]), demandorgName, demandorgNumber, name,
                                            supplyRow));
                        }
                    } else {
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager.loadKDString(
                                        "供应网络需求组织：%1$s（%2$s）中特殊物料供应设置供应组织表%3$s分组中第%4$s行的供应组织为空。", "MultiOrgSupdemValidator_41",
                                        "mpscmm-msplan-opplugin", new Object[0]), demandorgName, demandorgNumber,
                                name, supplyRow));

                    }
                    // The supply proportion is checked on every row, including rows whose supply
                    // organization is empty.
                    if (supply.get("supplyproportion") == null) {
                        this.addErrorMessage(this.dataEntities[i],
                                String.format(ResManager.loadKDString("供应网络需求组织：%1$s（%2$s）中特殊物料供应设置供应组织表%3$s分组中第%4$s行的供应比例为空。",
                                                "MultiOrgSupdemValidator_42", "mpscmm-msplan-opplugin", new Object[0]),
                                        demandorgName, demandorgNumber, name, supplyRow));
                    }
                    supplyRow++;
                }

            } else {
                // 如物料为空，但是供应分录有值。给出提示
                if (supplyList.size() > 0) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("请设置供应网络需求组织：%1$s（%2$s）中特殊物料供应设置%3$s分组物料设置表的值。",
                                            "MultiOrgSupdemValidator_25", "mpscmm-msplan-opplugin", new Object[0]),
                                    demandorgName, demandorgNumber, key.split(",")[1]));
                }
            }
        }
    }

    /**
     * @param defaultsupply 当前需求组织
     * @param supplyrule    默认/特殊物料供应设置页签字段标识
     * @return 为空返回true, 反之返回false。
     */
    public Boolean isEmpty(DynamicObject defaultsupply, String supplyrule) {
        // Returns true for a null or empty string and false otherwise; a string of spaces counts
        // as not empty.
        if (defaultsupply.getString(supplyrule) != null && !defaultsupply.getString(supplyrule).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 校验默认供应优先的供应组织是否为空。如不为空，校验供应规则。
     *
     * @param dataEntity 当前对象
     * @param i          索引
     * @param sign       defaultsupply：默认供应优先页签字段标识
     *                   supplyorgentryentity：特殊物料供应页签供应组织表字段标识
     */
    private void checkSupplyOrgEqualsDemandOrg(DynamicObject dataEntity, int i, String sign, String supplyorg,
                                               String supplyrule) {
        // checkData passes the default supply entry with its organization and rule fields. The
        // demand number comes from getDemandorgNameAndNumber, so it can be the stock demand
        // organization's number when demandorg is empty.
        Map<String, String> demandorgNameAndNumber = getDemandorgNameAndNumber(dataEntity);
        String demandorgNumber = demandorgNameAndNumber.get("number");
        String demandorgName = demandorgNameAndNumber.get("name");
        DynamicObjectCollection supplys = dataEntity.getDynamicObjectCollection(sign);

        if (supplys.size() > 0) {
            // Running total of supplyratio over the default supply rows. A row with a null ratio
            // is reported and adds nothing.
            BigDecimal bigDecimal = BigDecimal.ZERO;
            for (DynamicObject supply : supplys) {
                // 供应组织并不为空
                if (supply.getDynamicObject(supplyorg) != null) {
                    // 当前需求组织不等于供应组织，且供应规则为空，提示
                    if (!demandorgNumber.equals(supply.getDynamicObject(supplyorg).getString("number"))
                            && isEmpty(supply, supplyrule)) {
                        // The sign chooses between the default supply wording and the special
                        // material wording; both cite the row's own seq.
                        if ("defaultsupply".equals(sign)) {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("供应网络需求组织：%1$s（%2$s），默认供应设置第%3$s行的供应规则为空。",
                                                    "MultiOrgSupdemValidator_26", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, supply.getInt("seq")));
                        } else {
                            this.addErrorMessage(this.dataEntities[i], String
                                    .format(ResManager.loadKDString("供应网络需求组织：%1$s（%2$s）中特殊物料供应设置第%3$s行的供应规则为空。",
                                                    "MultiOrgSupdemValidator_27", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                            demandorgNumber, supply.getInt("seq")));
                        }
                    }
                    // 供应组织为空
                } else {
                    // For the default supply entry, a row without an organization is accepted;
                    // only other entries report it.
                    if (!"defaultsupply".equals(sign)) {
                        this.addErrorMessage(this.dataEntities[i], String
                                .format(ResManager.loadKDString("供应网络需求组织：%1$s（%2$s），特殊物料供应设置第%3$s行的供应组织为空。",
                                                "MultiOrgSupdemValidator_28", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                        demandorgNumber, supply.getInt("seq")));
                    }
                }

                // 默认供应~供应比例校验
                if ("defaultsupply".equals(sign)) {
                    // 校验供应比例
                    if (supply.get("supplyratio") == null) {
                        this.addErrorMessage(this.dataEntities[i], String
                                .format(ResManager.loadKDString("供应网络需求组织为：%1$s（%2$s）中默认供应设置第%3$s行的供应比例为空。",
                                                "MultiOrgSupdemValidator_52", "mpscmm-msplan-opplugin", new Object[0]), demandorgName,
                                        demandorgNumber, supply.getInt("seq")));
                    } else {
                        bigDecimal = bigDecimal.add(supply.getBigDecimal("supplyratio"));
                    }
                }

            }
            // The default ratios must total exactly 1 under compareTo. 0.6 and 0.4 (sum 1.0) pass,
            // while 0.5 and 0.4 (0.9) or 0.7 and 0.4 (1.1) each add one message for the node.
            if (bigDecimal.compareTo(BigDecimal.ONE) != 0) {
                this.addErrorMessage(this.dataEntities[i], String.format(
                        ResManager.loadKDString("供应网络需求组织：%1$s（%2$s）中默认供应设置的供应比例之和不为1。", "MultiOrgSupdemValidator_30",
                                "mpscmm-msplan-opplugin", new Object[0]), demandorgName, demandorgNumber));
            }

        } else {
            // With no rows, the default entry is an error only when the app number is "mrp". Any
            // other entry is always an error when empty.
            if ("defaultsupply".equals(sign)) {
                if ("mrp".equals(getAppId())) {
                    this.addErrorMessage(this.dataEntities[i],
                            String.format(ResManager.loadKDString("请设置需求组织：%1$s（%2$s）对应的供应网络的值。",
                                    "MultiOrgSupdemValidator_53", "mpscmm-msplan-opplugin", new Object[0]), demandorgNumber,
                                    demandorgName));
                }
            } else {
                this.addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("请设置供应网络需求组织：%1$s（%2$s）中特殊物料供应设置供应组织表的值。",
                                "MultiOrgSupdemValidator_54", "mpscmm-msplan-opplugin", new Object[0]), demandorgNumber,
                                demandorgName));
            }
        }
    }
}
