/*
 * Extends a report's DataSet with columns taken from other entities. It is driven by an enabled
 * extension model (msplan_reportextmodel, status C) that is looked up by the report entity number.
 * convertDataSet loads that model and hands it to genModelExtDataSet, which reads the column
 * entries into query fields, select aliases and function maps, and runs report-side custom
 * functions through computeMapFunction. It then builds one EntityQueryModel per external data
 * source from that source's field-mapping record. The distinct report values of the mapping key
 * fields become in-filters for each external query, and the query results are left-joined back
 * onto the report after nulls in the key fields are replaced by type defaults. Column formulas of
 * convert type 6 are added last, once every join is done, and the report entity number kept on the
 * shared instance is read by the helpers throughout one call.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang.math.NumberUtils;

public class ReportExtModelService {

    private static final Log log = LogFactory.getLog(ReportExtModelService.class);

    private String reportEntityPK;

    /**
     * Largest number of rows a field-mapping record may have. genBillTransEntryData throws a
     * KDBizException above it, which also caps the number of join keys for one external source.
     */
    private static final int MAXONSIZE = 5;

    /**
     * Name of the running row-number column added before the joins and used to sort the result
     * back into report order; no later select removes it, so it stays in the returned DataSet.
     */
    private static final String ADDSORTSEQFIELD = "datasetsortseqfield";

    private static final int IDBATCHMAXSIZE = 50000;

    /**
     * Shared instance, created on the first getInstance call; convertDataSet keeps per-call state
     * in its reportEntityPK field.
     */
    private static ReportExtModelService impl;

    public static ReportExtModelService getInstance() {
        if (impl == null) {
            impl = new ReportExtModelService();
        }
        return impl;
    }

    /**
     * Returns the input DataSet unchanged when no report entity is given or no enabled model with
     * status C exists for it; otherwise returns the extended DataSet.
     */
    public synchronized DataSet convertDataSet(DataSet reportDataSet, String reportEntity) {
        if (StringUtils.isEmpty(reportEntity)) {
            return reportDataSet;
        }
        // The entity number is stored on the shared instance. isReportExtModelDs and the metadata
        // lookups read it later, so calls on the one getInstance() object run one at a time.
        this.reportEntityPK = reportEntity;
        DynamicObject reportModel = this.getReportExtModel(this.reportEntityPK);
        if (reportModel == null) {
            return reportDataSet;
        }
       return this.genModelExtDataSet(reportModel, reportDataSet);
    }

    /**
     * Works in four stages over the model: collect per-column query fields, select aliases and
     * function models; apply report-side functions; query and left-join each external source that
     * a visible column uses; then add convert-type-6 column formulas. Example: a visible external
     * column without a custom function, with fieldnumber f1, srcdsnumber ds1 and parsed expression
     * qty, puts qty in queryDsMap under ds1 and "qty as f1" in the ds1 select list.
     */
    private DataSet genModelExtDataSet(DynamicObject reportModel, DataSet reportDataSet) {
        DynamicObjectCollection columnColl = reportModel.getDynamicObjectCollection("columnentryentity");
        DynamicObjectCollection dsColl = reportModel.getDynamicObjectCollection("entryentity");
        int size = columnColl.size();
        Set<String> srcDsNumberSet = new HashSet(16);
        Map<String, Set<Object>> queryDsMap = new HashMap(16);   // 一个srcdsnumber对应多个字段 带有映射或公式的 — query 实体字段
        Map<String, List<String>> queryDsSelectFieldMap = new HashMap(16); // 同queryDsMap 字段有as重命名， 多个字段
        Map<String, BillTransferEntryModel> reportFunctionMap = new HashMap(16);  // 只放报表字段包含映射或函数处理
        Map<String, Map<String, BillTransferEntryModel>> extFunctionMap = new HashMap(16); // 其外部实体字段公式函数处理
        MainEntityType reportType = MetadataServiceHelper.getDataEntityType(this.reportEntityPK);
        String reportTypeName = reportType.getName();
        Map<String, IDataEntityProperty> reportAllFields = DataSourceFetchDataUtil.getAllEntityProp(reportType);
        // Set when any visible column has convert type 6. Such columns are skipped in the first
        // loop and evaluated by the last loop, once the external columns exist.
        boolean hasColumnCompute = false;
        for (int i = 0; i < size; i++) {
            DynamicObject entry = (DynamicObject)columnColl.get(i);
            //先判断是否隐藏
            boolean isUnvisible = entry.getBoolean("fieldunvisible");
            if (isUnvisible) {
                continue;
            }

            String srcDsNumber = entry.getString("srcdsnumber"); // dsnumber
            DynamicObject srcDataSourceEntity = entry.getDynamicObject("datasourceentity"); // dsentity
            String destField = entry.getString("fieldnumber");
            // Always empty for column entries, so getTransferModel takes its formula branch,
            // reading calculateexc_tag according to the convert type.
            String srcField = "";

            String formula = entry.getString("calculateexc_tag");

            String type = entry.getString("converttype");

            if ("6".equals(type)) { // 列级公式待取数完成后执行
                hasColumnCompute = true;
                continue;
            }
            // 1.外部/当前实体映射公式处理
            if (!StringUtils.isEmpty(srcDsNumber) && srcDataSourceEntity != null ) {  // 外部实体字段

                // A column counts as external only when it has both a data source number and a
                // data source entity. Otherwise it is treated as a report field, which is handled
                // only when it has a formula.
                MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcDataSourceEntity.getString("id"));
                String srcTypeName = srcType.getName();
                Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
                // Recorded before the self-entity check, so a data source that points at the
                // report entity still has its dsColl entry processed in stage 2.
                srcDsNumberSet.add(srcDsNumber);
                // isReportExtModelDs compares the data source's primary key with the
                // reportEntityPK set in convertDataSet.
                if (this.isReportExtModelDs(srcDataSourceEntity)) {
                    continue; // 自己实体 跳过处理
                }
                // 外部子实体
                BillTransferEntryModel transModel = getTransferModel(srcField, destField, type, formula, srcTypeName,
                		allFields, (Long) entry.getPkValue());
                // The function result, or the query alias, takes the report column number as its
                // field name.
                transModel.setSrcRenameField(destField);
                // With a custom function, the external query fetches the function's input fields
                // under their own names. computeMapFunction later writes destField, so destField
                // goes into the select list for the join but is not queried itself.
                if (transModel.getCustomMethodStruct() != null) { // 带有算法函数
                    Map<String, BillTransferEntryModel> extMap = extFunctionMap.get(srcDsNumber);
                    // Get-or-create of the per-source map; one external source may carry several
                    // function columns, keyed by their report field.
                    if (extMap == null) {
                        extMap = new HashMap(16);
                    }
                    extMap.put(destField, transModel);
                    extFunctionMap.put(srcDsNumber, extMap);
                    addValueToListMap(queryDsSelectFieldMap, srcDsNumber, destField);
                    // 涉及的源字段放入 select 列表
                    Set<String> paramSet = transModel.getFormulaSrcFields();
                    if (!ReportUtils.isNullSet(paramSet)) {
                        for(String field : paramSet){
                            addValueToMap(queryDsMap, srcDsNumber, field);
                            String renameFields = field + " as " + field;
                            List<String> selectList = queryDsSelectFieldMap.get(srcDsNumber);
                            // A source field used by several function columns of the same source
                            // is added to the select list only once; the check compares the full
                            // "field as field" string.
                            if (selectList == null || !selectList.contains(renameFields)) {
                                addValueToListMap(queryDsSelectFieldMap, srcDsNumber, renameFields);
                            }
                        }
                    }
                } else { // 普通的字段
                    String queryFieldNumber = transModel.getFormulaStr();
                    // A column whose expression resolves to nothing adds no query field.
                    if (StringUtils.isEmpty(queryFieldNumber)){
                        continue;
                    }
                    addValueToMap(queryDsMap, srcDsNumber, queryFieldNumber);
                    String renameFields = queryFieldNumber + " as " + destField;
                    addValueToListMap(queryDsSelectFieldMap, srcDsNumber, renameFields);
                }
            } else {// 当前模型字段  srcDataSourceEntity==null
                if (StringUtils.isEmpty(formula)) {
                    continue;
                }
                BillTransferEntryModel reportTransModel = getTransferModel(srcField, destField, type, formula,
                        reportTypeName, reportAllFields, (Long) entry.getPkValue());
                if (reportTransModel.getCustomMethodStruct() != null) {
                    reportTransModel.setSrcRenameField(destField);
                    reportFunctionMap.put(destField, reportTransModel);
                }
            }
        }
        // 1. 报表字段带有算法函数先执行
        DataSet resultDataSet = reportDataSet;
        // Report-side functions run first, so their output fields exist when stage 2 checks key
        // fields and reads key values.
        if (!ReportUtils.isNullMap(reportFunctionMap)) {
            resultDataSet = computeMapFunction(this.reportEntityPK, reportFunctionMap, resultDataSet);
        }
        // 2. 查询外部实体
        Set<String> allReportFilterFieldSet = new HashSet(16); // 报表字段过滤条件集合
        // Per source number, the query built for it; allReportFilterFieldSet above collects the
        // report key fields of every accepted source, so their values are read once and shared by
        // all queries.
        Map<String, EntityQueryModel> dsFilterModelMap = new HashMap(16);
        if (dsColl != null && !dsColl.isEmpty()) {
            int dsCollSize = dsColl.size();
            for (int i = 0; i < dsCollSize; i++) {
                DynamicObject dsEntry = (DynamicObject)dsColl.get(i);
                String dsNumber = dsEntry.getString("dsnumber");
                // Only sources referenced by some visible column are queried; a source that is
                // listed in the model but used by no column is ignored.
                if (!srcDsNumberSet.contains(dsNumber)) {
                    continue; // 没有要查询 DS实体 跳过
                }

                DynamicObject extEntity = dsEntry.getDynamicObject("extentity");
                String extEntityNumber = (String)extEntity.getPkValue();
                DynamicObject matchDimensions = dsEntry.getDynamicObject("matchdimensions");
                String filterrulevalue = dsEntry.getString("filterrulevalue_tag");
                QFilter extFilter = null;
                // Optional saved filter of the external entity. It is turned into a QFilter here
                // and later ANDed with the key filters.
                if (null != filterrulevalue && !"".equals(filterrulevalue)) {
                    extFilter = this.getQFilter(filterrulevalue, extEntityNumber);
                }
                // Reloaded as a full mrp_billfieldtransfer record, because its entry rows, number
                // and srcbill are read below and the extension model was loaded with a fixed
                // select list.
                matchDimensions = BusinessDataServiceHelper.loadSingle(matchDimensions.getPkValue(), "mrp_billfieldtransfer");
                // The mapping's function rows are then applied to the report DataSet before the
                // key-field check, so a key produced by a function is present when it is checked.
                // Mapping rows without a function are skipped by computeMapFunction.
                Map<String, BillTransferEntryModel> billTransMap = genBillTransEntryData(matchDimensions);
                // 匹配上外部有公式先处理报表字段
                resultDataSet = this.computeMapFunction(matchDimensions.getString("number"), billTransMap, resultDataSet);
                Set<String> reportFilterFieldSet = getFilterReportEntityFieldSet(matchDimensions, billTransMap);  // 报表字段的过滤条件
                // The source is dropped when any report key field is missing from the current
                // DataSet. It then gets no query and no join, and its columns are absent from the
                // result.
                boolean isFieldFull = true;
                for (String reportFields : reportFilterFieldSet) {
                    if (!ReportUtils.isContainsField(reportFields, resultDataSet)) {
                        isFieldFull = false;
                        break;
                    }
                }
                if (!isFieldFull) {
                    continue; // 字段没有全 报表中 跳过
                }

                Set<String> extFilterFieldSet = getFilterExtEntityFieldSet(matchDimensions, billTransMap); // 外部实体字段过滤条件与查询
                ReportUtils.addToSet(allReportFilterFieldSet, reportFilterFieldSet);
                Set<Object> extQueryFieldSet = queryDsMap.get(dsNumber);
                if (extQueryFieldSet == null) {
                    extQueryFieldSet = new HashSet(16);
                    queryDsMap.put(dsNumber, extQueryFieldSet);
                }
                // extQueryFieldSet is the same set held in queryDsMap, so the external key fields
                // are added to it in place. It is created above when no column collected query
                // fields for this source.
                ReportUtils.addToSet(extQueryFieldSet, extFilterFieldSet);
                // Builds the external select text from the column query fields plus the key
                // fields; e.g. {qty, material} gives "qty, material", in set iteration order.
                String extSelectProperties = getSelectFields(extQueryFieldSet);
                // Query name passed to QueryServiceHelper.queryDataSet, made from this class name
                // and the external entity number.
                String algoStr = ReportExtModelService.class.getName() + "_query_" + extEntityNumber;
                EntityQueryModel queryModel = new EntityQueryModel(dsNumber, extSelectProperties, extEntityNumber, extFilter,
                        billTransMap, matchDimensions, algoStr);
                dsFilterModelMap.put(dsNumber, queryModel);
            }
        }

        // 2.1 报表字段数据封装
        Map<String, Set<Object>> reportFieldIdMap = this.getReportFieldIdSet(allReportFilterFieldSet, resultDataSet); // 报表字段值集合
        // 2.2 拼装外部实体条件，取外部实体数据
        Map<String, DataSet> extDsMap = this.queryExtEntityDataSet(reportFieldIdMap, dsFilterModelMap, extFunctionMap);

        // 3.关联过滤
        if (extDsMap != null && !extDsMap.isEmpty()) {
            // 生成行序号字段，关联后按其恢复原顺序
            resultDataSet = resultDataSet.addBalanceField("1", ADDSORTSEQFIELD);
            // Records report key fields whose nulls were already replaced, so a key shared by
            // several sources is rewritten only once.
            Set<String> execUpSet = new HashSet(16);
            for (Map.Entry<String, DataSet> ext : extDsMap.entrySet()) {
                String dsNumber = ext.getKey();
                DataSet extDs = ext.getValue();
                // A source whose query produced no DataSet is not joined.
                if (extDs == null){
                    continue;// 没有拿到外部实体数据跳过
                }
                // The select list holds the aliases prepared in the first loop, e.g. "qty as f1",
                // plus function field names. Without a list there is nothing to bring over from
                // this source.
                List<String>  extList =  queryDsSelectFieldMap.get(dsNumber);
                if (ReportUtils.isNullList(extList)){
                    continue;
                }
                // 处理关联过滤
                String[] reportFields = getRowMetaFields(resultDataSet);

                // reportFields above is read again on each pass, because the previous join added
                // that source's columns and they must be carried into the next join.
                String[] extFields = extList.toArray(new String[extList.size()]);
                EntityQueryModel queryModel = dsFilterModelMap.get(dsNumber);
                // Decides which side of each mapping row is the report. When the mapping's srcbill
                // is the report entity, or is empty, the source fields are report fields and the
                // destination fields are external; otherwise it is the reverse.
                boolean isSrcReport = isSrcReport(queryModel.getMatchDimensions());// 数据转化主实体 报表？ 外部实体
                Map<String, BillTransferEntryModel> billTransMap = queryModel.getBillTransMap();
                // 报表关联字段更新空值
                resultDataSet =  updateWhereNullData(resultDataSet, billTransMap, isSrcReport, true,execUpSet);

                // 外部实体关联字段更新空值
                extDs =  updateWhereNullData(extDs, billTransMap, isSrcReport, false,execUpSet);

                // Key nulls on both sides were just replaced by the same type default (0, false or
                // ''), so the join compares values rather than nulls. The left join keeps every
                // report row, and a row with no external match gets nulls in the external columns.
                JoinDataSet js = resultDataSet.leftJoin(extDs);
                js = buildDataSetOnValue(js, billTransMap, isSrcReport);
                // Keeps all current report fields, including the sequence field, and adds the
                // external fields under their aliases.
                resultDataSet = js.select(reportFields,extFields).finish();
            }
            // Sorts by the running count of 1 that addBalanceField gave each row (1, 2, 3 ... in
            // report order before the joins), undoing any reordering caused by the joins.
            resultDataSet = resultDataSet.orderBy(new String[] { ADDSORTSEQFIELD });
        }
        //列级公式处理
        if(hasColumnCompute) {
        	// Runs after the joins so type-6 expressions can use fields brought in from external
        	// sources. This loop reads calculateexc as a DataSet expression, whereas the first
        	// loop reads calculateexc_tag.
        	for (int i = 0; i < size; i++) {
        		DynamicObject entry = (DynamicObject)columnColl.get(i);
        		// 先判断是否隐藏
        		boolean isUnvisible = entry.getBoolean("fieldunvisible");
        		if (isUnvisible) {
        			continue;
        		}
        		String destField = entry.getString("fieldnumber");
        		String formula = entry.getString("calculateexc");
        		String type = entry.getString("converttype");
        		if ("6".equals(type)) {// 列级公式待取数完成后执行
        			if(formula != null && !"".equals(formula)) {
        				// addField evaluates the expression for each row and stores it under the
        				// column number; a blank formula adds nothing.
        				resultDataSet = resultDataSet.addField(formula, destField);
        			}
        		}
        	}
        }
        return resultDataSet;
    }

    /**
     * 转化函数执行
     */
    public DataSet computeMapFunction(String billTransNumber, Map<String, BillTransferEntryModel> billTransMap,
                                      DataSet reportDataSet) {
        // Adds one field per model that has a custom function, named by its srcRenameField. The
        // field is first added as null, so the row meta handed to buildAlgoMapFunction already
        // contains the target, and then map fills it. Models without a function are skipped. The
        // result lists the new fields first and the original ones after; e.g. fields [a, b] with
        // one function into f give [f, a, b]. With no function the DataSet is returned as is.
        DataSet currentDataSet = reportDataSet;
        // Captured before any field is added, so the final select can place the original fields
        // after the function fields.
        String[] reportFields = this.getRowMetaFields(currentDataSet);
        List<String> addFieldList = new ArrayList(16);
        for (Map.Entry<String, BillTransferEntryModel> mps : billTransMap.entrySet()) {
            long startTime = System.currentTimeMillis();
            BillTransferEntryModel fieldModel = mps.getValue();

            CustomMethodStruct customMethod = fieldModel.getCustomMethodStruct();
            if (customMethod == null){
                continue;
            }
            // 函数结果写入重命名字段
            String functionFieldNumber = fieldModel.getSrcRenameField();
            // 函数先增加空字段，函数运行
            currentDataSet = currentDataSet.addNullField(functionFieldNumber);
            addFieldList.add(functionFieldNumber);
            String targetField = functionFieldNumber;
            MapFunction function = CustomMethodUtils.buildAlgoMapFunction(currentDataSet.getRowMeta(), targetField, customMethod);
            // buildAlgoMapFunction may return null, in which case the added field stays null in
            // every row.
            if (function != null) {
                currentDataSet = currentDataSet.map(function);
            }
            long enddate = System.currentTimeMillis() - startTime;
            log.info("---ReportExtModelService.computeMapFunction---matchDimensions:" + billTransNumber
                    + ",functionFieldNumber = " + functionFieldNumber  + ",targetField = " + targetField
                    + ",customMethod=" + customMethod.getMethodName()
                    + ",cost=" + enddate + "ms");
        }
        // 函数字段放在前面，其后为原字段
        if (!addFieldList.isEmpty()) {
            // 原字段附加到后面
            addFieldList.addAll(Arrays.asList(reportFields));
            String[] allFields = addFieldList.toArray( new String[addFieldList.size()]);
            currentDataSet = currentDataSet.select(allFields);
        }
        return currentDataSet;
    }

    /**
     * Field names in row-meta order, used to carry the current columns through selects.
     */
    private String[] getRowMetaFields(DataSet ds) {
        return ds.getRowMeta().getFieldNames();
    }

    /**
     * Adds one join condition per mapping row. The source-side name is the row's source field,
     * falling back to the function's rename field or a formula source field; the destination field
     * is the key on the other side. When the report is the mapping source, the left (report) side
     * uses the source field, otherwise it uses the destination field.
     */
    private JoinDataSet buildDataSetOnValue(JoinDataSet dataSet, Map<String, BillTransferEntryModel> billTransMap, boolean isSrcReport) {
        String srcField;
        for (Map.Entry<String, BillTransferEntryModel> entrys : billTransMap.entrySet()) {
            String destField = entrys.getKey();
            BillTransferEntryModel transModel = entrys.getValue();
            srcField = transModel.getSrcField();
            if (StringUtils.isEmpty(srcField)){
                if (transModel.getCustomMethodStruct() != null) {
                    srcField = transModel.getSrcRenameField();
                } else {
                    srcField = getFieldNumber(transModel.getFormulaSrcFields());
                }
            }
            if (isSrcReport) {
                dataSet = dataSet.on(srcField, destField);
            } else {
                dataSet = dataSet.on(destField, srcField);
            }
        }
        return dataSet;
    }

    /**
     * Source-side name of a mapping row: the direct source field, else the function's rename
     * field, else a field taken from the formula's source fields ('' when that set is empty).
     */
    private String getSrcField(BillTransferEntryModel transModel) {
    	String srcField = transModel.getSrcField();
        if (StringUtils.isEmpty(srcField)){
            if (transModel.getCustomMethodStruct() != null) {
                srcField = transModel.getSrcRenameField();
            } else {
            	Set<String> fields = transModel.getFormulaSrcFields();
                srcField = getFieldNumber(fields);
            }
        }
        return srcField;
    }

    /**
     * Replaces nulls in the key fields of one side with a type default. The name used is the
     * source field when this DataSet is on the mapping's source side and the destination field
     * otherwise, matching buildDataSetOnValue. Fields absent from the DataSet are left alone.
     */
    private DataSet updateWhereNullData(DataSet dataSet, Map<String, BillTransferEntryModel> billTransMap, boolean isSrcReport, boolean isReportDataSet, Set<String> execUpSet) {
        for (Map.Entry<String, BillTransferEntryModel> entrys : billTransMap.entrySet()) {
            String fieldNumber = entrys.getKey();
            BillTransferEntryModel transModel = entrys.getValue();
            // True when this DataSet is the mapping's source side: the report DataSet with the
            // report as source, or the external DataSet with the external entity as source.
            if ((isSrcReport && isReportDataSet) || (!isSrcReport && !isReportDataSet) ) {
                fieldNumber = getSrcField(transModel);
            }

            // Only report-side names are recorded. External DataSets differ for each source, so
            // they are not deduplicated.
            if (isReportDataSet && !execUpSet.add(fieldNumber)) {
                continue;// 外部多个实体同样的报表字段，只要报表字段执行一次case更新空值就行,
            }
            if (!ReportUtils.isContainsField(fieldNumber, dataSet)){
                continue;
            }

            // For a Long field qty this becomes "case when qty is null then  0  else qty end".
            String exp = "case when " + fieldNumber + " is null then " + getNullValue(dataSet, fieldNumber) + " else "
                    + fieldNumber + " end";
            dataSet = dataSet.updateField(fieldNumber, exp);
        }
        return dataSet;
    }

    /**
     * Default literal for a null key, chosen by field type: 0 for Long, Integer and BigDecimal,
     * false for Boolean, and an empty string for any other or unknown type.
     */
    private String getNullValue(DataSet dataSet, String fieldNumber) {
        // 获取字段类型
        DataType dataType = ReportUtils.getDataType(fieldNumber, dataSet);
        if (dataType == null){
            return "''";
        }
        if (dataType.equals(DataType.LongType) || dataType.equals(DataType.IntegerType)
                || dataType.equals(DataType.BigDecimalType) ) {
            return " 0 ";
        } else if (dataType.equals(DataType.BooleanType) ) {
            return " false ";
        } else {
            return " '' ";
        }
    }

    /**
     * For each accepted source, ANDs one in-filter per mapping row with the source's own filter,
     * runs the query with the prepared select text, then applies the source's column functions to
     * the result. Sources without mapping rows are logged and skipped, and nothing is queried when
     * no key values were collected.
     */
    private Map<String, DataSet> queryExtEntityDataSet(Map<String, Set<Object>> reportFieldIdMap, Map<String, EntityQueryModel> dsFilterModelMap, Map<String, Map<String, BillTransferEntryModel>> extFunctionMap) {
        Map<String, DataSet> resultMap = new HashMap(16);
        if (ReportUtils.isNullMap(reportFieldIdMap) || ReportUtils.isNullMap(dsFilterModelMap)) {
            return resultMap;
        }
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, EntityQueryModel> entrys : dsFilterModelMap.entrySet()) {
            EntityQueryModel model = entrys.getValue();
            String selectProperties = model.getSelectProperties();
            QFilter qfiter = model.getExtQFilter();
            String entityNumber = model.getEntityNumber();
            Map<String, BillTransferEntryModel> billTransMap = model.getBillTransMap();
            if (ReportUtils.isNullMap(billTransMap)) {
                log.info("---ReportExtModelService.queryExtEntityDataSet---entityNumber:" + entityNumber
                        + ",selectProperties = " + selectProperties
                        + ",billTransMap is null,continue "
                );
                continue;
            }

            DynamicObject matchDimensions = model.getMatchDimensions();
            String alogStr = model.getAlgoStr();
            String dsNumber = model.getDsNumber();
            boolean isSrcReport = isSrcReport(matchDimensions);
            // 拼接过滤条件，all in 条件
            QFilter allFieldQFilter = null;
            for (Map.Entry<String, BillTransferEntryModel> trans : billTransMap.entrySet()) {
                String destField = trans.getKey();
                BillTransferEntryModel entryModel = trans.getValue();
                Set<String> formulaSrcFields = entryModel.getFormulaSrcFields();
                CustomMethodStruct customMethod = entryModel.getCustomMethodStruct();
                // Source-side key name, chosen as in getFilterFieldSet: the rename field for a
                // function row, otherwise a formula source field.
                String queryfieldNumber = this.getFieldNumber(formulaSrcFields);
                if (customMethod != null){
                    queryfieldNumber = entryModel.getSrcRenameField();
                }
                QFilter fieldQFilter;
                // When the report is the source, the external field destField is filtered by the
                // report values of the source-side field; otherwise the external source-side field
                // is filtered by the report values of destField.
                if (isSrcReport) {
                    fieldQFilter = buildQFilter(destField, queryfieldNumber, reportFieldIdMap);
                } else {
                    fieldQFilter = buildQFilter(queryfieldNumber, destField, reportFieldIdMap);
                }
                if (allFieldQFilter == null) {
                    allFieldQFilter = fieldQFilter;
                    continue;
                }
                // Later key filters are ANDed onto the first filter object.
                allFieldQFilter.and(fieldQFilter);
            }
            // 外部实体本身过滤条件
            if (qfiter != null) {
                if(allFieldQFilter == null) {
                    allFieldQFilter = qfiter;
                }else {
                    allFieldQFilter.and(qfiter);
                }
            }
            long childStartTime = System.currentTimeMillis();
            // Each mapping row contributes a filter, so at least one condition is passed to the
            // query.
            DataSet ds = QueryServiceHelper.queryDataSet(alogStr, entityNumber, selectProperties,
                            new QFilter[] { allFieldQFilter }, "");
            long childenddate = System.currentTimeMillis() - childStartTime;
            log.info("---ReportExtModelService.queryExtEntityDataSet---entityNumber:" + entityNumber
                    + ",selectProperties = " + selectProperties
                    + ",allFieldQFilter = " + allFieldQFilter
                    + "--------cost:" + childenddate + "ms");
            // Function columns of this source are computed on the queried rows, from input fields
            // fetched under their own names.
            Map<String, BillTransferEntryModel> extMap = extFunctionMap.get(entrys.getKey());
            if (!ReportUtils.isNullMap(extMap)) {
                ds = computeMapFunction(dsNumber, extMap, ds);
            }
            resultMap.put(dsNumber, ds);
        }
        long enddate = System.currentTimeMillis() - startTime;
        log.info("---ReportExtModelService.queryExtEntityDataSet---allcost:" + enddate + "ms");
        return resultMap;
    }

    /**
     * Builds "field in values" for one key, taking the values from the report under
     * queryfieldNumber. More than 50000 values are split into ORed in-clauses; e.g. 120000 values
     * give three. With no values the filter is 1 != 1, so the source returns no rows and its
     * columns come out null after the left join.
     */
    private QFilter buildQFilter(String destField, String queryfieldNumber, Map<String, Set<Object>> reportFieldIdMap) {
        Set<Object> reportFieldValueSet = reportFieldIdMap.get(queryfieldNumber);
        QFilter fieldQFilter = null;
        if (ReportUtils.isNullSet(reportFieldValueSet)) {
            // 报表字段无值，构造恒不成立的条件
            fieldQFilter = new QFilter("1", "!=", "1", true);
        } else {
            List<Set<Object>> splitList = splitIdData(reportFieldValueSet);
            for (Set<Object> splitSet : splitList) {
                if (fieldQFilter == null) {
                    fieldQFilter = new QFilter(destField, "in", splitSet);
                } else {
                    fieldQFilter = fieldQFilter.or(new QFilter(destField, "in", splitSet));
                }
            }
        }
        return fieldQFilter;
    }

    /**
     * Returns the last field the loop visits, or '' for an empty set. For a one-field set that is
     * the field itself; for larger sets the result depends on set iteration order.
     */
    private String getFieldNumber(Set<String> formulaSrcFields) {
        String fieldNumber = "";
        for (String fs : formulaSrcFields) {
            fieldNumber = fs;
        }
        return fieldNumber;
    }

    /**
     * Reads the report DataSet once and collects, for each key field, the distinct values seen; a
     * null value is kept as an element. Fields not present in the DataSet are skipped.
     */
    private Map<String, Set<Object>> getReportFieldIdSet(Set<String> allReportFilterFieldSet, DataSet reportDataSet) {
        Map<String, Set<Object>> reportDataMap = new HashMap(16);
        if (ReportUtils.isNullSet(allReportFilterFieldSet)) {
            return reportDataMap;
        }
        long startTime = System.currentTimeMillis();
        // Iterating a DataSet reads it through, so a copy is iterated and closed, and the caller's
        // DataSet stays usable for the joins.
        DataSet copyReportDataSet = reportDataSet.copy();
        int allSize = 0;
        for (Row arow : copyReportDataSet) {
            allSize++;
            for (String field : allReportFilterFieldSet) {
                if (!ReportUtils.isContainsField(field, copyReportDataSet)) {
                    continue;
                }
                Object value = arow.get(field);
                addValueToMap(reportDataMap, field, value);
            }
        }
        copyReportDataSet.close();
        for (String field : allReportFilterFieldSet) {
            Set<Object> valueSet = reportDataMap.get(field);
            log.info("---ReportExtModelService.getReportFieldIdSet---field:" + field
                    + ",allSize = " + allSize
                    + ",valueSet.Size=" + (valueSet == null ? 0 : valueSet.size()));
        }
        long enddate = System.currentTimeMillis() - startTime;
        log.info("---ReportExtModelService.getReportFieldIdSet---cost:" + enddate + "ms");
        return reportDataMap;
    }

    /**
     * Joins the names with ", " and cuts the trailing separator; e.g. {qty, unit} gives "qty,
     * unit". The set needs at least one element, since setLength would otherwise be given -2.
     */
    private String getSelectFields(Set<Object> fieldSet) {
        StringBuilder sb = new StringBuilder();
        for (Object field : fieldSet) {
            sb.append(field).append(", ");
        }
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    private Set<String> getFilterReportEntityFieldSet(DynamicObject matchDimensions, Map<String, BillTransferEntryModel> billTransMap) {
        //获取报表过滤字段
        return getFilterFieldSet(matchDimensions, billTransMap, true);
    }

    private Set<String> getFilterExtEntityFieldSet(DynamicObject matchDimensions, Map<String, BillTransferEntryModel> billTransMap) {
        // 获取外部实体 过滤字段
        return getFilterFieldSet(matchDimensions, billTransMap, false);
    }

    private boolean isSrcReport(DynamicObject matchDimensions) {
        DynamicObject srcBillEntity = matchDimensions.getDynamicObject("srcbill");
        return isReportExtModelDs(srcBillEntity);
    }

    /**
     * Picks the key fields of one side of a mapping. When the requested side (report if isReport,
     * external otherwise) is the mapping's source side, it returns each row's rename field for
     * function rows and the formula source fields for the others. Otherwise it returns the
     * destination field names. Example: when srcbill is the report, the report keys are source
     * fields and the external keys are the destination fields.
     */
    private Set<String> getFilterFieldSet(DynamicObject matchDimensions, Map<String, BillTransferEntryModel> billTransMap, boolean isReport) {
        Set<String> fieldSet = new HashSet(16);
        boolean srcIsReport = isSrcReport(matchDimensions);
        boolean queryMode = isReport ? srcIsReport : !srcIsReport;
        if (queryMode) {
            for (Map.Entry<String, BillTransferEntryModel> mps : billTransMap.entrySet()) {
                BillTransferEntryModel fieldModel = mps.getValue();
                Set<String> queryFieldSet = this.getSrcFieldNumberSet(fieldModel);
                CustomMethodStruct customMethod = fieldModel.getCustomMethodStruct();
                String functionFieldNumber = fieldModel.getSrcRenameField();
                if (customMethod != null){
                    fieldSet.add(functionFieldNumber);
                } else if (!ReportUtils.isNullSet(queryFieldSet)){
                    fieldSet.addAll(queryFieldSet);
                }
            }
        } else { // 数据关联条件字段
            fieldSet.addAll(billTransMap.keySet());
        }
        return fieldSet;
    }

    private void addValueToMap(Map<String, Set<Object>> map, String mapKeys, Object value) {
        Set<Object> set = map.get(mapKeys);
        if (set == null) {
            set = new HashSet(16);
        }
        set.add(value);
        map.put(mapKeys, set);
    }

    private void addValueToListMap(Map<String, List<String>> map, String mapKeys, String value) {
        List<String> list = map.get(mapKeys);
        if (list == null) {
            list = new ArrayList(16);
        }
        list.add(value);
        map.put(mapKeys, list);
    }

    private Set<String> getSrcFieldNumberSet(BillTransferEntryModel fieldModel) {
        return fieldModel.getFormulaSrcFields(); // 返回对应字段集合
    }

    /**
     * A null data source is treated as the report entity itself; isSrcReport relies on this when
     * srcbill is empty.
     */
    private boolean isReportExtModelDs(DynamicObject ds) {
        return ds == null || this.reportEntityPK.equals((String)ds.getPkValue());
    }

    // 匹配条件字段只允许5个字段
    private Map<String, BillTransferEntryModel> genBillTransEntryData(DynamicObject transferDyn) {
        DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
        int size = fieldMappingAll.size();
        // A sixth mapping row throws a KDBizException that names the mapping number, the row count
        // and the limit.
        if (size > MAXONSIZE) {
            throw new KDBizException(new ErrorCode("valideMaxOnSize",
                    String.format(ResManager.loadKDString("实体字段映射[%1$s]对应的字段映射信息行数[%2$s]，超过了最大限定值[%3$s],请调整.", "ReportExtModelService_02", "mpscmm-msplan-mservice", new Object[0]),
                            transferDyn.getString("number"), size, MAXONSIZE)), new Object[0]);
        }
        DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");

        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
        String srcTypeName = srcType.getName();
        Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
        // Keyed by destfieldflag, so when two rows share a destination field the later one wins.
        // Source-side types and fields come from srcbill.
        Map<String, BillTransferEntryModel> resultMap = new HashMap(16);
        for (DynamicObject mapping : fieldMappingAll) {
            String destField = mapping.getString("destfieldflag");
            String srcField = mapping.getString("sourcefieldflag");
            String formula = mapping.getString("calculateexc_tag");
            String type = mapping.getString("converttype");
            resultMap.put(destField,
            		getTransferModel(srcField, destField, type, formula, srcTypeName, allFields, (Long) mapping.getPkValue()));
        }
        return resultMap;
    }

    /**
     * Turns one mapping row or column row into a BillTransferEntryModel that holds a DataSet
     * expression and the source fields it uses. A direct source field is used as the expression.
     * Otherwise convert type 2 builds a CASE from conditions, type 3 takes a fixed value, and
     * other types take the JSON expression. The source entity prefix is removed, material targets
     * pass through transMaterial, and a custom function is looked up only for rows whose id is not
     * 0.
     */
    public BillTransferEntryModel getTransferModel(String srcField, String destField, String type, String formula,
                                                   String srcTypeName,Map<String, IDataEntityProperty> allFields,
                                                   Long entyId) {
        Set<String> formulaSrcFields = new HashSet(8); // 所涉及原实体的字段
        String formulaStr;
        CustomMethodStruct customMethod = null;
        IDataEntityProperty prop;
        if (StringUtils.isEmpty(srcField)) {
            if (Objects.equals(type, "2")) {
                //条件公式
                CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
                StringBuilder sb = new StringBuilder(128);
                sb.append("CASE");
                // Each condition item adds one WHEN branch; e.g. two items give "CASE WHEN c1 THEN
                // v1 WHEN c2 THEN v2 END", and no items give "CASE END".
                for (CRValByCondition item : valByConditions.getItems()) {
                    FilterCondition filterCondition = item.getCondition().getFilterCondition();
                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType,
                            filterCondition);
                    String[] strings = filterBuilder.buildFilterScript();
                    // The first script returned by buildFilterScript is the condition text.
                    String conditionFormula = strings[0];
                    String valFormula = item.getFormula().getExpression();
                    // Removes the entity-name prefix so the value uses bare field names of the
                    // DataSet; e.g. "<entity>.qty" becomes "qty".
                    valFormula = valFormula.replace(srcTypeName + '.', "");//去掉表名
                    prop = allFields.get(valFormula);
                    if ("entryentity.material".equalsIgnoreCase(destField) ||"entryentity.comboxmateriel".equalsIgnoreCase(destField) ) { // 目标字段是物料，源字段是编码
                        valFormula = DataSourceFetchDataUtil.transMaterial(null, null, allFields, valFormula);
                    }
                    String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
                    // The check uses an upper-cased copy, so lower-case now( matches too; the
                    // wrapped text keeps its original case.
                    if ((upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(")
                            || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD("))) {
                        valFormula = "cast(" + valFormula + " AS Timestamp)"; // 日期函数结果转为时间戳
                    }
                    // formulaSrcFields is handed to both helpers and is the set later read as this
                    // row's source fields.
                    valFormula = DataSourceFetchDataUtil.getFormulaVariable(valFormula, formulaSrcFields);
                    conditionFormula = DataSourceFetchDataUtil.getConditionFormulaVariable(conditionFormula,
                            formulaSrcFields, mainEntityType);
                    sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
                }
                formulaStr = sb.append(" END").toString();

            } else {
                boolean isUnSet = StringUtils.isEmpty(formula);
                // A blank formula gives a null expression and an empty source-field set.
                JSONObject jo = (isUnSet) ? null : JSON.parseObject(formula);
                formulaStr = jo == null ? null : jo.getString("expression");

                if (formulaStr != null && !StringUtils.isEmpty(formulaStr)) {
                    formulaStr = formulaStr.replace(srcTypeName + '.', "");
                    prop = allFields.get(formulaStr);
                    if ("entryentity.material".equalsIgnoreCase(destField) ||"entryentity.comboxmateriel".equalsIgnoreCase(destField) ) { // 目标字段是物料，源字段是编码
                        formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
                    }
                    // 固定值非数字时加引号
                    if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr)) {
                        // Example: abc becomes 'abc' while 12 stays 12; fixed values are not
                        // scanned for field variables.
                        formulaStr = String.format("'%s'", formulaStr);
                    } else if (!Objects.equals(type, "3")) { //固定值不去解析
                        formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
                    }
                }
            }
            // A custom function is looked up only for rows with a non-zero id.
            if (!entyId.equals(0L)) {
                customMethod = CustomMethodUtils.getCustomMethodStructByCalFields(formulaStr);
            }
        } else {
            // With a direct source field there is no formula and no custom function; the field
            // name, after any material conversion, is the expression.
            formulaStr = srcField;
            prop = allFields.get(formulaStr);
            if ("entryentity.material".equalsIgnoreCase(destField) ||"entryentity.comboxmateriel".equalsIgnoreCase(destField) ) { // 目标字段是物料，源字段是编码
                formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
            }
            formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
        }

        return new BillTransferEntryModel(destField, srcField, formulaStr, formulaSrcFields, type, customMethod, entyId);
    }

    /**
     * Fields read from the extension model: header fields, the data-source entries (entryentity)
     * and the column entries (columnentryentity) that genModelExtDataSet uses.
     */
    private String getSelectProperties() {
        StringBuilder sf = new StringBuilder(200);
        sf.append("id").append(",");
        sf.append("number").append(",");
        sf.append("reportentity").append(",");
        // 外部实体
        sf.append("entryentity").append(".").append("extentity").append(",");
        // 实体字段映射
        sf.append("entryentity").append(".").append("matchdimensions").append(",");
        // 过滤规则
        sf.append("entryentity").append(".").append("filterrule").append(",");
        // 过滤条件
        sf.append("entryentity").append(".").append("filterrulevalue_tag").append(",");
        sf.append("entryentity").append(".").append("dsnumber").append(",");
        // 报表列编码
        sf.append("columnentryentity").append(".").append("fieldnumber").append(",");
        // 字段名
        sf.append("columnentryentity").append(".").append("fieldname").append(",");
        // 是否隐藏
        sf.append("columnentryentity").append(".").append("fieldunvisible").append(",");
        // 公式类型
        sf.append("columnentryentity").append(".").append("converttype").append(",");
        // 数据源编码
        sf.append("columnentryentity").append(".").append("srcdsnumber").append(",");
        // 数据源
        sf.append("columnentryentity").append(".").append("datasourceentity").append(",");
        // 计算表达式
        sf.append("columnentryentity").append(".").append("calculateexc").append(",");
        sf.append("columnentryentity").append(".").append("calculateexc_tag").append(",");
        sf.append("columnentryentity").append(".").append("calculatetext").append(""); // 计算内容
        return sf.toString();
    }

    // 按报表实体取已启用且状态为C的扩展模型
    private DynamicObject getReportExtModel(String reportEntity) {
        // Only an enabled model with status C is used; when nothing is loaded, convertDataSet
        // returns the report unchanged.
        QFilter qFilter = new QFilter("reportentity", "=", reportEntity);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        return BusinessDataServiceHelper.loadSingleFromCache("msplan_reportextmodel", getSelectProperties(),
                new QFilter[] { qFilter });
    }

    private QFilter getQFilter(String filterContent, String entityName) {
        FilterBuilder fb = getFilterBuilder(filterContent, entityName);
        return fb.getQFilter();
    }

    /**
     * Deserializes the saved FilterCondition against the entity's metadata, attaches a
     * UserService, and builds the filter before getQFilter reads it.
     */
    private FilterBuilder getFilterBuilder(String filterContent, String entityName) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb;
    }

    // 拆分ids
    private List<Set<Object>> splitIdData(Set<Object> objectSet) {
        // Cuts a set of more than 50000 values into consecutive sets of at most 50000; a smaller
        // set is returned as the only element. Example: 120000 values give times = 3 and the
        // ranges [0, 50000), [50000, 100000) and [100000, 120000).
        int size = objectSet.size();
        List<Set<Object>> splitList = new ArrayList(16);
        if (size <= 50000) {
            splitList.add(objectSet);
            return splitList;
        }
        int times = size / 50000;
        if (size % 50000 > 0) {
            ++times;
        }
        List<Object> allList = new ArrayList(objectSet);

        for (int i = 1; i <= times; ++i) {
            List subList;
            if (i < times) {
                subList = allList.subList(50000 * (i - 1), 50000 * i);
            } else {
                // The last chunk ends at size, so a remainder below 50000 is kept.
                subList = allList.subList(50000 * (i - 1), size);
            }

            splitList.add(new HashSet(subList));
        }

        return splitList;
    }
}
