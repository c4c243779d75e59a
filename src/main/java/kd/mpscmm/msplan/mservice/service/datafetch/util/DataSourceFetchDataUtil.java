/*
 * Turns an MRP data-source configuration into a query over its source bill entity and runs it.
 * getQueryModuleByModel loads the configuration and its field-transfer rows, builds one expression
 * per destination field (a source field, a constant, a formula, or a CASE WHEN built from
 * conditions), collects every source field those expressions use, and combines the stored filter
 * with any outer filter into a FetchDataQueryModule. getDataSetByModel queries the collected
 * source fields with that filter, fills columns whose expression contains a custom method through
 * algo map functions, and selects the aliased destination columns. The remaining methods are
 * helpers that extract field names from expressions, expand entity fields and rewrite material
 * references.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 数据源取数工具类
 */
public class DataSourceFetchDataUtil {

	/**
	 * Destination keys whose expressions go through transMaterial; matched with equalsIgnoreCase.
	 */
	public static final String DEST_MT_FIELD = "entryentity.material";

	public static final String DEST_CHILD_MT_FIELD = "entryentity.comboxmateriel";

	private static final Log log = LogFactory.getLog(DataSourceFetchDataUtil.class);

	/** 
	* @Description: 获取取数之后的dataset 
	* @Param: [modelId, masterIdSet] 
	* @return: kd.bos.algo.DataSet 
	*/
	public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
		// The query reads only the raw source fields in the module's oql; the destination
		// expressions are applied afterwards by the overload taking the module and the DataSet.
		FetchDataQueryModule queryMD = getQueryModuleByModel(modelId, masterIdSet);
		DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null);

		return getDataSetByModel(queryMD, ds);

	}

	/**
	 * @Description:  获取取数之后的dataset
	 * @Param: [modelId, masterIdSet, filter]
	 * @return: kd.bos.algo.DataSet
	 */
	public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet, QFilter filter) {
		// Same as the two-argument form, except that the stored filter of the data source is ANDed
		// onto the given filter.
		FetchDataQueryModule queryMD = getQueryModuleByModel(modelId, masterIdSet, filter);
		DataSet ds = QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null);

		return getDataSetByModel(queryMD, ds);
	}

	/**
	 * Expects ds to contain every source field referenced by the module's select expressions, as
	 * produced by querying queryMD.getOql().
	 */
	public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
		List<String> allField = new LinkedList<>(queryMD.getSelFields());

		// 处理自定义方法执行的step
		Map<String, CustomMethodStruct> customMethodStructMap = queryMD.getCustomMethodStructMap();
		for(Map.Entry<String, CustomMethodStruct> entry : customMethodStructMap.entrySet()){
			String targetField = entry.getKey();
			allField.add(targetField);

			// Columns computed by a custom method are not in selFields, so they are appended to
			// the final column list here.
			CustomMethodStruct customMethodStruct = entry.getValue();
			// 先添加对应的空字段
			ds = ds.addNullField(targetField);

			// The null column is added first so that the row meta handed to the builder already
			// contains targetField; if the builder returns null, the column stays null.
			MapFunction function = CustomMethodUtils.buildAlgoMapFunction(ds.getRowMeta(), targetField, customMethodStruct);
			if (function != null) {
				ds = ds.map(function);
			}

		}
		// The final columns are the selFields expressions in mapping order, followed by the
		// custom-method columns in HashMap order; the raw source columns are dropped unless an
		// expression selects them.
		ds = ds.select(allField.toArray(new String[0]));

		return ds;
	}


	/**
	* @Description: 获取表达式中字段名
	* @Param: [value]
	* @return: java.util.Set<java.lang.String>
	*/
	public static Set<String> getFields(String value) {
		// Splits an expression into tokens that start with a letter and continue with letters,
		// digits, '.' or '_'. A token is dropped when it is directly followed by '(' or a quote,
		// or when it equals a lowercase keyword. For "qty > 0 and sum(a.b)", "qty" is kept at the
		// space, "and" is dropped, "sum" is dropped at '(', and "a.b" is kept at ')', giving {qty,
		// a.b}.
		Set<String> keyWordset = new HashSet(4);
		keyWordset.add("and");
		keyWordset.add("or");
		keyWordset.add("in");
		keyWordset.add("is");
		keyWordset.add("null");
		Set<String> fieldList = new HashSet<>(16);
		char[] fields = value.toCharArray();
		StringBuilder fieldName = new StringBuilder();
		for (int i = 0; i < fields.length; ++i) {
			char field = fields[i];
			if (fieldName.length() > 0 && ((field >= 'a' && field <= 'z') || (field >= 'A' && field <= 'Z') || (field >= '0' && field <= '9') || field == '.' || field == '_')) {
				// 追加组成字段名的符号
				fieldName.append(field);
			} else {
				// A digit, '.' or '_' only extends a token that has already started; on its own it
				// starts nothing, so numeric literals are skipped.
				if ((field >= 'a' && field <= 'z') || (field >= 'A' && field <= 'Z')) {
					fieldName.append(field);
				} else {
					// 处理函数fun(Field)
					if (fieldName.length() > 0 && (field == '(' || field == '\'' || field == '"')) {
						// A token directly followed by a quote is also discarded.
						fieldName.setLength(0);
					} else if (fieldName.length() > 0 && !keyWordset.contains(fieldName.toString())) {
						// 添加字段
						fieldList.add(fieldName.toString());
						fieldName.setLength(0);
					} else if (keyWordset.contains(fieldName.toString())) {
						fieldName.setLength(0);
					}
				}
			}
		}
		// 最后一个字段
		if (fieldName.length() > 0 && !keyWordset.contains(fieldName.toString())) {
			fieldList.add(fieldName.toString());
			fieldName.setLength(0);
		}
		return fieldList;
	}

	/**
	 * @Description: 获取查询入参的model
	 * @Param: [modelId, masterIdSet]
	 * @return: FetchDataQueryModule
	 */
	public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
		return getQueryModuleByModel(modelId, masterIdSet, null);
	}

	/**
	 * 在outFilter的基础上，再整合数据源自身的过滤条件，构建查询入参的model
	 * @param modelId
	 * @param masterIdSet
	 * @param outFilter
	 * @return
	 */
	public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet, QFilter outFilter) {
		// Loads the data-source configuration by id; its transfer reference is then reloaded as a
		// full mrp_billfieldtransfer object, which supplies the mapping rows and the source bill.
		DynamicObject mrpDs = BusinessDataServiceHelper.loadSingle(modelId, "mrp_resource_dataconfig");

		DynamicObject transferDyn = mrpDs.getDynamicObject("billfieldtransfer");
		transferDyn = BusinessDataServiceHelper.loadSingle(transferDyn.getLong("id"), "mrp_billfieldtransfer");
		DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");

		String filterContent = mrpDs.getString("filter_tag");
		DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");
		// The source bill's id string is used as the entity number for the metadata lookup, and
		// the metadata's name becomes the entity queried later.
		MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
		String srcTypeName = srcType.getName();

		// Stays empty, so getFieldsSet adds nothing to the oql.
		String algoStr = "";

		Map<String, CustomMethodStruct> customMethodStructMap = new HashMap<>(16);

		QFilter tmpFilter = null;

		// 处理查询模式
		if (!StringUtils.isEmpty(filterContent)) {
			// The stored filter JSON is built against the source entity metadata with a
			// UserService set on the builder, then ANDed onto outFilter; and() returns the
			// combined filter, which replaces outFilter.
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
			FilterBuilder fb = new FilterBuilder(srcType, filterCondition);
			UserService userService = new UserService();
			fb.setUserService(userService);
			fb.buildFilter(false);
			tmpFilter = fb.getQFilter();
			if(outFilter != null){
				outFilter = outFilter.and(tmpFilter);
			}else{
				outFilter = tmpFilter;
			}
		}

		// 无过滤条件时查询全部
		if (outFilter == null) {
			// With neither an outer nor a stored filter, a 1=1 filter is used, so the returned
			// filter array always holds one non-null element.
			tmpFilter = new QFilter("1", "=", "1", true);
			outFilter = tmpFilter;
		}
		Map<String, IDataEntityProperty> allFields = getAllEntityProp(srcType);

		// 主要字段及参数的字段
		Set<String> formulaSrcFields = new HashSet<>(8);
		Map<String, String> formulaDestToSrcMap = new HashMap<>(8);
		// Each mapping row yields at most one expression in formulaDestToSrcMap, keyed by its
		// destination field. converttype "2" means conditional values, "3" a constant, and any
		// other type a formula; a filled source field takes precedence over all of these.
		for (DynamicObject mapping : fieldMappingAll) {
			String destField = mapping.getString("destfieldflag");
			String srcField = mapping.getString("sourcefieldflag");
			String formula = mapping.getString("calculateexc_tag");
			String type = mapping.getString("converttype");
			// 未设置源字段：按条件取值、公式或常量处理
			if (StringUtils.isEmpty(srcField)) {

				// Builds "CASE WHEN c1 THEN v1 WHEN c2 THEN v2 END" from the condition items. Each
				// condition script is rewritten to absolute field names, and each value expression
				// has its fields collected into formulaSrcFields.
				if (Objects.equals(type, "2")) {
					CRValByConditions valByConditions = (CRValByConditions) SerializationUtils.fromJsonString(formula, CRValByConditions.class);
					MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
					StringBuilder sb = new StringBuilder(128);
					sb.append("CASE");
					for (CRValByCondition item : valByConditions.getItems()) {
						FilterCondition filterCondition = item.getCondition().getFilterCondition();
						FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
						String[] strings = filterBuilder.buildFilterScript();
						String conditionFormula = strings[0];
						String valFormula = item.getFormula().getExpression();
						// Removes the entity-name prefix so that, for example, "<srcTypeName>.qty"
						// becomes "qty" and matches the allFields keys.
						valFormula = valFormula.replace(srcTypeName + ".", "");
						IDataEntityProperty prop = allFields.get(valFormula);
						if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
							valFormula = transMaterial(masterIdSet, outFilter, allFields, valFormula);
						}
						// 日期函数的结果转为时间戳
						String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
						// Values that start with NOW(, DATE(, TO_DATE( or DATEADD( are wrapped as
						// "cast(... AS Timestamp)".
						if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(") || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
							valFormula = "cast(" + valFormula + " AS Timestamp)";
						}
						valFormula = getFormulaVariable(valFormula, formulaSrcFields);
						conditionFormula = getConditionFormulaVariable(conditionFormula, formulaSrcFields, mainEntityType);

						sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
					}
					String formulaStr = sb.append(" END").toString();
					formulaDestToSrcMap.put(destField, formulaStr);
					continue;

				}

				boolean isUnSet = StringUtils.isEmpty(formula);
				JSONObject jo =  isUnSet ? null : JSON.parseObject(formula);
				String formulaStr =  jo == null ? null : jo.getString("expression");
				// A missing, unparsable-to-object or empty expression stops the whole build with
				// an error naming the data source, the transfer setting and the destination field.
				if (formulaStr == null || StringUtils.isEmpty(formulaStr)) {
					throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT",
							String.format(ResManager.loadKDString("数据源【%1$s, id: %2$s】的取数设置【%3$s, id: %4$s】字段【%5$s】未设置。",
									"DataSourceFetchDataUtil_0", "mpscmm-msplan-mservice"), 	mrpDs.getString("name"),
									mrpDs.getString("id"),
									transferDyn.getString("name"),
									transferDyn.getString("id"),
									destField)
					));
				}
				// A whitespace-only expression skips the row, so its destination column is later
				// selected as "null <col>".
				if (StringUtils.isBlank(formulaStr)) {
					continue;
				}
				// The same prefix removal as in the conditional branch.
				formulaStr = formulaStr.replace(srcTypeName + ".", "");
				IDataEntityProperty prop = allFields.get(formulaStr);
				if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
					formulaStr = transMaterial(masterIdSet, outFilter, allFields, formulaStr);
				}
				// 常量类型且非数值时加单引号
				if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr)) {
					// Non-numeric constants are quoted, so ABC becomes 'ABC' while 12 stays 12.
					// Constants are never parsed, so they add no source fields.
					formulaStr = String.format("'%s'", formulaStr);
				} else if (!Objects.equals(type, "3")){
					formulaStr = getFormulaVariable(formulaStr, formulaSrcFields);
				}
				formulaDestToSrcMap.put(destField, formulaStr);
			} else {
				// A mapped source field is used as the expression itself, after material
				// translation when needed.
				String formulaStr = srcField;
				IDataEntityProperty prop = allFields.get(formulaStr);
				if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
					formulaStr = transMaterial(masterIdSet, outFilter, allFields, formulaStr);
				}
				formulaStr = getFormulaVariable(formulaStr, formulaSrcFields);
				formulaDestToSrcMap.put(destField, formulaStr);

			}

		}

		List<String> selFields = new ArrayList<>(16);
		StringBuilder queryField = new StringBuilder();
		for (String src : formulaSrcFields) {
			queryField.append(src).append(", ");
		}
		for (DynamicObject mapping : fieldMappingAll) {
			String col = mapping.getString("destfieldflag");
			String formulaSrcField = formulaDestToSrcMap.get(col);
			if (formulaSrcField == null) {
				selFields.add("null " + col);
				continue;
			}
			// 带有自定义方法的列，跳过
			// check formulaSrcField include customMethod
			CustomMethodStruct customMethod = CustomMethodUtils.getCustomMethodStructByCalFields(formulaSrcField);
			// An expression that uses a custom method is left out of the query select list and is
			// evaluated later by getDataSetByModel.
			if (customMethod != null) {
				customMethodStructMap.put(col, customMethod);
			} else {
				// For example, "(qty*2) AS destcol"; a destination with no expression becomes
				// "null destcol".
				selFields.add(String.format("(%s) AS %s", formulaSrcField, col));
			}
		}

		// Removes the trailing ", ". At least one source field must have been collected; with
		// none, the length passed to setLength is negative and it throws.
		queryField.setLength(queryField.length() - 2);
		String oql = queryField.toString();
		// 合并过滤字段
		oql = getFieldsSet(oql, algoStr);

		log.info(String.format("-----getQueryModuleByModel----------filter = %s,oql = %s,algoStr = %s,selFields = %s", outFilter, oql, algoStr, selFields));

		// Bundles the source entity name, the raw field list, the single combined filter, the
		// select expressions, algoStr and the custom-method columns.
		return new FetchDataQueryModule(srcTypeName, oql, new QFilter[]{outFilter}, selFields, algoStr, customMethodStructMap);
	}

	/**
	 * @param formula
	 * @param vars
	 * @param mainEntityType
	 * @return java.lang.String
	 * @Description: 获取条件公式中的字段变量，并替换为完整的属性名。
	 */
	public static String getConditionFormulaVariable(String formula, Set<String> vars, MainEntityType mainEntityType) {
		// Symbols that the verifier cannot resolve against an empty context are treated as field
		// references.
		Expr expr = ExprParser.parse(formula);
		VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
		expr.accept(visitor); // 执行公式校验
		List<String> invalidSymboList = visitor.getInvalidSymboList();
		// A name whose first segment is a property is rebuilt as that property's absolute name
		// plus the remaining segments; a whole-name property gets its absolute name. Any other
		// name is neither collected nor rewritten.
		for (String s : invalidSymboList) {
			// 统一转为小写字母
			s = s.toLowerCase(Locale.ENGLISH);
			String absoluteFieldName = s;
			String[] str = s.split("\\.");
			if (str.length > 1 && mainEntityType.findProperty(str[0]) != null) {
				StringBuilder sb = new StringBuilder(BillFieldEntityHelper.getAbsolutePropertyName(mainEntityType.findProperty(str[0])).toLowerCase(Locale.ENGLISH));
				// 处理字段, 从后续字段开始
				for (int i = 1; i < str.length; ++i) {
					sb.append('.').append(str[i]);
				}
				absoluteFieldName = sb.toString();
			} else if (mainEntityType.findProperty(s) != null) {
				absoluteFieldName = BillFieldEntityHelper.getAbsolutePropertyName(mainEntityType.findProperty(s)).toLowerCase(Locale.ENGLISH);
			} else {
				continue;   // 跳过
			}

			vars.add(absoluteFieldName);
			// Replacement happens only where the name follows "(" and precedes a space, follows a
			// space and precedes ")", or sits between spaces; the name is used as a regex, so '.'
			// matches any character.
			if (!absoluteFieldName.equals(s)) {
				// 替换原有字段
				formula = formula.replaceAll("\\(" + s + " ", "(" + absoluteFieldName + " "); // like case when(basedatafield
				formula = formula.replaceAll(" " + s + "\\)", " " + absoluteFieldName + ")");
				formula = formula.replaceAll(" " + s + " ", " " + absoluteFieldName + " ");
			}
		}

		// 处理trim(EMPTY_TO_TEXT(p.invbalqty,0))!=''内容
		int firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
		// Each "trim(EMPTY_TO_TEXT(x,d))" comparison against '' is reduced to a null test. For
		// example, "trim(EMPTY_TO_TEXT(p.qty,0)) != '' and y" becomes "p.qty is not null and y".
		// The offset 19 is the length of "trim(EMPTY_TO_TEXT(".
		String nullStr = " is not null";
		StringBuilder sb = new StringBuilder();
		while (firstIdx >= 0) {
			sb.setLength(0);
			int comIdx = -1;
			int bracketIdx = -1;
			int countBracket = 0;
			// 顺序遍历找 (,)
			for (int i = firstIdx + 19; i < formula.length(); i++) {
				// comIdx ends at the last comma seen before the second ')', so everything from
				// that comma through the comparison is dropped.
				if (formula.charAt(i) == ',') {
					comIdx = i;
				} else if (formula.charAt(i) == ')') {
					countBracket++;
				}
				// 根据 ) 找到闭合位
				if (countBracket == 2) {
					bracketIdx = i;
					break;
				}
			}
			// "!= ''" is tried first because "= ''" is contained in it; only when it is absent is
			// "= ''" turned into "is null".
			int nullIdx = formula.indexOf("!= ''", bracketIdx);
			if (nullIdx < 0) {
				// 处理= ''，改为is null
				nullIdx = formula.indexOf("= ''", bracketIdx);
				nullIdx = nullIdx + 4;
				nullStr = " is null";
			} else {
				nullIdx = nullIdx + 5;
				nullStr = " is not null";
			}
			// Keeps the text before the call, the first argument, the null test, and the text
			// after the compared empty string.
			sb.append(formula.substring(0, firstIdx))
					.append(formula.substring(firstIdx + 19, comIdx))
					.append(nullStr)
					.append(formula.substring(nullIdx, formula.length()));
			formula = sb.toString();

			// The scan restarts on the rebuilt string, so every occurrence is rewritten.
			firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
		}
		return formula;
	}

	/**
	* @Description: 获取字段字符串
	* @Param: [oql, algoStr]
	* @return: java.lang.String
	*/
	public static String getFieldsSet(String oql, String algoStr) {
		// Appends to the comma-separated oql each field found in algoStr that it does not already
		// contain; with oql "a, b" and algoStr "b and c", the result is "a, b,c".
		StringBuilder fieldsbuilder = new StringBuilder();
		fieldsbuilder.append(oql);
		String[] fields = oql.split("[,]");
		Set<String> fieldSet = new HashSet<>(fields.length);
		for (String field : fields) {
			fieldSet.add(field.trim());
		}
		Set<String> fieldList = getFields(algoStr);
		for (String field : fieldList) {
			if (!fieldSet.contains(field))
				fieldsbuilder.append(',').append(field);
		}
		return fieldsbuilder.toString();
	}

	/**
	 * @Description: 处理物料主键
	 * @Param: [masterIdSet, filter, allFields, formulaStr]
	 * @return: java.lang.String
	 */
	public static String transMaterial(Set<Long> masterIdSet, QFilter filter, Map<String, IDataEntityProperty> allFields, String formulaStr) {
		// Returns the shortest field path that identifies the material master: the longest prefix
		// of formulaStr found in allFields, when that prefix is a material or master-based data
		// property.
		boolean hasMtField = false;
		IDataEntityProperty prop = allFields.get(formulaStr);
		String formula = formulaStr;
			// 从后往前逐级截取，找到最长匹配的属性
			while (prop == null) {
				// Trailing segments are removed one at a time, so "material.number" is tried
				// before "material".
				int indexOf = formula.lastIndexOf('.');
				if (indexOf > -1) {
					formula = formula.substring(0, indexOf);
					prop = allFields.get(formula);
				} else {
					break;
				}
			}
		// A material field whose base entity is not bd_material is followed to ".masterid"; a
		// master-based data field is used as is; any other expression is returned unchanged.
		if (prop instanceof MaterielProp) {
			formulaStr = formula;
			String baseEntityId = ((MaterielProp) prop).getBaseEntityId();
			if (!"bd_material".equalsIgnoreCase(baseEntityId)) {
				formulaStr = formulaStr + ".masterid";
			}
			hasMtField = true;
		} else {
			if (prop  instanceof  MasterBasedataProp) {
				formulaStr = formula;
				hasMtField = true;
			}
		}

		boolean hasMaterialFilter = (masterIdSet != null);
		if (hasMaterialFilter) {
			if (hasMtField) {
				if (filter == null) {
					filter = new QFilter(formulaStr, "in", masterIdSet);
				} else {
					filter.and(new QFilter(formulaStr, "in", masterIdSet));
				}
			} else {
				if (filter == null) {
					filter = new QFilter("1", "!=", "1", true);
				} else {
					filter.and(new QFilter("1", "!=", "1", true));
				}
			}
		}
		return formulaStr;
	}

	/** 
	* @Description: 获取所有的实体字段 
	* @Param: [mainType] 
	* @return: java.util.Map<java.lang.String, kd.bos.dataentity.metadata.IDataEntityProperty> 
	*/
	public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType mainType) {
		// Header fields are keyed by their own names, and fields of every other entity are
		// prefixed with that entity's name, for example "billentry.qty".
		Map<String, IDataEntityProperty> result = new HashMap<>(32);
		String name = mainType.getName();
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
			EntityType value = entry.getValue();
			String entryName = value.getName();
			// Matched by name, which identifies the main entity within getAllEntityProp's result.
			if (name.equals(entryName)) {
				result.putAll(value.getFields());
			} else {
				Map<String, IDataEntityProperty> fields = value.getFields();
				for (Map.Entry<String, IDataEntityProperty> e : fields.entrySet()) {
					String entryKey = entryName + "." + e.getKey();
					result.put(entryKey, e.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * @Description: 获取公式中的字段变量，统一转为小写
	 * @Param: [formula, vars]
	 * @return: java.lang.String
	 */
	public static String getFormulaVariable(String formula, Set<String> vars) {
		// Collects each unresolved symbol, lowercased, into vars and returns the formula
		// unchanged; "Qty * price" adds qty and price.
		Expr expr = ExprParser.parse(formula);
		VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
		expr.accept(visitor); // 执行公式校验
		List<String> invalidSymboList = visitor.getInvalidSymboList();
		// Fields are lowercased only in vars, not in the returned formula.
		for (String s : invalidSymboList) {
			// 统一转为小写字母
			s = s.toLowerCase(Locale.ENGLISH);
			vars.add(s);
		}
		return formula;
	}


}
