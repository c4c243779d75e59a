/*
 * Orders or scores plan rows against a priority model. Both public methods load the model from
 * cache, turn each entry into a PriorityModelData and batch-load the priority definitions it
 * references. calPlanPriorityModel sorts the model entries by seq and gives the row indexes to the
 * recursive sort. sort groups rows by one factor at a time (number, date or enum level), outputs
 * single-row groups at once and recurses into ties, and the resulting index order is mapped back
 * to the row maps. calPlanPriorityWeight instead adds up enum priority levels per row. Row values
 * are always read with each entry's fieldflag as the map key.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

import org.apache.commons.collections4.map.LinkedMap;

public class PriorityCalculationHelper {

    private static final Log logger = LogFactory.getLog(PriorityCalculationHelper.class);

    /**
     * Returns the same map objects as parameterList, in priority order; the input list itself is
     * not reordered.
     */
    public static List<Map<String, Object>> calPlanPriorityModel(Long prioritymodelId, List<Map<String, Object>> parameterList) {

        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            // Entries with no definition, or definition id 0, are kept out of the batch load but
            // still become model data.
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0L) {
                idList.add(entry.getLong("prioritydefine_id"));
            }
            modelDataList.add(PriorityCalculationHelper.genPriorityModelData(entry));
        }
        // Factors are applied in ascending seq order, whatever the order of the stored entries.
        Collections.sort(modelDataList,(x,y) -> (x.getSeq()-y.getSeq()));
        // The definition map is keyed by primary key; later lookups pass a boxed long from
        // getPrioritydefine.
        Map<Object,DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("msplan_priority_define"));

        // Sorting works on indexes 0..n-1, so parameterList itself is never moved.
        List<Integer> rowList = new ArrayList<>(parameterList.size());
        for(int i=0; i<parameterList.size(); i++){
            rowList.add(i);
        }
        List<Integer> sortResult = new ArrayList<>(parameterList.size());

        // Starting at level 0 means the first factor by seq is compared first.
        PriorityCalculationHelper.sort(0,sortResult,rowList, modelDataList, parameterList, defineMap);

        List<Map<String, Object>> sortResultList = new ArrayList<>(parameterList.size());
        for(int index : sortResult){
            sortResultList.add(parameterList.get(index));
        }
        return sortResultList;
    }

    /**
     * Gives one weight per input row, in input order. Only enum factors (elementtype "2")
     * contribute; number and date factors add nothing.
     */
    public static List<Integer> calPlanPriorityWeight(Long prioritymodelId, List<Map<String, Object>> parameterList) {

        List<Integer> priorityLevels = new ArrayList<>(parameterList.size());

        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0L) {
                idList.add(entry.getLong("prioritydefine_id"));
            }
            // The entries are not sorted by seq here, because summing does not depend on order.
            modelDataList.add(PriorityCalculationHelper.genPriorityModelData(entry));
        }

        //优先级定义数据
        Map<Object,DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("msplan_priority_define"));

        for (Map<String, Object> rowData : parameterList) {

            int weight = 0;

            for (PriorityModelData priorityModelData:modelDataList) {
                String elementtype = priorityModelData.getElementtype();
                String fieldFlag = priorityModelData.getFieldflag();

                // enum
                if ("2".equals(elementtype)) {

                    long priorityDefineId = priorityModelData.getPrioritydefine();
                    DynamicObject priorityDefine = defineMap.get(priorityDefineId);

                    // The row value is converted to Long through DataType, so numeric types other
                    // than Long can still match.
                    Long dataId = (Long) DataType.convertValue(DataType.LongType, rowData.get(fieldFlag));
                    //优先级配置
                    if (priorityDefine != null && dataId != null) {

                        // The id-to-level map is rebuilt for every row and factor. When one data
                        // id appears twice, the later entry's level wins.
                        DynamicObjectCollection priorityDefineColl = priorityDefine.getDynamicObjectCollection("entryentity");
                        Map<Long,Integer> idMaps = new HashMap<>(priorityDefineColl.size());
                        for (DynamicObject priorityObj : priorityDefineColl) {
                            int priorityLevel = priorityObj.getInt("prioritylevel");
                            if(priorityObj.get("dataid_id") != null){
                                long priorityDefineEntryId = priorityObj.getLong("dataid_id");
                                idMaps.put(priorityDefineEntryId,priorityLevel);
                            }
                        }
                        // An id with no configured level adds 0. For example, levels 3 and 5 from
                        // two enum factors give a weight of 8.
                        weight = weight + idMaps.getOrDefault(dataId, 0);
                    }
                }
            }
            priorityLevels.add(weight);
        }
        return priorityLevels;
    }

    /**
     * Places every index in rowList into sortResult and empties rowList. Each group is either
     * added directly or passed to a deeper call, which adds its rows the same way.
     */
    private static void sort(int level, List<Integer> sortResult, List<Integer> rowList,
                             List<PriorityModelData> modelDataList, List<Map<String, Object>> parameterList,
                             Map<Object, DynamicObject> defineMap) {
        int currentLevel = level;
        // 仍有未排定的行时，从当前层级重新比较，最多重复模型行数次
        while (rowList.size() > 1 && currentLevel < modelDataList.size()) {
            currentLevel++;
            // 1、开始排序，优先级模型每行数据循环因子
            for (int index = level; index < modelDataList.size()
                    && rowList.size() > 1; index++) {// 循环到最后一层; 剩余不足两行时，提前终止比较
                PriorityModelData priorityModelData = modelDataList.get(index);// 优先级方案；升序或则降序；优先级明细
                String elementtype = priorityModelData.getElementtype();
                String fieldFlag = priorityModelData.getFieldflag();
                // A sort of "0" means ascending; any other value, including null, means
                // descending.
                String sort = priorityModelData.getSort();// 获取最新排序方式

                // 要素类型: 0.数值 1.时间日期 2.枚举
                // 数值，例如尺寸大小；枚举，例如是否加急项；时间日期；

                if ("0".equals(elementtype)) {
                    // 通过比较器实现，根据优先级方案设置排序方式，升序或降序。
                    TreeMap<BigDecimal, List<Integer>> treeMap = new TreeMap<>((x, y) -> {
                        // 0 升序 否则降序
                        if ("0".equals(sort)) {
                            // compareTo ignores BigDecimal scale, so 1.0 and 1.00 fall into the
                            // same group.
                            return x.compareTo(y);
                        } else {
                            return y.compareTo(x);
                        }
                    });

                    // 2、遍历每行数据，根据排序属性，将数据按排序属性值放入treemap中；TreeMap生成的时候自动排序
                    for (int row = 0; row < rowList.size(); row++) {
                        Map<String, Object> rowData = parameterList.get(rowList.get(row));
                        // A null value or one that cannot be parsed as a number ranks as zero, so
                        // "abc" is grouped together with empty values.
                        BigDecimal requireQty = BigDecimal.valueOf(0);
                        try {
                            Object data = rowData.get(fieldFlag);
                            if (data == null) {
                                requireQty = BigDecimal.ZERO;
                            } else {
                                requireQty = new BigDecimal(data.toString());
                            }
                        } catch (Exception e) {
                            requireQty = BigDecimal.valueOf(0);
                        }
                        // Groups hold the original indexes of parameterList, in the order the rows
                        // appear in rowList.
                        List<Integer> rowLists = treeMap.getOrDefault(requireQty, new ArrayList<Integer>(16));
                        rowLists.add(rowList.get(row));
                        treeMap.put(requireQty, rowLists);
                    }
                    // 3、遍历treeMap,判断有序，有序直接添加到sortResult数组
                    Iterator<Map.Entry<BigDecimal, List<Integer>>> qtyIterator = treeMap.entrySet().iterator();
                    while (qtyIterator.hasNext()) {
                        Map.Entry<BigDecimal, List<Integer>> qtyEntry = qtyIterator.next();
                        List<Integer> rowLists = qtyEntry.getValue();
                        //3-2 一组只有一行时，直接追加
                        if (rowLists.size() == 1) {
                            // A single row in a group is decided and leaves rowList, so later
                            // factors and passes no longer see it.
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        }
                        // 3-3 同时满足排序且还没循环结束，需要递归再行排序
                        else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            // 递归，后一级数据分组重新排序
                            int nextLevel = level + 1;
                            // The copy is needed because the recursive call empties the list it is
                            // given; removal uses the copy to take those rows out of this level's
                            // rowList.
                            List<Integer> copyLists = new ArrayList<>(rowLists);
                            PriorityCalculationHelper.sort(nextLevel, sortResult, rowLists, modelDataList, parameterList,
                                    defineMap);
                            rowList.removeAll(copyLists);
                        }
                        // 3-4 同时满足排序且是最后一个级，直接追加，继续下一个分组排序
                        else if (rowLists.size() > 1) {
                            // On the last factor, tied rows are added in their current rowList
                            // order.
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                } else if ("1".equals(elementtype)) {

                    //时间日期
                    TreeMap<Date, List<Integer>> treeMap = new TreeMap<>((x, y) -> {
                        // 0 升序 否则降序
                        if ("0".equals(sort)) {
                            return x.compareTo(y);
                        } else {
                            return y.compareTo(x);
                        }
                    });

                    for (int row = 0; row < rowList.size(); row++) {

                        Map<String, Object> rowData = parameterList.get(rowList.get(row));
                        Date requireDate = null;
                        // Long values are read as epoch milliseconds, Date values as they are, and
                        // String values with the fixed pattern in the default time zone. Any other
                        // type, or a string that fails to parse, gives no date.
                        if(rowData.get(fieldFlag) != null){
                            if (rowData.get(fieldFlag) instanceof Long) {
                                Long time = (Long) rowData.get(fieldFlag);
                                requireDate = new Date(time);
                            } else if (rowData.get(fieldFlag) instanceof Date) {
                                requireDate = (Date) rowData.get(fieldFlag);
                            } else if (rowData.get(fieldFlag) instanceof String) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    requireDate = sdf.parse((String) rowData.get(fieldFlag));
                                } catch (ParseException e) {
                                    logger.error(e);
                                }
                            }
                        }
                        // Rows without a usable date join no group and stay in rowList, for later
                        // factors or the final append.
                        if(requireDate != null){
                            List<Integer> rowLists = treeMap.getOrDefault(requireDate, new ArrayList<Integer>(16));
                            rowLists.add(rowList.get(row));
                            treeMap.put(requireDate, rowLists);
                        }
                    }

                    // 3、遍历treeMap,判断有序，有序直接添加到sortResult数组
                    Iterator<Map.Entry<Date, List<Integer>>> dateIterator = treeMap.entrySet().iterator();
                    while (dateIterator.hasNext()) {
                        Map.Entry<Date, List<Integer>> dateEntry = dateIterator.next();
                        List<Integer> rowLists = dateEntry.getValue();
                        //3-2 一组只有一行时，直接追加
                        if (rowLists.size() == 1) {
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        }
                        // 3-3 同时满足排序且还没循环结束，需要递归再行排序
                        else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            // 递归，后一级数据分组重新排序
                            int nextLevel = level + 1;
                            List<Integer> copyLists = new ArrayList<>(rowLists);
                            PriorityCalculationHelper.sort(nextLevel, sortResult, rowLists, modelDataList, parameterList,
                                    defineMap);
                            rowList.removeAll(copyLists);
                        }
                        // 3-4 同时满足排序且是最后一个级，直接追加，继续下一个分组排序
                        else if (rowLists.size() > 1) {
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                } else if ("2".equals(elementtype)) {

                    long priorityDefineId = priorityModelData.getPrioritydefine();
                    DynamicObject priorityDefine = defineMap.get(priorityDefineId);

                    // When the definition was not loaded, this factor leaves every row unordered.
                    if (priorityDefine != null) {

                        DynamicObjectCollection priorityDefineColl = priorityDefine.getDynamicObjectCollection("entryentity");
                        //优先级
                        Map<Integer, Set<Long>> priorityMap = new TreeMap<>((x, y) -> (y - x));

                        // priorityMap orders levels with (y - x), so higher prioritylevel values
                        // come first. An entry with no dataid_id is stored as id 0.
                        for (DynamicObject priorityObj : priorityDefineColl) {
                            int priorityLevel = priorityObj.getInt("prioritylevel");
                            Set<Long> idSet = priorityMap.getOrDefault(priorityLevel, new HashSet<>(16));
                            long priorityDefineEntryId = 0L;
                            if(priorityObj.get("dataid_id") != null){
                                priorityDefineEntryId = priorityObj.getLong("dataid_id");
                            }
                            idSet.add(priorityDefineEntryId);
                            priorityMap.put(priorityLevel, idSet);
                        }

                        //优先级所有数据,优先级排序
                        LinkedMap<Integer, List<Integer>> priorityDefineToListMap = new LinkedMap<>(priorityDefineColl.size());
                        if (priorityMap != null && priorityMap.size() > 0) {
                            Iterator iterator = priorityMap.entrySet().iterator();
                            //优先级
                            while (iterator.hasNext()) {
                                Map.Entry<Integer, Set<Long>> entry = (Map.Entry) iterator.next();
                                int indexpm = entry.getKey();
                                Set<Long> idSet = entry.getValue();
                                Iterator<Integer> rowListIterator = rowList.iterator();
                                //单据行数据
                                while (rowListIterator.hasNext()) {
                                    int row = rowListIterator.next();
                                    Map<String, Object> rowData = parameterList.get(row);
                                    // Only Long values are read. A null or any other type becomes
                                    // 0, which matches only definition entries without a data id.
                                    long dataId = rowData.get(fieldFlag) == null ? 0L : (rowData.get(fieldFlag) instanceof Long ? (Long) rowData.get(fieldFlag)  : 0L);

                                    // The level is put back even when no row matched, so empty
                                    // lists can appear; they fall through every branch below.
                                    List<Integer> seqList = priorityDefineToListMap.getOrDefault(indexpm, new ArrayList<>(16));
                                    if (idSet.contains(dataId)) {
                                        seqList.add(row);
                                        // A matched row leaves rowList, so it joins only the
                                        // highest level whose ids contain its value.
                                        rowListIterator.remove();
                                    }
                                    priorityDefineToListMap.put(indexpm, seqList);
                                }
                                //提前跳出
                                if(rowList.isEmpty()){
                                    // Once every row has been claimed, the lower levels are not
                                    // scanned.
                                    break;
                                }
                            }
                        }
                        //根据优先级配置顺序结果排序。
                        Iterator<Map.Entry<Integer, List<Integer>>> priorityDefineToListMapIterator = priorityDefineToListMap.entrySet().iterator();
                        while (priorityDefineToListMapIterator.hasNext()) {
                            Map.Entry<Integer, List<Integer>> priorityDefineToListEntry = priorityDefineToListMapIterator.next();
                            List<Integer> rowLists = priorityDefineToListEntry.getValue();

                            // Single-level groups and last-factor ties are handled as in the
                            // numeric branch.
                            if (rowLists.size() == 1) {
                                sortResult.add(rowLists.get(0));
                                rowList.removeAll(rowLists);
                            }
                            // 3-3 同时满足排序且还没循环结束，需要递归再行排序
                            else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                                // 递归，后一级数据分组重新排序
                                int nextLevel = level + 1;
                                List<Integer> copyLists = new ArrayList<>(rowLists);
                                PriorityCalculationHelper.sort(nextLevel, sortResult, rowLists, modelDataList, parameterList, defineMap);
                                rowLists.removeAll(copyLists);
                            }
                            // 3-4 同时满足排序且是最后一个级，直接追加，继续下一个分组排序
                            else if (rowLists.size() > 1) {
                                sortResult.addAll(rowLists);
                                rowList.removeAll(rowLists);
                            }
                        }
                    }
                }
            }
        }
        // Rows no factor could separate, or that matched nothing, are added in their remaining
        // order. Clearing rowList here is why callers copy a group before recursing.
        if(!rowList.isEmpty()){
            sortResult.addAll(rowList);
            rowList.clear();
        }
    }

    // 处理分录明细信息
    private static PriorityModelData genPriorityModelData(DynamicObject entry) {
        // Copies the entry's fields. The element object and priority definition are set only when
        // the referenced objects exist; fieldflag is the key used to read each row map.
        PriorityModelData priorityModelData = new PriorityModelData();
        priorityModelData.setSeq(entry.getInt("seq"));
        priorityModelData.setElementName(entry.getString("elementname"));
        priorityModelData.setElementtype(entry.getString("elementtype"));
        if (entry.get("elementobject_id") != null) {
            priorityModelData.setElementobject(entry.getString("elementobject_id"));
        }
        priorityModelData.setSort(entry.getString("sort"));
        if (entry.get("prioritydefine_id") != null) {
            priorityModelData.setPrioritydefine(entry.getLong("prioritydefine_id"));
        }
        priorityModelData.setFieldflag(entry.getString("fieldflag"));
        priorityModelData.setFruncondition(entry.getString("pentryfruncondition_tag"));
        return priorityModelData;
    }
}
