/*
 * Helpers for running a resource check against a business entity. One set of methods builds
 * default field mappings: each maps a result alias (bizbillid, bizbillno, bizorg and so on) to a
 * source field, and the choice depends on the entity and on whether ids are bill ids or entry ids.
 * Formula-based field mapping is delegated to ReportExtModelService. queryBizFieldData brings
 * these together: it reads a resource-check configuration and builds the select list from its
 * result-field entries. It queries the main entity for the given ids, applies any complex
 * formulas, and returns one JSONObject of result columns per business id.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.reportext.BillTransferEntryModel;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;
import kd.mpscmm.msplan.mservice.service.reportext.ReportUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.AbstractResourceCheckExecService;

public class ExecUtils {

	/**
	 * 获取所有属性，用于判断是否存在某字段
	 *
	 * @param entityNumber
	 * @return
	 */
	public static Map<String, IDataEntityProperty> getAllFieldProperty(String entityNumber) {
		// Keys are stored in lower case, so callers such as getDefFieldTransferMap must probe with
		// lower-case names. Properties with empty names are skipped, and two names differing only
		// in case keep the later property.
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityNumber);
		DataEntityPropertyCollection propColl = targetMainType.getProperties();
		Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
		int size = propColl.size();
		String proname;
		for (int j = 0; j < size; j++) {
			proname = propColl.get(j).getName();

			// 按小写名称缓存字段属性
			if (StringUtils.isNotEmpty(proname)) {
				fieldMap.put(proname.toLowerCase(), propColl.get(j));
			}
		}
		return fieldMap;
	}

	/**
	 * 获取默认的查询字段
	 *
	 * @param entityname
	 * @param idTag
	 * @return
	 */
	public static String getDefSelectProperties(String entityname, String idTag) {
		// Emits "source alias" pairs and drops entries whose source is empty. For example,
		// "pdm_route" with idTag "id" yields pairs such as "id bizbillid" and "material
		// bizmaterial", in HashMap iteration order.
		Map<String, String> fieldMap = getDefFieldTransferMap(entityname, idTag);
		StringBuilder sb = new StringBuilder();
		int size = 0;
		for (Map.Entry<String, String> entrys : fieldMap.entrySet()) {
			String fromField = entrys.getValue();
			String toField = entrys.getKey();
			if (StringUtils.isEmpty(fromField) || StringUtils.isEmpty(toField)) continue;
			// size counts emitted pairs, so commas appear only between pairs that are kept, never
			// before the first one.
			sb.append(size > 0 ? "," : "").append(fromField).append(" ").append(toField);
			size++;
		}
		return sb.toString();
	}

	/**
	 * 获取默认的字段映射
	 *
	 * @param entityname
	 * @param idTag
	 * @return
	 */
	public static Map<String, String> getDefFieldTransferMap(String entityname, String idTag) {
		// Keys are result aliases and values are source fields; the four defaults apply to every
		// entity, and the branches below override or add to them.
		Map<String, String> dataMap = new HashMap<>(16);
		dataMap.put("bizbillid", "id");
		dataMap.put("bizbillno", "number");
		dataMap.put("bizotherinfo", "name");
		dataMap.put("bizorg", "createorg");

		// 是否按单据ID查询
		boolean isIdtag = "id".equalsIgnoreCase(idTag);

		// 不同的实体就不一样了
		if ("pdm_mftbom".equalsIgnoreCase(entityname) || "pdm_ecobom".equalsIgnoreCase(entityname)) {
			dataMap.put("bizmaterial", isIdtag ? "materialid" : "entry.entrymaterialid");
			dataMap.put("bizbillentryid", isIdtag ? "" : "entry.id");

		} else if ("bd_materialmftinfo".equalsIgnoreCase(entityname)
				|| "bd_materialpurchaseinfo".equalsIgnoreCase(entityname)
				|| "bd_materialsalinfo".equalsIgnoreCase(entityname)
				|| "bd_materialinventoryinfo".equalsIgnoreCase(entityname)
				|| "bd_inspect_cfg".equalsIgnoreCase(entityname)
				|| "mpdm_materialplan".equalsIgnoreCase(entityname)) {
			// 物料ID - 主实体也是物料
			dataMap.put("bizmaterial", "masterid");

		} else if ("pdm_route".equalsIgnoreCase(entityname)
				|| "pdm_manuversion".equalsIgnoreCase(entityname)
				|| "msplan_matplanscop".equalsIgnoreCase(entityname)) {
			dataMap.put("bizmaterial", "material");

		} else if ("pdm_bom_eco".equalsIgnoreCase(entityname)) {
			dataMap.put("bizbillno", "billno");
			dataMap.put("bizotherinfo", "name");
			dataMap.put("bizorg", "org");
			dataMap.put("bizbillentryid", isIdtag ? "" : "pentry.id");
			dataMap.put("bizmaterial", isIdtag ? "" : "pentry.proentrymaterialid");

		} else {

			// 其它单据通过加载实体属性判断字段（number、billno优先）
			Map<String, IDataEntityProperty> allFieldMap = getAllFieldProperty(entityname);

			dataMap.put("bizbillno",
					allFieldMap.containsKey("number")
							? "number"
							: allFieldMap.containsKey("billno") ? "billno" : "");
			dataMap.put("bizotherinfo", allFieldMap.containsKey("name") ? "name" : "");
			dataMap.put("bizorg",
					allFieldMap.containsKey("createorg")
							? "createorg"
							: allFieldMap.containsKey("org") ? "org" : "");
			// In entry mode the idTag itself becomes the entry-id source, for example idTag
			// "entry.id" gives the pair "entry.id bizbillentryid".
			dataMap.put("bizbillentryid", isIdtag ? "" : idTag);
		}

		return dataMap;
	}

	/**
	 * 获取映射公式
	 *
	 * @param srcField
	 * @param destField
	 * @param type
	 * @param formula
	 * @param allFields
	 * @param entyId
	 * @return
	 */
	public static BillTransferEntryModel getTransferModel(
			String srcField, String destField, String type,
			String formula, String srcTypeName, Map<String, IDataEntityProperty> allFields, Long entyId) {

		return ReportExtModelService.getInstance().getTransferModel(
				srcField, destField, type, formula, srcTypeName, allFields, entyId);
	}

	/**
	 * 计算映射公式
	 *
	 * @param billTransNumber
	 * @param billTransMap
	 * @param reportDataSet
	 * @return
	 */
	public static DataSet computeMapFunction(String billTransNumber, Map<String, BillTransferEntryModel> billTransMap,
											 DataSet reportDataSet) {

		return ReportExtModelService.getInstance().computeMapFunction(
				billTransNumber, billTransMap, reportDataSet);
	}

	/**
	 * 获取查询字段，格式如：a as a, b as b
	 *
	 * @param fieldSet
	 * @return
	 */
	public static String getSelectFields(Set<Object> fieldSet) {

		// Each non-empty element is followed by ", " and the last two characters are cut off. For
		// example, {"a as x", "", "b as y"} gives "a as x, b as y" in set order. Elements must be
		// Strings, or the cast fails.
		StringBuilder sb = new StringBuilder();
		for (Object field : fieldSet) {
			if (!StringUtils.isEmpty((String) field)) {
				sb.append(field).append(", ");
			}
		}
		// 删除最后的", "
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();
	}

	/**
	 * 查询结果字段
	 *
	 * @param bizIdSet
	 * @param resourceCheck
	 * @return
	 */
	public static Map<Long, JSONObject> queryBizFieldData(Set<Long> bizIdSet, DynamicObject resourceCheck) {

		// Null or empty ids return an empty map before resourceCheck is read.
		Map<Long, JSONObject> dataMap = new HashMap<>(bizIdSet == null ? 16 : bizIdSet.size());
		if (bizIdSet == null || bizIdSet.isEmpty()) {
			return dataMap;
		}

		// 查询条件
		String idTag = resourceCheck.getString("idsetfieldtag");
		// The primary key of the "mainentity" reference is used as the entity number, and the
		// filter matches the idTag field against the given ids.
		String queryEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
		QFilter qFilter = new QFilter(idTag, "in", bizIdSet);
		// isId decides whether each row is keyed by its bizbillid or its bizbillentryid column.
		boolean isId = "id".equalsIgnoreCase(idTag);

		// 查询的字段
		DynamicObjectCollection resultFieldColl = resourceCheck.getDynamicObjectCollection("resultfieldentry");
		int loopSize = resultFieldColl.size();
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(queryEntityNumber);
		String mainEntityTypeName = mainEntityType.getName();
		Map<String, IDataEntityProperty> mainEntntyAllFields = DataSourceFetchDataUtil.getAllEntityProp(mainEntityType);

		Map<String, BillTransferEntryModel> mainEntityFunctionMap = new HashMap<>(16);
		Set<Object> queryFieldSet = new HashSet<>(16); // 查询对象

		Set<String> resultColumnFieldSet = new HashSet<>(16);
		Set<String> resultColumnFieldSetB = new HashSet<>(16);
		// Three cases per result-field entry. A formula with a custom method is queued for
		// computeMapFunction, and its source fields are selected under their own names. A simple
		// formula is selected and aliased to destField. No formula but a srcField means srcField
		// is aliased directly.
		for (int i = 0; i < loopSize; i++) {
			DynamicObject fieldEntry = (DynamicObject) resultFieldColl.get(i);
			String convertType = fieldEntry.getString("resultconverttype");
			String formula = fieldEntry.getString("resultcalculateexc_tag");
			String destField = fieldEntry.getString("resultfieldflag");
			String srcField = fieldEntry.getString("resultsrcfieldflag");
			if (!StringUtils.isEmpty(formula)) {
				// 公式不为空时按映射公式处理
				BillTransferEntryModel transModel = getTransferModel(
						srcField, destField, convertType, formula,
						mainEntityTypeName, mainEntntyAllFields, (Long) fieldEntry.getPkValue());
				transModel.setSrcRenameField(destField); // 查询的数据列重命名字段
				if (transModel.getCustomMethodStruct() != null) {
					// 如果有复杂的公式，需要单独计算
					mainEntityFunctionMap.put(destField, transModel);
					Set<String> paramSet = transModel.getFormulaSrcFields();
					if (!ReportUtils.isNullSet(paramSet)) {
						for (String field : paramSet) {
							queryFieldSet.add(field + " as " + field);
						}
					}
				} else {
					String queryFieldNumber = transModel.getFormulaStr();
					if (!StringUtils.isEmpty(queryFieldNumber)) {
						queryFieldSet.add(queryFieldNumber + " as " + destField);
					}
				}

			} else if (!StringUtils.isEmpty(srcField)) {
				// 查询的字段公式为空时
				queryFieldSet.add(srcField + " as " + destField);
			}

			// destField is recorded even when nothing was selected for it; the loop after the
			// query drops such columns.
			resultColumnFieldSet.add(destField);
		}

		// 查询字段（多字段）
		String selectProperties = getSelectFields(queryFieldSet);
		String alogStr = AbstractResourceCheckExecService.class.getName() + "_queryResultFields";
		// Rows are keyed later by the bizbillid or bizbillentryid columns, so these must appear as
		// destField of some result-field entry.
		DataSet dataSet = QueryServiceHelper.queryDataSet(alogStr, mainEntityTypeName, selectProperties, new QFilter[]{qFilter}, "");

		// 需要计算更加复杂的值
		if (!ReportUtils.isNullMap(mainEntityFunctionMap)) {
			// Complex formula columns are computed on top of the queried DataSet, which replaces
			// the original reference.
			dataSet = computeMapFunction("", mainEntityFunctionMap, dataSet);
		}

		// 因为上面查询字段可能无，需要重新过滤一次再动态加字段
		for (String fieldNumber : resultColumnFieldSet) {
			// Only destFields actually present in the final DataSet are copied, which covers
			// fields left unselected because their formula or source was empty.
			if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
				resultColumnFieldSetB.add(fieldNumber);
			}
		}

		if (!resultColumnFieldSetB.isEmpty()) {
			boolean isContainEntryId = ReportUtils.isContainsField("bizbillentryid", dataSet);

			// 填充结果
			while (dataSet.hasNext()) {
				Row arow = dataSet.next();
				Object billId = arow.get("bizbillid");
				// In entry mode without a bizbillentryid column every row gets key 0, so later
				// rows overwrite earlier ones; duplicate ids also keep the last row.
				Object billEntryId = isContainEntryId
						? arow.get("bizbillentryid") : 0L;
				Long bizId = isId ? (Long) billId : (Long) billEntryId;

				// 初始化容量为16个字段
				JSONObject dataJsonObject = new JSONObject(16);

				// 逐个字段赋值
				for (String fieldNumber : resultColumnFieldSetB) {
					if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
						dataJsonObject.put(fieldNumber, arow.get(fieldNumber));
					}
				}

				// 缓存数据
				dataMap.put(bizId, dataJsonObject);
			}
		}

		// Closed in both paths, including when no result column exists and the DataSet is never
		// read, in which case the map stays empty.
		dataSet.close();

		return dataMap;
	}

}
