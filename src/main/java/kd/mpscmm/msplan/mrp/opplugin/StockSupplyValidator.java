/*
 * Checks stock supply policy bills on save and submit and records each problem as an error message
 * on the bill instead of throwing. validate goes through each data entity. It first checks the
 * warehouse entry against the stocksetup option, the organization entry and the warehouse setup
 * table. It then runs the organization, warehouse and material duplicate checks, and finally the
 * stock type and stock status duplicate checks. Every duplicate check groups row seq numbers in a
 * map keyed by field ids, and each group with two or more rows yields one message listing those
 * seq numbers. The material check also adds up stock ratios per organization and material across
 * this bill and other saved bills, and flags any sum above 1.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存供应策略单的保存、提交操作校验类
 */
public class StockSupplyValidator extends AbstractValidator {

    /**
     * Operation keys compared with getOperateKey(); any other operation passes through validate
     * without a single check.
     */
    public static final String Save = "save";

    public static final String Submit = "submit";


    /**
     * Warehouse entry fields passed to verifyFieldsMessage. The last one is read as the priority
     * with getInt, and the first one is joined with the priority to form the priority key, so the
     * order matters.
     */
    public static final String[] stockname = {
            "stockorg",
            "stocknumber",
            "stockindex",
            "supplypriority"};

    /**
     * Material entry fields in the same layout: the first four form the uniqueness key, and the
     * last is the priority paired with materiel.
     */
    public static final String[] materialname = {
            "materiel",
            "materialorg",
            "stock",
            "stockindexs",
            "prioritylevel"
    };

    @Override
    public void validate() {
        //获取操作
        String operate = getOperateKey();
        // Operations are matched by exact, case-sensitive string equality.
        if (Save.equals(operate) || Submit.equals(operate)) {
            //获取全部的数据包实体
            ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                //获取单据数据包
                DynamicObject dyn = obj.getDataEntity();

                //当仓库设置选项为全部仓库时，不允许仓库设置分录下有值
                DynamicObjectCollection stocks = dyn.getDynamicObjectCollection("stocksetupentry");
                // A null stocksetup becomes the empty string here. It therefore falls into the
                // branches for values other than "1", which require warehouse rows.
                String setup = "";
                if (dyn.get("stocksetup") != null) {
                    setup = dyn.getString("stocksetup");
                }
                DynamicObjectCollection orgCollection = dyn.getDynamicObjectCollection("entryentity");

                //组织设置中的库存组织，专门用于判断仓库设置中的组织id是否在组织设置之中
                Set<Long> orgIds = new HashSet<>(orgCollection.size());
                // Collects the storage organization ids from the organization entry, skipping rows
                // with no organization. The warehouse rows below must use one of these ids.
                for (DynamicObject orgCol : orgCollection) {
                    DynamicObject org = orgCol.getDynamicObject("storageorg");
                    if (org != null){
                        orgIds.add(org.getLong("id"));
                    }
                }
                // The three branches are exclusive. With "1", any warehouse row is an error.
                // Otherwise an empty or null entry is an error, and a non-empty entry is checked
                // row by row.
                if (stocks != null && stocks.size() > 0 && "1".equals(setup)) {
                    addErrorMessage(obj, ResManager.loadKDString("当仓库设置选项为全部仓库时，不允许仓库设置下有值。",
                            "StockSupplyValidator_0", "mpscmm-msplan-opplugin", new Object[]{}));
                } else if (!"1".equals(setup) && (stocks == null || stocks.size() == 0)) {
                    addErrorMessage(obj, ResManager.loadKDString("当仓库设置选项不为全部仓库时，不允许仓库设置没有值。",
                            "StockSupplyValidator_1", "mpscmm-msplan-opplugin", new Object[]{}));
                } else if (!"1".equals(setup)) {
                    // Per row, the checks run in order and only the first failure is reported:
                    // missing organization, organization not in the organization entry, missing
                    // warehouse, then the database lookup.
                    for (DynamicObject stock : stocks) {
                        DynamicObject stockorg = stock.getDynamicObject("stockorg");
                        DynamicObject stocknumber = stock.getDynamicObject("stocknumber");
                        if (stockorg == null){
                            addErrorMessage(obj, String.format(ResManager.loadKDString("仓库设置分录的第%s行的库存组织不允许为空。",
                                    "StockSupplyValidator_13", "mpscmm-msplan-opplugin", new Object[]{}),stock.getInt("seq")) );
                        } else if (!orgIds.contains(stockorg.getLong("id"))) {
                            addErrorMessage(obj, String.format(ResManager.loadKDString("仓库设置分录的第%s行的库存组织不在组织设置范围内。",
                                    "StockSupplyValidator_26", "mpscmm-msplan-opplugin", new Object[]{}),stock.getInt("seq")) );
                        } else if (stocknumber == null) {
                            addErrorMessage(obj, String.format(ResManager.loadKDString("仓库设置分录的第%s行的仓库编码不允许为空。",
                                    "StockSupplyValidator_28", "mpscmm-msplan-opplugin", new Object[]{}),stock.getInt("seq")));
                        } else {
                            // A warehouse qualifies only if it has a setup record for this
                            // organization with initstatus "B", enable "1" and startstatus "B".
                            // All three conditions are joined with and.
                            QFilter isinit = new QFilter("initstatus", "=", "B");
                            isinit.and(new QFilter("enable", "=", "1"));
                            isinit.and(new QFilter("startstatus", "=", "B"));
                            QFilter orgFilter = new QFilter("org", "=", stockorg.getLong("id"));
                            QFilter warehouseFilter = new QFilter("warehouse", "=", stocknumber.getLong("id"));

                            // One exists query is issued for each row that passes the earlier
                            // checks, so the number of queries grows with the number of warehouse
                            // rows.
                            if (!QueryServiceHelper.exists("im_warehousesetup", new QFilter[]{orgFilter,warehouseFilter,isinit})){
                                addErrorMessage(obj,
                                        String.format(ResManager.loadKDString("仓库设置分录的第%s行的仓库编码不是库存组织下已启用、已初始化的仓库。",
                                                "StockSupplyValidator_27", "mpscmm-msplan-opplugin", new Object[]{}),stock.getInt("seq")));

                            }
                        }
                    }
                }

                //组织设置-校验组织设置的组织是否重复;校验组织设置的优先级是否重复
                verifyOrgSetUp(obj, dyn);
                //校验库存组织,仓库,仓位设置唯一;当"库存设置"选项为"3"时,不校验优先级
                verifyStockSetUp(obj, dyn);
                //校验库存组织,物料,仓库,仓位设置唯一;校验物料+优先级唯一
                verifyMaterialSetUp(obj, dyn);

                //库存类型、库存状态分录中是否有重复数据
                DynamicObjectCollection typeCollection = dyn.getDynamicObjectCollection("stockstypeentity");
                // Each of the two collections is checked on its own: a duplicate is only reported
                // among rows of the same entry.
                DynamicObjectCollection statusCollection = dyn.getDynamicObjectCollection("entryentity2");

                verifyErrorMessage(obj, typeCollection, "stocktype.id",
                        ResManager.loadKDString("库存类型分录的第%s行存在有数据重复，请删除掉重复行。\n",
                                "StockSupplyValidator_15", "mpscmm-msplan-opplugin", new Object[]{}));

                verifyErrorMessage(obj, statusCollection, "stocktype1.id",
                        ResManager.loadKDString("库存状态分录的第%s行存在有数据重复，请删除掉重复行。\n",
                                "StockSupplyValidator_16", "mpscmm-msplan-opplugin", new Object[]{}));
            }
        }
    }

    /**
     * 组织设置-校验组织设置的组织是否重复;校验组织设置的优先级是否重复
     */

    public void verifyOrgSetUp(ExtendedDataEntity obj, DynamicObject dyn) {
        String objhtml = ResManager.loadKDString("组织设置第%s行库存组织重复,请处理重复行。\n",
                "StockSupplyValidator_17", "mpscmm-msplan-opplugin", new Object[]{});

        String integerhtml = ResManager.loadKDString("组织设置第%s行优先级重复,请处理重复行。\n",
                "StockSupplyValidator_18", "mpscmm-msplan-opplugin", new Object[]{});

        DynamicObjectCollection orgCollection = dyn.getDynamicObjectCollection("entryentity");

        // Both required flags are true, so the early-return branch in vertifyComboxMessage never
        // fires and every organization row is grouped. A row with no organization is grouped under
        // id 0, and duplicate priorities are checked across the whole entry.
        StringBuilder errorMessage = vertifyComboxMessage(orgCollection, "storageorg", "priority",
                objhtml, integerhtml, true, true);
        if (errorMessage.length() > 0) {
            this.addErrorMessage(obj, errorMessage.toString());
        }

    }

    /**
     * 校验库存组织,仓库,仓位设置唯一;当"库存设置"选项为"3"时,不校验优先级
     */
    public void verifyStockSetUp(ExtendedDataEntity obj, DynamicObject dyn) {

        String stockhtml = ResManager.loadKDString("仓库设置第%s行存在库存组织,仓库,仓位都相同,请处理重复行数据。\n",
                "StockSupplyValidator_19", "mpscmm-msplan-opplugin", new Object[]{});
        String stockprihtml = ResManager.loadKDString("仓库设置第%s行存在库存组织和优先级都相同,请处理重复行数据。\n",
                "StockSupplyValidator_20", "mpscmm-msplan-opplugin", new Object[]{});
        //仓库设置entry
        DynamicObjectCollection stockCollection = dyn.getDynamicObjectCollection("stocksetupentry");

        //库存设置
        String stocksetup = dyn.getString("stocksetup");

        // When stocksetup is "3", an empty priority message is passed, and verifyFieldsMessage
        // skips the blank message, so duplicate priorities go unreported. Duplicate organization,
        // warehouse and location combinations are still reported.
        StringBuilder errorMessage = verifyFieldsMessage(stockCollection, stockname,stockhtml,
                "3".equals(stocksetup) ? "" : stockprihtml,
                new Boolean[]{false, false, false, false});
        if (errorMessage.length() > 0) {
            this.addErrorMessage(obj, errorMessage.toString());
        }

    }

    /**
     * 校验库存组织,物料,仓库,仓位设置唯一;物料+库存组织是必录的;
     */
    public void verifyMaterialSetUp(ExtendedDataEntity obj, DynamicObject dyn) {
        String materialhtml = ResManager.loadKDString("物料设置第%s行存在库存组织,物料,仓库,仓位都相同,请处理重复行数据。\n",
                "StockSupplyValidator_21", "mpscmm-msplan-opplugin", new Object[]{});
        String materialprihtml = ResManager.loadKDString("物料设置置第%s行存在物料和优先级都相同,请处理重复行数据。\n",
                "StockSupplyValidator_22", "mpscmm-msplan-opplugin", new Object[]{});
        //物料设置
        DynamicObjectCollection materialCollection = dyn.getDynamicObjectCollection("materialsetup");

        // Only materiel and materialorg are flagged as required. If any row lacks either one,
        // verifyFieldsMessage returns before it appends anything, so no duplicate message is
        // produced for the whole entry.
        StringBuilder errorMessage = verifyFieldsMessage(materialCollection, materialname,materialhtml,
                materialprihtml, new Boolean[]{true, true, false, false, false});

        //校验库存组织+物料的库存可供比例之和是否超过1
        verifyScale(obj, dyn, materialCollection);

        if (errorMessage.length() > 0) {
            this.addErrorMessage(obj, errorMessage.toString());
        }
    }


    /**
     * 校验库存权重的和是否大于1
     */
    public void verifyScale(ExtendedDataEntity obj, DynamicObject dyn, DynamicObjectCollection materialCollection) {

        if (materialCollection != null) {
            //库存组织+物料:对应的权重
            Map<String, BigDecimal> materialScaleMap = new HashMap<>(materialCollection.size());

            //物料设置中的库存组织id集合
            Set<Long> orgSet = new HashSet<>(materialCollection.size());
            //物料id
            Set<Long> materialSet = new HashSet<>(materialCollection.size());
            // Rows missing an organization or a material are skipped. They add nothing to the key
            // sets or the ratio sums.
            for (DynamicObject materialDynObject : materialCollection) {
                if (materialDynObject.get("materialorg") == null || materialDynObject.get("materiel") == null) {
                    continue;
                } else {
                    DynamicObject materialOrg = materialDynObject.getDynamicObject("materialorg");
                    DynamicObject material = materialDynObject.getDynamicObject("materiel");

                    orgSet.add(materialOrg.getLong("id"));
                    materialSet.add(material.getLong("id"));

                    StringBuilder key = new StringBuilder();
                    // The key is organization id, a \1 character, then material id, for example
                    // "100\1200". queryAndCountScale and verifyMaterialScale build the same key,
                    // so all three must stay in the same format.
                    key.append(materialOrg.getLong("id")).append('\1').append(material.getLong("id"));
                    //权重
                    BigDecimal scale = materialDynObject.getBigDecimal("stockratio");
                    // Rows on this page with the same organization and material are summed. For
                    // example, ratios 0.3 and 0.4 give 0.7 for that key.
                    if (materialScaleMap.get(key.toString()) == null) {
                        materialScaleMap.put(key.toString(), scale);
                    } else {
                        BigDecimal newScale = materialScaleMap.get(key.toString());
                        scale = newScale.add(scale);
                        materialScaleMap.put(key.toString(), scale);
                    }
                }
            }
            //查询出其余单据中的数据,再跟本页面的数据加起来,判断是否大于了1
            verifyMaterialScale(obj, dyn, materialCollection, materialScaleMap, orgSet, materialSet);

        }

    }

    /**
     * 查询其余单据中相同库存组织+物料的库存可供比例,累加到本页面的数据上
     *
     * @param dyn:当前单据
     * @param materialScaleMap:本页面的   库存组织+物料编码:库存可供比例
     * @param orgSet:库存组织id集合
     * @param materialSet:物料id集合
     */
    private void queryAndCountScale(DynamicObject dyn, Map<String, BigDecimal> materialScaleMap, Set<Long> orgSet,
                                    Set<Long> materialSet) {
        // The organization and material filters are applied separately. Saved rows whose
        // organization and material each appear in the sets are therefore returned even when that
        // exact pair is not on this page. Such rows only add extra keys, which verifyMaterialScale
        // never reads.
        DynamicObjectCollection materials = QueryServiceHelper.query(
                "mrp_stocksupply_policy",
                "materialsetup.materialorg,materialsetup.materiel,materialsetup.stockratio",
                getmaterialfilters(dyn, orgSet, materialSet));
        //库存组织 + 物料:权重和
        // 遍历查询出来的所有数据，累加相同组织+物料的库存比例
        Iterator<DynamicObject> sit = materials.iterator();
        while (sit.hasNext()) {
            DynamicObject currentmaterial = sit.next();
            BigDecimal currentscale = currentmaterial.getBigDecimal(
                    "materialsetup.stockratio");
            // A returned row with no organization or material is keyed with 0 in that position, so
            // it cannot match a key built from a page row.
            Long orgId = 0L;
            Long materialId = 0L;

            if (currentmaterial.get("materialsetup.materialorg") != null) {
                orgId = currentmaterial.getLong("materialsetup.materialorg");
            }
            if (currentmaterial.get("materialsetup.materiel") != null) {
                materialId = currentmaterial.getLong("materialsetup.materiel");
            }
            StringBuilder comboxKey = new StringBuilder();
            comboxKey.append(orgId).append('\1').append(materialId);

            // Saved ratios are added on top of the page sums in place, so after this call the map
            // holds the totals across bills.
            if (materialScaleMap.get(comboxKey.toString()) != null) {
                BigDecimal materialScale = materialScaleMap.get(comboxKey.toString());

                BigDecimal resultScale = currentscale.add(materialScale);

                materialScaleMap.put(comboxKey.toString(), resultScale);
            } else {
                materialScaleMap.put(comboxKey.toString(), currentscale);
            }
        }
    }

    /**
     * Must run after verifyScale has filled the map and the id sets, because the query filters and
     * the page sums both come from them.
     */
    private void verifyMaterialScale(ExtendedDataEntity obj, DynamicObject dyn,
                                     DynamicObjectCollection materialCollection, Map<String, BigDecimal> materialScaleMap,
                                     Set<Long> orgSet, Set<Long> materialSet) {
        //计算出持久化的数据加上本页面的数据,库存组织+物料:库存权重和的map
        queryAndCountScale(dyn, materialScaleMap, orgSet, materialSet);
        // Every page row with both fields set is tested against its key's total. When two rows
        // share a key that exceeds 1, each row gets its own message with its own seq.
        for (DynamicObject materialDynObject : materialCollection) {
            if (materialDynObject.get("materialorg") == null || materialDynObject.get("materiel") == null) {
                continue;
            } else {
                DynamicObject materialOrg = materialDynObject.getDynamicObject("materialorg");
                DynamicObject material = materialDynObject.getDynamicObject("materiel");
                StringBuilder key = new StringBuilder();
                key.append(materialOrg.getLong("id")).append('\1').append(material.getLong("id"));
                if (materialScaleMap.get(key.toString()) != null) {
                    BigDecimal result = materialScaleMap.get(key.toString());
                    // Only a total strictly above 1 fails. For example, 0.6 on this page plus 0.5
                    // on another saved bill gives 1.1, which is reported, while a total of exactly
                    // 1 passes.
                    if (result.compareTo(BigDecimal.ONE) > 0) {
                        StringBuilder errorMessage = new StringBuilder();
                        errorMessage.append(String.format(ResManager.loadKDString(
                                "物料设置中第%1$s行库存组织+物料的各项库存可供比例之和为%2$s,已经大于了其上限值1,请重新给它的库存可供比例赋值。\n",
                                "StockSupplyValidator_23", "mpscmm-msplan-opplugin", new Object[]{}),
                                materialDynObject.getInt("seq"), result.doubleValue()));
                        this.addErrorMessage(obj, errorMessage.toString());
                    }
                }
            }
        }
    }


    /**
     * 获取查询条件的filter;在数据库里面过滤掉当前单据
     */
    private QFilter[] getmaterialfilters(DynamicObject dyn, Set<Long> orgSet, Set<Long> materialSet) {
        QFilter orgFilter = new QFilter("materialsetup.materialorg.id", "in", orgSet);
        QFilter mFilter = new QFilter("materialsetup.materiel.id", "in", materialSet);
        // Excludes the bill being validated by its id, so its stored rows are not counted a second
        // time on top of the values now on the page.
        QFilter sfilter = new QFilter("id", "!=", dyn.getLong("id"));
        return new QFilter[]{orgFilter, mFilter, sfilter};
    }


    /**
     * 校验实体列表中指定字段的组合在列表中是否唯一
     *
     * @param stracoll  : 获取实体列表数据内容
     * @param dynname：需要校验的字段名称列表,最后一个为优先级字段
     * @param dynhtml    :校验字段组合重复行数
     * @param integerhtml:校验优先级重复行数
     * @param isMust    :各字段是否必录:true必录
     * @return 返回错误信息
     */
    public StringBuilder verifyFieldsMessage(DynamicObjectCollection stracoll, String[] dynname, String dynhtml,
                                             String integerhtml, Boolean[] isMust) {
        // stramap:除优先级外各字段的组合,value为行号
        // primap:第一个字段+优先级,value为行号
        Map<String, Set<Integer>> stramap = new HashMap<>(16);
        // Both maps group row seq numbers. stramap is keyed by all fields except the last, and
        // primap is keyed by the first field's id followed by the priority.
        Map<String, Set<Integer>> primap = new HashMap<>();
        StringBuilder errormessage = new StringBuilder();

        for (int i = 0; i < stracoll.size(); i++) {
            StringBuilder idstr = new StringBuilder();
            //判断优先级是否重复:
            StringBuilder pristr = new StringBuilder();
            DynamicObject dynobj = (DynamicObject) stracoll.get(i);
            //判断字段组合是否重复
            for (int j = 0; j < dynname.length - 1; j++) {
                boolean flag = !isMust[j] || dynobj.get(dynname[j]) != null;
                if (!flag) {
                    // Returns the still-empty builder, because messages are only appended after
                    // the loop. One missing required field therefore suppresses every duplicate
                    // message for the collection.
                    return errormessage;
                }
                // An empty field counts as id 0. The ids are appended with no separator. For
                // example, organization 100, warehouse 200 and no location give the key "1002000".
                long id = (dynobj.get(dynname[j]) == null) ? 0 : ((DynamicObject) (dynobj.get(dynname[j]))).getLong("id");
                // The first field's id goes into the priority key only when it is non-zero. Rows
                // without it are grouped by priority alone.
                if (j == 0 && id != 0) {
                    pristr.append(id);
                }
                idstr.append(id);
            }
            //判断优先级是否重复:
            int priority = dynobj.getInt(dynname[dynname.length - 1]);
            // A priority of 0 is read as missing only when the last required flag is true. Both
            // callers pass false, so this return is not reached from this class.
            if (priority == 0 && isMust[dynname.length - 1]) {
                return errormessage;
            }
            pristr.append(priority);
            int seq = dynobj.getInt("seq");
            Set<Integer> straset = new HashSet<>(16);
            if (stramap.get(idstr.toString()) != null) {
                straset = stramap.get(idstr.toString());
            }
            straset.add(seq);
            stramap.put(idstr.toString(), straset);
            // pristr always holds at least the priority digits, so this test always passes and
            // every row is grouped in primap.
            if (pristr.length() > 0) {
                Set<Integer> priset = new HashSet<>();
                if (primap.get(pristr.toString()) != null) {
                    priset = primap.get(pristr.toString());
                }
                priset.add(seq);
                primap.put(pristr.toString(), priset);
            }
        }
        // A blank message template turns off its check. verifyStockSetUp relies on this when
        // stocksetup is "3".
        if (StringUtils.isNotBlank(dynhtml)) {
            addErrorMessage(errormessage, stramap, dynhtml);
        }
        if (StringUtils.isNotBlank(integerhtml)) {
            addErrorMessage(errormessage, primap, integerhtml);
        }
        return errormessage;
    }


    /**
     * 校验分录中指定字段的值在列表中是否重复
     *
     * @param typeCollection：目标实体列表对象
     */
    public void verifyErrorMessage(ExtendedDataEntity obj, DynamicObjectCollection typeCollection, String field,
                                   String formatMessage) {

        // Ids come from a path such as "stocktype.id". Rows grouped under the same id are
        // reported, and each duplicated id adds a separate error to the bill.
        if (!typeCollection.isEmpty()) {
            Map<Long, Set<Integer>> map = new HashMap<>();
            for (DynamicObject type : typeCollection) {
                long id = type.getLong(field);
                int seq = type.getInt("seq");
                if (map.get(id) == null) {
                    Set<Integer> set = new HashSet<>();
                    set.add(seq);
                    map.put(id, set);
                } else {
                    Set<Integer> set = map.get(id);
                    set.add(seq);
                }
            }
            for (Map.Entry<Long, Set<Integer>> entrys : map.entrySet()) {
                Set<Integer> set = entrys.getValue();
                // The set's toString fills the %s, so rows 2 and 5 with the same type give a
                // message containing "[2, 5]". Sets come from a HashMap, so the order of the
                // messages is not fixed.
                if (set.size() >= 2) {
                    addErrorMessage(obj, String.format(formatMessage, set));
                }
            }
        }

    }



    /**
     * 查询出所有重复值的行数(只有多行的值),并组装错误信息
     *
     * @param objname：数据实体的第一个校验字段
     * @param intername：数据实体的第二个校验字段
     * @param objhtml：第一个校验字段的错误行数提示
     * @param integerhtml：第二个校验字段的错误行数提示
     * @param objMust：第一个校验字段是否必录:false不必录,true必录
     * @param interMust：第二个校验字段是否必录:false不必录,true必录
     * @return 返回存在校验异常错误信息
     */
    public StringBuilder vertifyComboxMessage(DynamicObjectCollection stracoll, String objname, String intername,
                                              String objhtml, String integerhtml, Boolean objMust, Boolean interMust) {

        //分别按objname和intername的值分组行号,同一值出现2次及以上的行视为重复
        Map<Long, Set<Integer>> stramap = new HashMap<>(16);
        Map<Integer, Set<Integer>> primap = new HashMap<>(16);
        StringBuilder errormessage = new StringBuilder();

        for (int i = 0; i < stracoll.size(); i++) {
            DynamicObject dynobj = (DynamicObject) stracoll.get(i);
            // Returns the empty builder when a field whose flag is false is null. With true flags,
            // which is how verifyOrgSetUp calls it, rows are never skipped.
            if ((!objMust && (dynobj.get(objname) == null)) || (!interMust && (dynobj.get(intername) == null))) {
                return errormessage;
            }
            // A null organization is grouped under 0, and the priority is taken straight from
            // getInt. Two rows with equal organization or equal priority are each reported once
            // per duplicated value.
            long straid = dynobj.get(objname) == null ? 0 : ((DynamicObject) (dynobj.get(objname))).getLong("id");
            int priority = dynobj.getInt(intername);
            Set<Integer> straset = new HashSet<>();
            if (stramap.get(straid) != null) {
                straset = stramap.get(straid);
            }
            Set<Integer> priset = new HashSet<>();
            if (primap.get(priority) != null) {
                priset = primap.get(priority);
            }
            straset.add(dynobj.getInt("seq"));
            priset.add(dynobj.getInt("seq"));
            stramap.put(straid, straset);
            primap.put(priority, priset);
        }
        // The organization groups are reported first, then the priority groups. Each message lists
        // the seq numbers of one duplicated value.
        addErrorMessage(errormessage, stramap, objhtml);

        addErrorMessage(errormessage, primap, integerhtml);
        return errormessage;
    }


    /**
     * 循环最终组装的错误信息的map,当后面的set集合大于等于2,则将错误信息加入到errormessage中
     */
    private static void addErrorMessage(StringBuilder errormessage, Map<?, Set<Integer>> map, String error) {
        // Shared by verifyFieldsMessage and vertifyComboxMessage. Only groups of two or more rows
        // are reported, and the template's single %s receives the whole set of seq numbers.
        Collection<Set<Integer>> coll = map.values();
        for (Set<Integer> set : coll) {
            if (set.size() >= 2) {
                String msg = String.format(error, set);
                errormessage.append(msg);
            }
        }
    }

}
