/*
 * Helpers for resource-check setup and results. They turn a saved filter JSON into readable text
 * using entity metadata, and resolve dotted field paths into properties and display captions. They
 * also query msplan_resourcecheck rows and create result headers grouped by result entity number.
 * createResultData fills the caller's resourceCheckIdSet and srcMap while it runs, so callers
 * should read those collections after the call. The remaining helpers assemble operation error
 * messages, parse id ranges and read ids from dynamic objects.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

public class ResourceCheckUtils {

	private static final String APPPARAM = "mpscmm-msplan-common";

	/**
	 * Returns null when either argument is blank. Otherwise it deserializes the JSON into a
	 * FilterCondition, loads the entity metadata for the number, and returns the text built by
	 * convertFilterCondition.
	 */
	public static String translateJsonString(String filters, String number) {
		if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
			return null;
		}
		FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filters, FilterCondition.class);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
		// The conversion rewrites formula rows in place (field name, compare type, value), so the
		// condition given to the builder below already holds those changes.
		String filterStr = convertFilterCondition(filterCondition, mainType);
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return filterStr;
	}

	/**
	 * Walks the rows in order and appends one text segment per row. Formula rows, whose field name
	 * ends in _mmc_formula, are rendered token by token. Every other row is wrapped alone in a
	 * one-row condition and rendered by FilterBuilder. Each segment carries the row's own brackets
	 * and, except on the last row, that row's localized joiner.
	 */
	private static String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
		FilterBuilder fb = null;
		List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
		Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
		StringBuilder filterStr = new StringBuilder();
		List<SimpleFilterRow> filterRow = new ArrayList(16);
		FilterCondition fc = new FilterCondition();
		// row starts at 1, so row == size marks the last row, which gets no joiner after it.
		int row = 1, size = simpleFilterRows.size();
		while (simpleFilterRowIterator.hasNext()) {
			SimpleFilterRow simpleFilterRow = (SimpleFilterRow) simpleFilterRowIterator.next();
			String leftBracket = simpleFilterRow.getLeftBracket(),
					rightBracket = simpleFilterRow.getRightBracket();
			// Brackets are cleared so the single-row builder output leaves them out. They are
			// written by hand around the segment and restored at the end of the loop.
			simpleFilterRow.setLeftBracket("");
			simpleFilterRow.setRightBracket("");
			String logicDesc = "";
			String logic = simpleFilterRow.getLogic();
			// A logic value of "1" selects the localized word for "or". Any other value, including
			// null, gives "and".
			if ("1".equals(logic)) {
				logicDesc = ResManager.loadKDString("或者", "ResourceCheckUtils_01", "mpscmm-msplan-common", new Object[0]);
			} else {
				logicDesc = ResManager.loadKDString("并且", "ResourceCheckUtils_02", "mpscmm-msplan-common", new Object[0]);
			}
			String fieldName = simpleFilterRow.getFieldName();
			List<FilterValue> filterValues = simpleFilterRow.getValue();
			UserService userService = new UserService();
			// A formula row needs a non-empty value list, and its first value is the formula text.
			// A row with the suffix but no values falls to the ordinary branch and keeps its
			// suffixed name.
			if ((fieldName.endsWith("_mmc_formula")) && (filterValues != null) && (!filterValues.isEmpty())) {
				String value = filterValues.get(0).getValue() == null ? ""
						: (String) filterValues.get(0).getValue();
				// Example: field "qty_mmc_formula" with the value "\"@this\" > 5" becomes field
				// "qty" with the text qty > 5.
				fieldName = fieldName.replaceAll("_mmc_formula", "");
				if (value.contains("@this")) {
					value = value.replaceAll("\"@this\"", fieldName);
				}
				// Whitespace runs collapse to single spaces so that splitting on a space yields
				// tokens. Each token that matches a property name is replaced by its display name.
				value = value.replaceAll("\\s+", " ");
				// The segment starts with the field name and the localized word for "formula",
				// e.g. "qty formula qty > 5" before names are swapped.
				value = fieldName.concat(" ")
						.concat(ResManager.loadKDString("计算公式", "ResourceCheckUtils_03", "mpscmm-msplan-common", new Object[0]))
						.concat(" ").concat(value);
				filterStr.append(leftBracket);
				if (value.length() > 0) {
					String[] strlen = value.split(" ");
					for (String str : strlen) {
						DynamicProperty dynamicProperty = mainType.getProperty(str);
						if ((dynamicProperty != null) && (dynamicProperty.getDisplayName() != null)) {
							String displayName = dynamicProperty.getDisplayName().toString();
							filterStr.append(displayName).append(' ');
						} else {
							filterStr.append(str).append(' ');
						}
					}
				}
				if (size == row) {
					filterStr.append(rightBracket).append(' ');
				} else {
					filterStr.append(rightBracket).append(logicDesc).append(' ');
				}
				// After rendering, the row is rewritten for the builder: compare type "37", the
				// suffix-free field name and an empty value list. These changes stay on the
				// caller's condition.
				simpleFilterRow.setCompareType("37");
				simpleFilterRow.setFieldName(fieldName);
				simpleFilterRow.setValue(new ArrayList(0));
			} else {
				// The list and fc are reused for each row. Clearing the list after the build keeps
				// every later row rendered on its own.
				filterRow.add(simpleFilterRow);
				fc.setFilterRow(filterRow);
				fb = new FilterBuilder(mainType, fc, false);
				fb.setUserService(userService);
				fb.buildFilter(false);
				filterRow.clear();
				if (size == row) {
					filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
				} else {
					filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
							.append(logicDesc).append(' ');
				}
			}
			// Restores the brackets so the caller's condition keeps them for later building.
			simpleFilterRow.setLeftBracket(leftBracket);
			simpleFilterRow.setRightBracket(rightBracket);
			row++;
		}
		return filterStr.toString();
	}

	/**
	 * 获取实体的指定某个分录的属性
	 */
	public static Map<String, IDataEntityProperty> getEntityEntryFields(String entityNumber, String entryTag) {
		MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> entityFields = mainType.getAllFields();
		Map<String, IDataEntityProperty> allFields = new HashMap(64);
		for (Map.Entry<String, IDataEntityProperty> fieldEntrys : entityFields.entrySet()) {
			String fieldNumber = fieldEntrys.getKey();
			IDataEntityProperty fieldValue = fieldEntrys.getValue();
			if ((fieldValue != null) && ((fieldValue.getParent() instanceof EntryType))
					&& (entryTag.equals(((EntryType) fieldValue.getParent()).getName()))) {
				allFields.put(fieldNumber, fieldValue);
			}
		}
		return allFields;
	}

	/**
	 * Builds a dot-joined caption path, with each resolved property shown by its display name and
	 * otherwise by its path key. The path is prefixed with the localized word for "bill header"
	 * when the first property's parent type is the main entity. It returns null if either argument
	 * is empty.
	 */
	public static String getFieldName(String entityName, String fieldNumber) {
		if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(fieldNumber)) {
			return null;
		}
		List<String> captions = new ArrayList();
		MainEntityType mainType = getMainEntityType(entityName);
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fieldNumber);
		// findPropertys puts at least one entry in every path, so next() has an element. That
		// first value is null when the first key did not resolve, and the prefix is then skipped.
		IDataEntityProperty firstProp = (IDataEntityProperty) ((Map.Entry) props.entrySet().iterator().next()).getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;
			if ((firstProp instanceof EntryProp)) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if ((parentType instanceof MainEntityType)) {
				captions.add(ResManager.loadKDString("单据头", "ResourceCheckUtils_04", "mpscmm-msplan-common", new Object[0]));
			}
		}
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			if (item.getValue() == null) {
				captions.add(item.getKey());
			} else {
				IDataEntityProperty property = (IDataEntityProperty) item.getValue();
				if ((property instanceof DynamicProperty)) {
					LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
					captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
				} else {
					captions.add(item.getKey());
				}
			}
		}
		return kd.bos.dataentity.utils.StringUtils.join(captions.toArray(), ".");
	}

	/**
	 * Resolves a dot path into an ordered key-to-property map. The entity name, or "billhead",
	 * maps to the primary key. Otherwise the first key is looked up; an entry key lets the next
	 * key resolve as an entry field, and a base-data key lets up to two further keys resolve
	 * inside the referenced base-data types. Example: "entry.material.number" maps entry, material
	 * and number in that order.
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap();
		if ((mainType.getName().equalsIgnoreCase(fullPropName)) || ("billhead".equalsIgnoreCase(fullPropName))) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}
		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		List<String> unknowKeys = new ArrayList(16);
		String key1 = null;
		int index = 0;
		boolean flag = false;
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
			// key1 is the first segment that differs from the entity's extend name. Segments
			// before it are skipped, and index marks where the following segments start.
			if ((!flag) && (!keys[i].equals(mainType.getExtendName()))) {
				key1 = keys[i];
				index = i;
				flag = true;
			}
		}
		int nextKeyIndex = index + 1;
		// When the path ends at key1, the key is stored even if its lookup fails, so callers still
		// have a caption.
		if (keys.length == nextKeyIndex) {
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null);
			}
			unknowKeys.clear();
		} else if (keys.length > 1) {
			prop = mainType.findProperty(key1);
			// An unknown first key stores the whole path with a null value, and no deeper keys are
			// tried.
			if (prop == null) {
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key1, prop);
				unknowKeys.remove(0);
				String key2 = keys[nextKeyIndex];
				// For an entry, key2 is tried as a plain field and then as "key1.key2".
				// nextKeyIndex advances either way, so a base-data step reads the segment after
				// key2.
				if ((prop instanceof EntryProp)) {
					prop = mainType.findProperty(key2);
					if (prop == null) {
						prop = mainType.findProperty(key1 + "." + key2);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}
				}
				if (((prop instanceof BasedataProp)) && (keys.length > nextKeyIndex)) {
					key2 = keys[nextKeyIndex];
					nextKeyIndex++;
					BasedataProp bdProp1 = (BasedataProp) prop;
					MainEntityType baseEntityType1 = (MainEntityType) bdProp1.getComplexType();
					Object primaryKey;
					// The referenced type's primary key is matched by name before the general
					// property lookup.
					if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
						primaryKey = baseEntityType1.getPrimaryKey();
					} else {
						primaryKey = baseEntityType1.findProperty(key2);
					}
					if (primaryKey != null) {
						((Map) props).put(key2, primaryKey);
						unknowKeys.remove(0);
					}
					// Only two base-data levels are followed. Segments beyond them are not looked
					// up and do not appear in the map.
					if (((primaryKey instanceof BasedataProp)) && (keys.length > nextKeyIndex)) {
						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;
						BasedataProp bdProp2 = (BasedataProp) primaryKey;
						MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
						Object primaryKey1;
						if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
							primaryKey1 = baseEntityType2.getPrimaryKey();
						} else {
							primaryKey1 = baseEntityType2.findProperty(key3);
						}
						if (primaryKey1 != null) {
							((Map) props).put(key3, primaryKey1);
							unknowKeys.remove(0);
						}
					}
				}
			}
		}
		if (unknowKeys.size() > 0) {
		}
		return props;
	}

	/**
	 * A direct lookup by field key in getAllFields: no dot-path resolution, and an unknown key
	 * gives null.
	 */
	public static IDataEntityProperty getFieldDataEntityProperty(String entityName, String fieldNumber) {
		MainEntityType mainType = getMainEntityType(entityName);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		return (IDataEntityProperty) allFields.get(fieldNumber);
	}

	public static MainEntityType getMainEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	/**
	 * A null or empty number falls back to msplan_checkresult, the default result entity.
	 */
	public static String getResultEntityNumber(String oldEntityNumber) {
		return StringUtils.isEmpty(oldEntityNumber) ? "msplan_checkresult" : oldEntityNumber;
	}

	/**
	 * Creates the set on first use for a key. Repeated calls with the same key add to the same
	 * set, and duplicates collapse.
	 */
	public static void addToStringMap(String keyString, Long value, Map<String, Set<Long>> map) {
		Set<Long> idSet = (Set) map.get(keyString);
		if (idSet == null) {
			idSet = new HashSet(16);
		}
		idSet.add(value);
		map.put(keyString, idSet);
	}

	public static void addToLongMap(Long keyString, Long value, Map<Long, Set<Long>> map) {
		Set<Long> idSet = (Set) map.get(keyString);
		if (idSet == null) {
			idSet = new HashSet(16);
		}
		idSet.add(value);
		map.put(keyString, idSet);
	}

	/**
	 * Returns the entry's resourcecheckitem under the alias subid, next to the header's id,
	 * checkrange, resultentitynumber and mainentity.
	 */
	public static DynamicObjectCollection queryResourceCheckByFilter(QFilter qfilter) {
		String selectFields= "id,checkrange,groupcheckentry.resourcecheckitem subid, resultentitynumber,mainentity";
		DynamicObjectCollection coll = QueryServiceHelper.query("msplan_resourcecheck", selectFields,
				new QFilter[] { qfilter });
		return coll;
	}

	/**
	 * Maps each check id to its result entity number, with empty numbers replaced by the default.
	 * Repeated rows for the same id write the same value again.
	 */
	public static Map<Long, String> queryResourceCheckResultEntityNumber(Set<Long> subIdset) {
		QFilter qfilter = new QFilter("id", "in", subIdset);
		DynamicObjectCollection coll = queryResourceCheckByFilter(qfilter);
		Map<Long, String> dataMap = new HashMap(16);
		for (DynamicObject entry : coll) {
			Long itemId = entry.getLong("id");
			String resultentitynumber = getResultEntityNumber(entry.getString("resultentitynumber"));
			dataMap.put(itemId, resultentitynumber);
		}
		return dataMap;
	}


	/**
	 * Loads every resource check that shares a main entity with the given ids. The given checks
	 * get isdefault = isTrue. When isTrue is set, all the others under those main entities are
	 * cleared, so only the given checks stay default there. All loaded rows are then saved.
	 */
	public static void setDefaultValue( Object[] resourceCheckIds ,boolean isTrue) {
		Set<Object> ids = new HashSet(Arrays.asList( resourceCheckIds ));
		QFilter qfilter = new QFilter("id", "in", resourceCheckIds);
		DynamicObjectCollection coll = queryResourceCheckByFilter(qfilter);
		Set<String> mainEntityNumberSet = (Set<String>) coll.stream().map(p -> p.getString("mainentity"))
                .collect(Collectors.toSet());
		qfilter = new QFilter("mainentity", "in", mainEntityNumberSet);
		DynamicObject[] dys = BusinessDataServiceHelper.load("msplan_resourcecheck", "id,isdefault", new QFilter[] { qfilter });
		for( DynamicObject dy :dys ) {
			// contains uses equals against getPkValue, so the array elements must have the same
			// type as the primary key values for a match.
			if( ids.contains( dy.getPkValue() )) {
				dy.set("isdefault", isTrue);
			}else if( isTrue ){
				dy.set("isdefault", false);
			}
		}
		SaveServiceHelper.save(dys);
	}
	public static Long buildResultData(Object[] resourceCheckIds, Set<Long> resourceCheckIdSet, Map<Long, Set<Long>> srcMap) {
		QFilter qfilter = new QFilter("id", "in", resourceCheckIds);
		// Passes an empty string as the business ids stored on each header.
		return createResultData(qfilter, resourceCheckIdSet, "", srcMap);
	}
	public static Long buildResultData(Set<Long> bizIds, Set<Long> resourceCheckIds,Set<Long> resourceCheckIdSet,Map<Long, Set<Long>> srcMap) {
		QFilter qfilter = new QFilter("id", "in", resourceCheckIds);
		// bizIds is stored as Set.toString, e.g. {1, 2} gives "[1, 2]".
		return createResultData(qfilter,resourceCheckIdSet,bizIds.toString(),srcMap);
	}
	/**
	 * Generates one tagId shared by every header of this run and queries the checks by the filter.
	 * Each check id, plus its subid when checkrange is "B", is grouped by result entity number,
	 * and one header is saved per id. resourceCheckIdSet collects every id involved. srcMap maps
	 * each id to its source checks: a check maps to itself, and a sub-check maps to the checks
	 * that reference it. The tagId is returned.
	 */
	public static Long createResultData(QFilter qfilter,Set<Long> resourceCheckIdSet,String bizIds,Map<Long, Set<Long>> srcMap) {
		Long tagId = ORM.create().genLongId("msplan_checkresult");
		Date currentDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String yp = sdf.format(currentDate);
		// seq keeps counting across result entities, so one run's bill numbers never repeat; three
		// headers get the suffixes _1, _2 and _3, whatever entity they belong to.
		int seq = 0;
		Map<String, Set<Long>> resultMap = new HashMap(16);
		DynamicObjectCollection coll = queryResourceCheckByFilter(qfilter);
		Set<Long> subIdset = coll.stream().map(p -> p.getLong("subid")).collect(Collectors.toSet());
		Map<Long, String> childItemResultMap = new HashMap(16);
		// Sub-check result entities are queried only when subids exist. Otherwise the empty map is
		// kept.
		if (!subIdset.isEmpty()) {
			childItemResultMap = queryResourceCheckResultEntityNumber(subIdset);
		}

		for (DynamicObject entry : coll) {
			Long itemId = entry.getLong("id");
			String resultentitynumber = getResultEntityNumber(entry.getString("resultentitynumber"));
			addToStringMap(resultentitynumber, itemId, resultMap);
			addToLongMap(itemId, itemId, srcMap);
			resourceCheckIdSet.add(itemId);
			// For checkrange "B", the referenced sub-check gets its own header in its own result
			// entity, and srcMap records the referencing check as its source.
			if ("B".equals(entry.getString("checkrange"))) {
				Long subItemId = entry.getLong("subid");
				String subResultEntityNumber = (String) childItemResultMap.get(subItemId);
				addToStringMap(subResultEntityNumber, subItemId, resultMap);
				resourceCheckIdSet.add(subItemId);
				addToLongMap(subItemId, itemId, srcMap);
			}
		}
		for (Map.Entry<String, Set<Long>> entrys : resultMap.entrySet()) {
			String resultEntityNumber = entrys.getKey();
			Set<Long> idSet = entrys.getValue();
			if ((idSet != null) && (!idSet.isEmpty())) {
				List<DynamicObject> resultList = new ArrayList<>(16);
				for( Long id :idSet ){
					seq++;
					DynamicObject result = genResultHead( id,resultEntityNumber,tagId,bizIds);
					result.set("billno", "A_"+yp+"_"+seq );
					resultList.add(result);
				}
				// Saves once per result entity number, with all headers for that entity in one
				// call.
				SaveServiceHelper.save(resultList.toArray(new DynamicObject[resultList.size()]), OperateOption.create());
			}
		}
		return tagId;
	}
	/**
	 * Creates an unsaved header in the given result entity: creator is the current user,
	 * billstatus and checkstatus are "A", cost is zero, and it links to the check and the tag.
	 * bizids is stored raw in execdatas_tag and passed through SqlParamUtils.getSimpleSql for
	 * execdatas. The caller sets billno.
	 */
	public static DynamicObject genResultHead( Long resourceCheckId,String resultEntityNumber,Long tagId , String bizids) {
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject(resultEntityNumber);
		result.set("createtime", new Date());
		result.set("creator", RequestContext.get().getCurrUserId());
		result.set("billstatus", "A");
		result.set("checkstatus", "A");
		result.set("cost", BigDecimal.ZERO);
		result.set("resourcecheck", resourceCheckId);
		result.set("tagid", tagId);
		result.set("execdatas", SqlParamUtils.getSimpleSql(bizids));
		result.set("execdatas_tag",bizids);
		return result;
	}

	public static Set<String> getAllFieldsByEntity( String entityNumber ) {
		MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
		return mainType.getFields().keySet();
	}

	/**
	 * Collects messages in order of preference. First come validation errors, each as its
	 * validator key followed by the message with no separator. Next come the list text of all
	 * error infos, the failure message, and the interaction context's simple message. Last is
	 * toString on failure. Each fallback runs only while nothing has been gathered yet, so a
	 * success with no messages returns "".
	 */
	public static String getErrorMsg(OperationResult operationResult) {
		StringBuilder errMsg = new StringBuilder();
		List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
		for (ValidateResult validateResult : validateErrors) {
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			String validatorKey = validateResult.getValidatorKey();
			allErrorInfo.forEach((operateErrorInfo) -> {
				String message = operateErrorInfo.getMessage();
				errMsg.append(validatorKey).append(message);
			});
		}
		if ((errMsg.length() < 1) && (!operationResult.getAllErrorInfo().isEmpty())) {
			errMsg.append(operationResult.getAllErrorInfo());
		}
		if ((errMsg.length() < 1) && (!operationResult.isSuccess()) && (operationResult.getMessage() != null)) {
			errMsg.append(operationResult.getMessage());
		}
		if ((errMsg.length() < 1) && (operationResult.getInteractionContext() != null)
				&& (operationResult.getInteractionContext().getSimpleMessage() != null)) {
			errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
		}
		if ((errMsg.length() < 1) && (!operationResult.isSuccess())) {
			errMsg.append(operationResult.toString());
		}
		return errMsg.toString();
	}

	public static String getAllFields( String entityNumber ) {
		return getAllFields( getAllFieldsByEntity( entityNumber ) );
	}
	/**
	 * Joins the names with commas and no spaces, in the set's iteration order; an empty set gives
	 * "".
	 */
	public static String getAllFields(  Set<String> fieldSet ) {
		StringBuilder msg = new StringBuilder();
		int seq = 0;
		for( String field :fieldSet ) {
			if( seq > 0 ) {
				msg.append(",");
			}
			msg.append( field );
			seq++;
		}
		return msg.toString();
	}

	/**
	 * Parses ids with SqlParamUtils.ParseStringToLongSet; null ids give an empty set and no query.
	 * When idSetTag is not "id", the parsed values are treated as entity ids and replaced by the
	 * distinct values of the idSetTag field on those rows.
	 */
	public static Set<Long> getDataRangeIdSet(String ids, String idSetTag, String entityNumber){
		Set<Long>  idSet = new HashSet<>( 64 );
		if( ids != null){
			ids = ids.trim();
			idSet = SqlParamUtils.ParseStringToLongSet(ids);
		}
		if (!idSet.isEmpty() && !"id".equalsIgnoreCase(idSetTag)) {
			DynamicObjectCollection coll = QueryServiceHelper.query(entityNumber, idSetTag, new QFilter[]{new QFilter("id", "in", idSet)});
			return (Set<Long>) coll.stream().map(p -> p.getLong(idSetTag)).collect(Collectors.toSet());
		}
		return idSet;
	}

	/**
	 * Returns a Long as it is, widens an Integer, and reads the primary key of a referenced object
	 * as a Long. Null and any other type give 0L.
	 */
	public static Long getLongId(DynamicObject dy, String field) {
		Object value = dy.get(field);
		if( value != null) {
			if (value instanceof  Long) {
			  return (Long)value;
			}
			if (value instanceof Integer) {
			   return Long.parseLong(value+"");
			}
			if( value instanceof DynamicObject){
				return (Long)dy.getDynamicObject(field).getPkValue();
			}
		}
		return 0L;
	}

	/**
	 * Cuts at the first occurrence and keeps the text after it, e.g. "a.b.c" with "." gives "b.c".
	 * When chars is not found, str is returned unchanged.
	 */
	public static String getLastStr(String str,String chars){
		//查找第一个.的位置
		int firstDotIndex = str.indexOf(chars);
		if (firstDotIndex != -1) {
			//跳过第一个.，获取后面的字符串
			str = str.substring(firstDotIndex + 1);
		}
		return str;
	}
}
