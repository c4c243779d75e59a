/*
 * Runs a push-down check that is described entirely by configuration. The main entity ("A") is
 * queried with its filter merged with the id range, and the optional source entity ("B") is
 * queried with its own filter; the two row sets are then left-joined on the field-match entries.
 * The joined set is filtered by a condition string built from the check-logic entries, and the
 * main-entity ids that remain are written to the result table. validData builds the same data set
 * with filters on id -1, so field lookups, join checks and filter building are run on the
 * configuration. Boolean columns on both sides are turned into '1'/'0' text before the join.
 * Exceptions are caught and returned as an error result map.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.reportext.BillTransferEntryModel;
import kd.mpscmm.msplan.mservice.service.reportext.ReportUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;

/**
 * @Description : 下推源配置方式的下推检查结果的查询、结果集的构造
 **/
public class ConfigResourceCheckExecService extends AbstractResourceCheckExecService {

    private static final Log logger = LogFactory.getLog(ConfigResourceCheckExecService.class);

    /**
     * Order matters: super.exec initialises the check information that later calls read, such as
     * the main entity number, the id tag and the id range merged below.
     */
    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        try {
            // 初始化下推检查信息
            Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);
            // 获取主查询的过滤条件
            QFilter mainFilter = this.getQFilterByType(resourceCheckObj, "A");
            // Only the main filter is narrowed by the id range set; the source filter is used as
            // configured.
            mainFilter = this.mergeIdRangeSetData(mainFilter);
            // 获取下推源查询的过滤条件
            QFilter srcEntityFilter = this.getQFilterByType(resourceCheckObj, "B");

            // 查询主实体和下推源实体的数据
            DataSet queryDataSet = this.buildDataSet(resourceCheckObj, mainFilter, srcEntityFilter);

            // 遍历查询的数据，获取到符合条件的ID集合
            String idtag = this.getIdSetTag();
            // A set is used because the left join can repeat a main row: one main row matching
            // three source rows yields three joined rows, but its id is stored once.
            Set<Object> queryIdSet = new HashSet<>(16);
            for (Row arow : queryDataSet) {
                // The id tag column is always selected for the main entity by
                // getQuerySelectFields, so every joined row carries it.
                queryIdSet.add(arow.getLong(idtag));
            }

            // 释放临时表
            this.closeDataSet(queryDataSet);

            // 将结果写入校验结果表
            this.addToResultTable(queryIdSet);

            // The map from super.exec is returned unchanged; the matched ids go to the result
            // table, not into this map.
            return resultMap;
        } catch (Exception ex) {
            // Any failure lands here, including the KDBizException raised by unionMatchDataSet for
            // a bad field match; the stack trace text is put into the message.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            String errorMsg = String.format(ResManager.loadKDString("配置数据解析与执行时发生错误：%1$s",
                            "ConfigResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), new Object[]{ext});
            // The caller gets an error result map instead of an exception.
            return this.buildErrrorResult(errorMsg);
        }

    }

    /**
     * 查询主实体和下推源实体的数据（下推检查查找结果）
     *
     * @param resourceCheckObj 下推检查配置对象
     * @param mainFilter       主实体检查范围的过滤条件
     * @param srcEntityFilter  下推源实体检查范围的过滤条件
     * @return
     */
    public DataSet buildDataSet(DynamicObject resourceCheckObj, QFilter mainFilter, QFilter srcEntityFilter) {
        // 查询主实体的数据
        DataSet dsA = this.buildDataSetA(resourceCheckObj, mainFilter);
        // 查询下推源实体的数据
        DataSet dsB = this.buildDataSetB(resourceCheckObj, srcEntityFilter);

        // 关联处理两个实体数据，得出合并的结果
        dsA = this.unionMatchDataSet(resourceCheckObj, dsA, dsB);
        // 根据检查逻辑，构造数据集过滤条件的sql
        String filterStr = CheckLogicUtils.buildFilter(resourceCheckObj, dsA);
        // The built condition is logged together with the check number so a wrong result can be
        // traced back to its configuration.
        logger.info("---ConfigResourceCheckExecService.buildDataSet,number = " + resourceCheckObj.getString("number") + ",filterStr=" + filterStr);
        // 数据集过滤，得出检查结果的数据
        if (!StringUtils.isEmpty(filterStr)) {
            // An empty condition means no filtering, so every joined row counts as a result.
            dsA = dsA.filter(filterStr);
        }

        // 释放临时表
        this.closeDataSet(dsB);

        // The caller owns the returned data set and must close it, as exec and validData both do.
        return dsA;
    }

    /**
     * 查询主实体的数据
     *
     * @param resourceCheckObj 下推检查配置对象
     * @param mainFilter       主实体的过滤条件
     * @return
     */
    public DataSet buildDataSetA(DynamicObject resourceCheckObj, QFilter mainFilter) {
        // The main entity number comes from the check information that the base class initialised.
        String mainEntityNumber = this.getMainEntityNumber();

        // 构造主实体查询的字段集合
        Set<Object> mainSelectFields = this.getQuerySelectFields(resourceCheckObj, "A", null);
        logger.info("---ConfigResourceCheckExecService.buildDataSetA,number = " + resourceCheckObj.getString("number") + ",mainEntityNumber=" + mainEntityNumber + ",mainFilter=" + (mainFilter == null ? "" : mainFilter));
        logger.info("---ConfigResourceCheckExecService.buildDataSetA,number = " + resourceCheckObj.getString("number") + ",mainEntityNumber=" + mainEntityNumber + ",mainSelectFields=" + (mainSelectFields == null ? "" : mainSelectFields.toString()));

        // 调用api查询主实体数据
        DataSet dsA = QueryServiceHelper.queryDataSet(ConfigResourceCheckExecService.class.getName() + "_a",
                mainEntityNumber,
                ExecUtils.getSelectFields(mainSelectFields),
                new QFilter[]{mainFilter},
                "");
        // Booleans become '1'/'0' text here as well as on the source side, so a boolean match
        // field on both sides still has equal types in checkFieldMatch.
        dsA = this.convertBooleanFieldDs(dsA);
        return dsA;
    }

    /**
     * 获取下推源实体的数据
     *
     * @param resourceCheckObj 下推检查配置对象
     * @param srcEntityFilter  下推源实体的过滤条件
     * @return
     */
    public DataSet buildDataSetB(DynamicObject resourceCheckObj, QFilter srcEntityFilter) {
        // getQuerySelectFields fills this map with the formula entries that need a custom
        // function, keyed by their fmatch_<i> column name.
        Map<String, BillTransferEntryModel> srcEntityFunctionMap = new HashMap<>(16);

        // 构造下推源实体查询的字段集合
        String srcEntityNumber = this.getSrcEntityNumber();
        // Without a source entity no fields are built and dsB stays null; unionMatchDataSet then
        // returns the main set without a join.
        boolean hasSrcEntity = !StringUtils.isEmpty(srcEntityNumber);
        Set<Object> srcSelectFields = hasSrcEntity ? this.getQuerySelectFields(resourceCheckObj, "B", srcEntityFunctionMap) : null;

        DataSet dsB = null;

        if (hasSrcEntity) {
            // 查询下推源实体的数据
            dsB = QueryServiceHelper.queryDataSet(ConfigResourceCheckExecService.class.getName() + "_b",
                    srcEntityNumber,
                    ExecUtils.getSelectFields(srcSelectFields),
                    new QFilter[]{srcEntityFilter},
                    "");

            // 计算下推源复杂取值配置
            if (!ReportUtils.isNullMap(srcEntityFunctionMap)) {
                // Custom-function columns are computed on the queried rows, from the referenced
                // fields that were added to the select list.
                dsB = ExecUtils.computeMapFunction("", srcEntityFunctionMap, dsB);
            }

            logger.info("---ConfigResourceCheckExecService.buildDataSetB,number = " + resourceCheckObj.getString("number") + ",srcEntityNumber=" + srcEntityNumber + ",srcEntityFilter=" + (srcEntityFilter == null ? "" : srcEntityFilter));
            logger.info("---ConfigResourceCheckExecService.buildDataSetB,number = " + resourceCheckObj.getString("number") + ",srcEntityNumber=" + srcEntityNumber + ",srcSelectFields=" + (srcSelectFields == null ? "" : srcSelectFields.toString()));
        }

        // A null dsB passes through convertBooleanFieldDs unchanged.
        dsB = this.convertBooleanFieldDs(dsB);

        return dsB;
    }

    /**
     * 将布尔类型的字段进行转换
     *
     * @param ds
     * @return
     */
    public DataSet convertBooleanFieldDs(DataSet ds) {
        // A null data set is returned as it is.
        if (ds != null) {
            RowMeta rowMeta = ds.getRowMeta();
            String[] fieldNames = rowMeta.getFieldNames();
            // Builds a select list of all fields in their original order, for example for a long
            // field id and a boolean field closed: "id,(case when closed then '1' else '0' end )
            // as closed".
            StringBuilder str = new StringBuilder();
            boolean hasBooleanField = false;
            int size = 0;
            for (String fieldName : fieldNames) {
                DataType fieldType = rowMeta.getField(fieldName).getDataType();
                // A comma is placed before every field except the first.
                if (size > 0) {
                    str.append(",");
                }
                if (fieldType instanceof BooleanType) {
                    hasBooleanField = true;
                    str.append("(case when ").append(fieldName).append(" then '1' else '0' end ) as ").append(fieldName);
                } else {
                    str.append(fieldName);
                }
                size++;
            }
            // With no boolean field the original data set is returned, and no extra select is
            // added.
            if (!hasBooleanField) {
                return ds;
            } else {
                ds = ds.select(str.toString());
            }
        }
        return ds;
    }

    /**
     * 根据类型获取实体表对象的过滤条件
     *
     * @param resourceCheckObj 下推检查配置对象
     * @param entityType       过滤实体类型
     * @return
     */
    public QFilter getQFilterByType(DynamicObject resourceCheckObj, String entityType) {
        // Returns the filter of the first entry that has the given type, a filter entity and a
        // non-empty rule; entries missing either of these are skipped.
        DynamicObjectCollection filterEntryColl = resourceCheckObj.getDynamicObjectCollection("filterentry");
        for (DynamicObject filterEntry : filterEntryColl) {
            if (entityType.equals(filterEntry.getString("entitytype"))) {
                DynamicObject entityObject = filterEntry.getDynamicObject("filterentity");
                String filterRuleValue = filterEntry.getString("filterrulevalue_tag");
                if (null != entityObject && null != filterRuleValue && !"".equals(filterRuleValue)) {
                    // The primary key of the filter entity is taken as the entity number against
                    // which the rule is parsed.
                    return this.getQFilter(filterRuleValue, (String) entityObject.getPkValue());
                }
            }
        }
        // null when no entry is usable, which means no extra condition for that side.
        return null;
    }

    /**
     * 将主实体查询的结果集与下推源实体查询的结果集进行关联，得到合并的结果集
     *
     * @param resourceCheckObj 下推检查配置对象
     * @param dsA 主实体查询的结果集
     * @param dsB 下推源实体查询的结果集
     * @return
     */
    public DataSet unionMatchDataSet(DynamicObject resourceCheckObj, DataSet dsA, DataSet dsB) {
        // With no source set, neither the join nor the match-entry checks are run.
        if (dsB == null) {
            return dsA;
        }
        // The join below looks up source columns as fmatch_<i>B, while getQuerySelectFields
        // selects them as fmatch_<i>; the source fields are renamed with the "B" tag before the
        // join.
        dsB = this.renameField(dsB, "B");
        // 获取dsA中的字段集合
        String[] fieldsA = this.getDataSetFields(dsA);
        // 获取dsB中的字段集合
        String[] fieldsB = this.getDataSetFields(dsB);

        // 获取到字段匹配信息分录
        DynamicObjectCollection matchEntryColl = resourceCheckObj.getDynamicObjectCollection("fieldmatchentry");
        // The index i used here has to match the index used in getQuerySelectFields; both loops
        // walk fieldmatchentry in the same order.
        int size = matchEntryColl.size();
        // 将dsA与dsB进行左关联
        JoinDataSet joinDs = dsA.leftJoin(dsB);
        // Each match entry adds one key pair to the join, so the keys are ANDed across all the
        // entries.
        for (int i = 0; i < size; i++) {
            DynamicObject matchEntry = (DynamicObject) matchEntryColl.get(i);
            // 字段匹配信息中主实体字段编码，将会匹配dsA的字段
            String fieldNumberA = matchEntry.getString("targetfieldnumber");
            // 使用固定的字段名称，方便后续对dsB内的字段进行匹配
            String fieldNumberB = "fmatch_" + i + "B";
            // The display name falls back to calculatetext for entries that use a formula instead
            // of a source field; it is used only in error messages.
            String fieldNameB = matchEntry.getString("srcfieldname");
            if (StringUtils.isEmpty(fieldNameB)) {
                fieldNameB = matchEntry.getString("calculatetext");
            }
            // 检查字段是否可以匹配
            String checkMsg = this.checkFieldMatch(dsA, dsB, fieldNumberA, fieldNumberB,
                    matchEntry.getString("targetfieldname"), fieldNameB);
            if (!StringUtils.isEmpty(checkMsg)) {
                // The first entry that fails stops the whole check; exec and validData turn this
                // exception into an error result.
                throw new KDBizException(new ErrorCode("ValidData", checkMsg), new Object[0]);
            }

            // 将dsA中匹配的字段与dsB相应的字段进行关联
            joinDs = joinDs.on(fieldNumberA, fieldNumberB);
        }
        // The result keeps every field from both sides, and the check-logic condition is later
        // applied to these fields.
        return joinDs.select(fieldsA, fieldsB).finish();
    }

    /**
     * 字段是否支持匹配，检查两个字段是否存在以及两个字段的类型是否一致
     *
     * @param dsA       主实体数据集
     * @param dsB       下推源实体数据集
     * @param fieldNumberA 主实体的字段编码
     * @param fieldNumberB 下推源实体的字段编码
     * @param fieldNameA   主实体的字段名称
     * @param fieldNameB   下推源实体的字段名称
     * @return
     */
    public String checkFieldMatch(DataSet dsA, DataSet dsB, String fieldNumberA, String fieldNumberB, String fieldNameA, String fieldNameB) {
        // Messages are concatenated, so when both fields are missing the caller receives both
        // messages.
        StringBuilder errorMsg = new StringBuilder();
        // 判断主实体字段是否存在
        Field fieldAObj = this.getField(dsA, fieldNumberA);
        if (fieldAObj == null) {
            errorMsg.append(String.format(ResManager.loadKDString("检查范围的数据集没有匹配到字段：%1$s，请检查字段匹配信息的配置。",
                            "ConfigResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]), fieldNameA));
        }
        // 判断下推源实体的字段是否存在
        Field fieldBObj = this.getField(dsB, fieldNumberB);
        if (fieldBObj == null) {
            errorMsg.append(String.format(ResManager.loadKDString("检查对象的数据集没有匹配到字段：%1$s，请检查字段匹配信息的配置。",
                            "ConfigResourceCheckExecService_03", "mpscmm-msplan-mservice", new Object[0]), fieldNameB));
        }
        // The type comparison runs only once both fields have been found.
        if (fieldAObj == null || fieldBObj == null) {
            return errorMsg.toString();
        }
        // 判断两个字段的类型是否一致
        DataType fieldTypeA = fieldAObj.getDataType();
        DataType fieldTypeB = fieldBObj.getDataType();
        // Types must be equal, not only compatible; for example, a long field matched against a
        // string field is rejected.
        if (!fieldTypeA.equals(fieldTypeB)) {
            errorMsg.append(
                    String.format(
                            ResManager.loadKDString("检查范围的的匹配维度字段“%1$s”与检查对象的匹配维度字段“%2$s”的数据类型（%3$s、%4$s）不一致，请检查字段匹配信息的配置。",
                                    "ConfigResourceCheckExecService_04", "mpscmm-msplan-mservice", new Object[0])
                            , new Object[]{fieldNameA, fieldNameB, fieldTypeA.getName(), fieldTypeB.getName()}));
        }
        // An empty string means that the two fields can be matched.
        return errorMsg.toString();
    }

    /**
     * 在数据集按照字段的编码获取，不存在则返回null
     *
     * @param ds        数据集
     * @param fieldNumber 字段编码
     * @return
     */
    public Field getField(DataSet ds, String fieldNumber) {
        // 第二个参数使用false，找不到字段也不报错
        return ds.getRowMeta().getField(fieldNumber, false);
    }

    /**
     * 构建查询主实体或下推源实体的字段集合，匹配信息的字段与过滤条件的字段均需要进行查找，然后利用api进行数据查询
     *
     * @param resourceCheckObj        下推检查配置对象
     * @param entityNumberType        区分主实体或下推源实体
     * @param srcEntityFunctionMap 复杂取值的配置集合
     * @return
     */
    public Set<Object> getQuerySelectFields(DynamicObject resourceCheckObj, String entityNumberType, Map<String, BillTransferEntryModel> srcEntityFunctionMap) {
        // A set removes duplicates when the same field is used both in a match entry and in the
        // check logic.
        Set<Object> queryFieldSet = new HashSet<>(16);
        boolean isMainEntity = "A".equals(entityNumberType);
        if (isMainEntity) {
            // 获取到主实体数据主键的字段ID标签
            queryFieldSet.add(this.getIdSetTag());
        }

        // 获取到字段的匹配信息
        DynamicObjectCollection matchEntryColl = resourceCheckObj.getDynamicObjectCollection("fieldmatchentry");
        int size = matchEntryColl.size();

        String srcEntityNumber = this.getSrcEntityNumber();
        Map<String, IDataEntityProperty> srcEntityAllFields = new HashMap<>(16);
        // Source field metadata is loaded only for the source side, because only formula entries
        // need it.
        if (!isMainEntity && !StringUtils.isEmpty(srcEntityNumber)) {
            MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntityNumber);
            srcEntityAllFields = DataSourceFetchDataUtil.getAllEntityProp(srcEntityType);
        }

        for (int i = 0; i < size; i++) {
            DynamicObject matchEntry = (DynamicObject) matchEntryColl.get(i);
            DynamicObject srcEntity = matchEntry.getDynamicObject("entrysrcentity");
            // On the source side, a match entry contributes a column only when it names a source
            // entity.
            if (!isMainEntity && null != srcEntity) {
                String convertType = matchEntry.getString("converttype");
                String formula = matchEntry.getString("calculateexc_tag");

                String srcField = matchEntry.getString("srcfieldnumber");
                String destField = "fmatch_" + i;

                // A formula with a custom method is computed later by computeMapFunction, so only
                // the fields it references are queried; any other formula is selected directly
                // under the fmatch_<i> alias.
                if (!StringUtils.isEmpty(formula)) {
                    BillTransferEntryModel transModel = ExecUtils.getTransferModel(srcField, destField, convertType, formula, srcEntityNumber, srcEntityAllFields, (Long) matchEntry.getPkValue());
                    transModel.setSrcRenameField(destField);

                    if (transModel.getCustomMethodStruct() != null) {
                        // srcEntityFunctionMap must be non-null here; buildDataSetA passes null,
                        // but only with type "A", which never reaches this branch.
                        srcEntityFunctionMap.put(destField, transModel);

                        // 复杂取值引用的字段也要加入到查询字段的集合中
                        Set<String> paramSet = transModel.getFormulaSrcFields();
                        if (!ReportUtils.isNullSet(paramSet)) {
                            for (String field : paramSet) {
                                queryFieldSet.add(field);
                            }
                        }
                    } else {
                        String queryFieldNumber = transModel.getFormulaStr();
                        if (!StringUtils.isEmpty(queryFieldNumber)) {
                            // The formula text is queried as a column expression, for example "a +
                            // b as fmatch_1".
                            queryFieldSet.add(queryFieldNumber + " as " + destField);
                        }
                    }
                } else if (!StringUtils.isEmpty(srcField)) {
                    // A plain source field is aliased by its position, for example "billno as
                    // fmatch_0" for the first entry.
                    queryFieldSet.add(srcField + " as " + destField);
                }
            }

            if (isMainEntity) {
                // 字段匹配的主实体字段也需要加入到查询集合中
                String fieldNumber = matchEntry.getString("targetfieldnumber");
                // The main field keeps its own name, because the join looks it up by
                // targetfieldnumber.
                queryFieldSet.add(fieldNumber);
            }
        }

        // 需要针对检查逻辑配置的字段进行查询
        DynamicObjectCollection checkLogicEntryColl = resourceCheckObj.getDynamicObjectCollection("checklogicentry");

        // Fields used by the check logic must be selected too, or the condition built by
        // CheckLogicUtils would refer to columns that are absent.
        for (DynamicObject checkLogicEntry : checkLogicEntryColl) {
            // 检查逻辑的过滤实体类型
            String filterType = checkLogicEntry.getString("entryfiltertype");
            // 检查逻辑的左实体类型
            String entryLeftEntityType = checkLogicEntry.getString("entryleftentitytype");
            // 检查逻辑的左实体编码
            String entryLeftEntityNumber = (String) checkLogicEntry.getDynamicObject("entryleftentity").getPkValue();
            // 检查逻辑的右实体类型
            String entryRightEntityType = checkLogicEntry.getString("entryrightentitytype");
            // 检查逻辑的左字段编码
            String entryLeftFieldNumber = checkLogicEntry.getString("entryleftfieldnumber");
            // 检查逻辑的右字段编码
            String entryRightFieldNumber = checkLogicEntry.getString("entryrightfieldnumber");
            // 检查逻辑的实体值过滤规则
            String filterValue = checkLogicEntry.getString("entryfiltervalue_tag");

            // Type "A" compares a left field with a right field, and each side adds its own field.
            // Any other type parses the value filter of the left entity and adds every field it
            // uses.
            if ("A".equals(filterType)) {
                // 左实体类型是当前实体类型
                if (entityNumberType.equals(entryLeftEntityType) && !StringUtils.isEmpty(entryLeftFieldNumber)) {
                    queryFieldSet.add(entryLeftFieldNumber);
                }
                // 右实体类型是当前实体类型
                if (entityNumberType.equals(entryRightEntityType) && !StringUtils.isEmpty(entryRightFieldNumber)) {
                    queryFieldSet.add(entryRightFieldNumber);
                }
            } else {
                // 左实体类型是当前实体类型
                if (entityNumberType.equals(entryLeftEntityType)) {
                    // 获取实体值过滤条件的QFilter对象
                    QFilter qfilter = this.getQFilter(filterValue, entryLeftEntityNumber);
                    if (qfilter != null) {
                        // Only the left entity's value filter is read, so a value rule counts for
                        // the side named as the left entity type.
                        queryFieldSet.addAll(CheckLogicUtils.getQFilterFields(qfilter));
                    }
                }
            }
        }

        return queryFieldSet;
    }

    /**
     * 通过实体类型配置的实体对象，获取实体编码
     *
     * @param resourceCheckObj 下推检查配置对象
     * @return
     */
    public String getEntityNumberByObj(DynamicObject resourceCheckObj) {
        // A null object gives an empty entity number.
        return resourceCheckObj == null ? "" : (String) resourceCheckObj.getPkValue();
    }

    /**
     * Checks the configuration without producing results; both filters are on id -1, and nothing
     * is written to the result table.
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        try {
            // 初始化下推检查信息
            Map<String, Object> resultMap = super.validData(resourceCheckObj);
            // 获取主查询的过滤条件
            QFilter mainFilter = new QFilter("id", "=", -1L);
            // 获取下推源查询的过滤条件
            QFilter srcEntityFilter = new QFilter("id", "=", -1L);
            // 查询主实体和下推源实体的数据
            DataSet queryDataSet = this.buildDataSet(resourceCheckObj, mainFilter, srcEntityFilter);
            // The data set is built only so that configuration errors surface, then it is closed
            // at once.
            this.closeDataSet(queryDataSet);
            return resultMap;
        } catch (Exception ex) {
            // As in exec, any failure, including a field-match error, is returned as an error
            // result.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            String errorMsg = String.format(ResManager.loadKDString("配置数据解析与执行时发生错误：%1$s",
                    "ConfigResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), new Object[]{ext});
            return this.buildErrrorResult(errorMsg);
        }
    }
}
