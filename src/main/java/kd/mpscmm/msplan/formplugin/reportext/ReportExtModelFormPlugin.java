/*
 * Configures a report extension model on a bill form. The header picks a report entity. Rows of
 * entryentity add source entities, each with a generated DS number, a filter rule and a match
 * dimension. Rows of columnentryentity list the report entity's fields and their calculation
 * formulas. F7 hooks narrow each picker to what the form already holds, and propertyChanged clears
 * values that depend on a changed field. Clicks open modal forms, and their results come back
 * through closedCallBack keyed by the action id. The page cache holds serialized field trees per
 * source entity and is read for a flag that skips change handling.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;

/**
 * 报表拓展模型单据表单插件
 */
public class ReportExtModelFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ItemClickListener, CellClickListener {

	private static final Log logger = LogFactory.getLog(ReportExtModelFormPlugin.class);
	/**
	 * Codes matched as literal strings against converttype: "1", "4" and "6" let click open the
	 * formula editor, and closedCallBack also accepts "5" when storing the result.
	 */
	public final static String BY_CAL = "1";
	public final static String BY_CONDITION = "2";
	public final static String BY_NUMBER = "3";
	public final static String BY_OTHER = "4";
	public final static String BY_FLEXMETRIC = "5";
	public final static String BY_COLUMNCOMPUTE = "6";
	/**
	 * Prefix for page-cache keys of serialized field trees; the full key appends "_" and the
	 * source entity's primary key, so each source entity gets its own cached tree.
	 */
	private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";

	// 公式表单
	public static final String FormId_Formula = "botp_formula";
	// 自定义参数-公式
	public static final String CustParamKey_Formula = "formula";
	// 自定义参数-节点树
	public static final String CustParamKey_TreeNodes = "treenodes";
	// 自定义参数-实体标识
	public static final String CustParamKey_EntityNumber = "entitynumber";
	/**
	 * Custom-parameter key under which the formula form receives the XML built from
	 * supportMethodReport.
	 */
	public static final String CustParamKey_FunctionTypes = "functiontypes";

	// 公式编辑支持的函数
	private String[] supportMethodReport = new String[] { "ROUND", "ABS", "INT", "STRING", "LEFT", "RIGHT",
			"LOWER", "UPPER", "CONCAT", "REPLACE", "LEN", "NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY",
			"QUARTER", "DATEDIF", "DATEADD", "TO_CHAR", "GetInwareOrgByOrg", "GetPurChaseOrgByOrg" };

	/**
	 * Dispatches on the key of the control whose picker is opening. Each branch either cancels
	 * with a tip because a prerequisite field is empty, or appends one QFilter to the list
	 * parameter so the picker shows only allowed records.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		int rowIndex = evt.getRow();
		if ("extentity".equals(source)) {
			// 拓展对象的对象实体：报表实体减掉实体
			DynamicObject reportEntity = this.getReportEntity();
			if (reportEntity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入报表实体.", "ReportExtModelFormPlugin_01",
						"mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Excludes the chosen report entity, so a source row can never name the report entity
			// itself.
			QFilter qfilter = new QFilter("id", "<>", reportEntity.getPkValue());

			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if ("reportentity".equals(source)) {
			// 获取所有报表实体
			Set<String> allReportEntityIdSet = this.getAllReportEntityIdSet();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = null;
			// Candidates come from getAllReportEntityIdSet; when that set is empty an equality
			// filter on id is used instead of an empty "in" list.
			if (allReportEntityIdSet != null && !allReportEntityIdSet.isEmpty()) {
				qfilter = new QFilter("id", "in", allReportEntityIdSet);
			} else {
				qfilter = new QFilter("id", "=", "");
			}
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

		} else if ("datasourceentity".equals(source)) {
			// 获取所有拓展实体、包括报表实体
			Set<Object> allEntityIdSet = this.getAllEntityIdSet();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = null;
			if (allEntityIdSet != null && !allEntityIdSet.isEmpty()) {
				// Only entities already in use, meaning the report entity and every chosen extension
				// entity, are offered by the data-source picker. The empty-set fallback matches
				// by empty id instead.
				qfilter = new QFilter("id", "in", allEntityIdSet);
			} else {
				qfilter = new QFilter("id", "=", "");
			}
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

		} else if ("matchdimensions".equals(source)) {
			// 匹配维度
			DynamicObject reportEntity = this.getReportEntity();
			if (reportEntity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入报表实体.", "ReportExtModelFormPlugin_01",
						"mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// The row comes from the F7 event, so the check applies to the entry row being edited,
			// not to the current row.
			DynamicObject extEntity = (DynamicObject) this.getModel().getValue("extentity", rowIndex);
			if (extEntity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入当前行的来源实体.",
						"ReportExtModelFormPlugin_06", "mpscmm-msplan-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

			// Holds at most two ids, the report entity and this row's source entity.
			Set<Object> srcEntityIdSet = new HashSet<>(16);
			srcEntityIdSet.add(reportEntity.getPkValue());
			srcEntityIdSet.add(extEntity.getPkValue());

			// Keeps only records whose srcbill and destbill are both among those two entities,
			// that are enabled, have status C and are flagged ismatchdim.
			QFilter qfilter = new QFilter("srcbill.id", "in", srcEntityIdSet);
			qfilter.and(new QFilter("destbill.id", "in", srcEntityIdSet));
			qfilter.and(new QFilter("enable", "=", "1"));
			qfilter.and(new QFilter("status", "=", "C"));
			qfilter.and(new QFilter("ismatchdim", "=", true));

			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

	// 获取所有实体
	private Set<Object> getAllEntityIdSet() {
		// 获取报表实体的id
		DynamicObject reportEntity = this.getReportEntity();
		// Union of the report entity id and every non-null source entity id in entryentity; either
		// part may be missing, so the set can be empty.
		Set<Object> entityIdSet = new HashSet<>(16);
		if (reportEntity != null) {
			entityIdSet.add(reportEntity.getPkValue());
		}
		// 获取拓展实体的id
		Set<Object> dsEntityIdSet = this.getDataSourceEntryEntityIdSet();
		if (dsEntityIdSet != null && !dsEntityIdSet.isEmpty()) {
			entityIdSet.addAll(dsEntityIdSet);
		}
		return entityIdSet;
	}

	// 获取所有报表实体标识集合
	private Set<String> getAllReportEntityIdSet() {
		Set<String> dsSet = new HashSet<>(16);
		// Selects bos_entitymeta rows whose inheritpath contains the given fragment and collects
		// their number values as strings.
		QFilter parentFilter = new QFilter("inheritpath", "like", "%3H565I47ZN/P%");
		// The try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet(ReportExtModelFormPlugin.class.getName(), "bos_entitymeta",
				"number", new QFilter[] { parentFilter }, "id")) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				dsSet.add(arow.getString("number"));
			}
		}
		return dsSet;
	}

	// 获取拓展实体的实体主键的集合
	private Set<Object> getDataSourceEntryEntityIdSet() {
		Set<Object> entityIdSet = new HashSet<>(16);
		// Rows with no source entity picked are skipped; duplicates collapse in the set.
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject dy : coll) {
				DynamicObject dsSource = dy.getDynamicObject("extentity");
				if (dsSource != null) {
					entityIdSet.add(dsSource.getPkValue());
				}
			}
		}
		return entityIdSet;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A page-cache value of "true" suppresses every reaction below.
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read, so its row index decides which entry row is reset.
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		if ("reportentity".equals(name)) {
			// 报表实体，发生变化
			if (Objects.equals(oldValue, newValue)) {
				return;
			}
			// 删除实体行数据
			this.getModel().deleteEntryData("entryentity");
			this.getView().updateView("entryentity");
			// 删除字段行数据
			this.getModel().deleteEntryData("columnentryentity");
			// 初始化字段行数据
			this.initColumnEntry((DynamicObject) newValue);
			this.getView().updateView("columnentryentity");
		} else if ("extentity".equals(name)) {
			// 来源对象：发生变化时，匹配条件及过滤规则做相应的清空

			if (Objects.equals(oldValue, newValue)) {
				return;
			}

			// Match dimensions and the filter rule both refer to the old source entity, so they
			// are cleared along with the hidden JSON that openConditionSet reopens.
			this.getModel().setValue("matchdimensions", null, rowIndex);
			this.getModel().setValue("filterrule", null, rowIndex);
			// 过滤规则的隐藏值
			this.getModel().setValue("filterrulevalue_tag", null, rowIndex);
			this.getView().updateView("matchdimensions", rowIndex);
			this.getView().updateView("filterrule", rowIndex);
		}else if ("srcdsnumber".equals(name)) {
			//来源数据标识：影响取数计算公式、计算对象字段
			if (Objects.equals(oldValue, newValue)) {
				return;
			}
			// A new source-data number clears the formula and re-derives datasourceentity from the
			// entry row with the same dsnumber. For example, DS_002 picks the source entity of the
			// row numbered DS_002; if no row matches, the field stays null.
			this.getModel().setValue("calculateexc", null, rowIndex);
			this.getModel().setValue("calculatetext", null, rowIndex);
			
			this.getModel().setValue("datasourceentity", null, rowIndex);
			if(newValue !=null) {
				this.getModel().setValue("datasourceentity",this.getExtEntity((String)newValue), rowIndex);
			}
			this.getView().updateView("calculatetext", rowIndex);
			this.getView().updateView("calculatetext", rowIndex);
			this.getView().updateView("datasourceentity", rowIndex);
		}
	}
	
	/**
	 * Returns the source entity of the first entryentity row whose dsnumber equals the argument,
	 * or null when none matches. A matching row without a source entity also yields null.
	 */
	public  DynamicObject getExtEntity(String srcDsNumber) {
		
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject dy : coll) {
				DynamicObject dsSource = dy.getDynamicObject("extentity");
				String dsNumber = dy.getString("dsnumber");
				if(dsNumber!=null && dsNumber.equals(srcDsNumber)) {
					return dsSource;
				}
			}
		}
		return null;
	}

	// 系统字段，不插入字段分录
	public Set<String> getSysFields() {
		// Field numbers that initColumnEntry neither keeps nor adds; a new set is built on each
		// call.
		Set<String> fieldNumberSet = new HashSet<>(16);
		fieldNumberSet.add("status");// 单据状态
		fieldNumberSet.add("creator");// 创建人
		fieldNumberSet.add("modifier");// 修改人
		fieldNumberSet.add("enable");// 使用状态
		fieldNumberSet.add("createtime");// 创建时间
		fieldNumberSet.add("modifytime");// 更新时间
		return fieldNumberSet;
	}

	// 初始化字段分页签数据
	public void initColumnEntry(DynamicObject reportEntity) {
		// Merges the field entry with the entity's current fields instead of rebuilding it. Rows
		// whose field is gone or is a system field are removed, other rows are kept, and missing
		// fields are appended. For example, entity fields {a, b, status} and rows {b, x} give x
		// removed, b kept and a appended.
		if (reportEntity == null) {
			return;
		}
		// The report entity's primary key is used as the entity number for the metadata lookup.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType((String) reportEntity.getPkValue());
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		// 那些字段不需要插入
		Set<String> notInsertColumnSet = this.getSysFields();
		Set<String> existsFieldNumberSet = new HashSet<>(16);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("columnentryentity");
		// coll is the model's live collection, so removing from it changes the entry directly; the
		// view is refreshed only when something was removed.
		if (!coll.isEmpty()) {
			Set<DynamicObject> removeSet = new HashSet<>(16);
			for (DynamicObject Dy : coll) {
				String fieldNumber = Dy.getString("fieldnumber");
				if (allFields.get(fieldNumber) == null || notInsertColumnSet.contains(fieldNumber)) {
					removeSet.add(Dy);
				} else {
					existsFieldNumberSet.add(fieldNumber);
				}
			}
			if (!removeSet.isEmpty()) {
				for (DynamicObject dy : removeSet) {
					coll.remove(dy);
				}
				this.getView().updateView("columnentryentity");
			}
		}
		List<String> addFields = getAddFieldNumberSet(existsFieldNumberSet, allFields, notInsertColumnSet);
		if (addFields != null && !addFields.isEmpty()) {
			// 返回第几行、添加的个数
			int rowIndex = coll.size();
			this.getModel().batchCreateNewEntryRow("columnentryentity", addFields.size());
			// 索要添加的行
			for (String field : addFields) {
				// 设置所需要的行数据
				buildRow(mainType, rowIndex, field);
				rowIndex++;
			}

		}
	}

	/**
	 * Collects every field not already present and not excluded, in the key order of allFields.
	 */
	public List<String> getAddFieldNumberSet(Set<String> existsFieldNumberSet, Map<String, IDataEntityProperty> allFields,
			Set<String> notInsertColumnSet) {
		List<String> addList = new ArrayList<>(16);
		for (String field : allFields.keySet()) {

			if (existsFieldNumberSet.contains(field) || notInsertColumnSet.contains(field)) {
				continue;
			}
			addList.add(field);
		}
		return addList;
	}

	/**
	 * Fills one field row with the field number, its localized display name and the type text from
	 * BillFieldEntityHelper; the field number must exist on the entity, since its property is
	 * dereferenced.
	 */
	private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid) {
		DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(signid);
		this.getModel().setValue("fieldnumber", signid, rowIndex);
		LocaleString signName = findProperty.getDisplayName();
		this.getModel().setValue("fieldname", signName, rowIndex);
		String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
		this.getModel().setValue("datatype", dataType, rowIndex);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Click listeners on these two fields route to click, which opens the formula editor or
		// the data-source selector.
		this.addClickListeners("calculatetext","srcdsnumber");
		// 监听相关字段【 拓展实体 等字段】
		// 拓展实体添加IF7注册事件
		if (this.getControl("extentity") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) this.getControl("extentity");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}
		// 匹配维度添加IF7注册事件
		if (this.getControl("matchdimensions") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) this.getControl("matchdimensions");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}
		// 来源实体添加IF7注册事件
		if (this.getControl("datasourceentity") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) this.getControl("datasourceentity");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}
		// 报表实体添加IF7注册事件
		BasedataEdit reportEntityBaseData = (BasedataEdit) this.getControl("reportentity");
		reportEntityBaseData.addBeforeF7SelectListener(this);
		// Cell clicks on entryentity reach cellClick, which opens the filter-rule editor.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addCellClickListener(this);
		}
	}

	@Override
	public void cellClick(CellClickEvent e) {
		String fieldKey = e.getFieldKey();
		int row = e.getRow();
		// The filter rule is edited only through the modal condition form, and only after the row
		// has a source entity.
		if ("filterrule".equals(fieldKey)) {
			// 过滤规则
			DynamicObject bill = (DynamicObject) this.getModel().getValue("extentity", row);
			if (bill == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写来源对象实体。", "ReportExtModelFormPlugin_02", "mpscmm-msplan-formplugin", new Object[0]));
				return;
			}
			this.openConditionSet(row);
		}
	}

	/**
	 * 将过滤条件的json数据解析成控件显示的字符串
	 */
	protected String translateJsonString(String filters, String number) {
		// A blank filter or entity number returns null, which clears the shown rule when the
		// caller stores it.
		if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
			return null;
		}
		FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filters,
				FilterCondition.class);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
		// The returned text comes from convertFilterCondition alone.
		String filterStr = convertFilterCondition(filterCondition, mainType);
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return filterStr;

	}

	/**
	 * 将过滤条件转换成描述字符串
	 */
	protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
		// 获取行条件
		List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
		// Builds a readable description row by row. Each row's logic is shown after that row's
		// text and before the next one, and the last row gets none. For example, rows A with logic
		// "1" and B give "A or B". Brackets are stripped for the per-row build and put back at the
		// end of each pass.
		Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
		StringBuilder filterStr = new StringBuilder();
		List<SimpleFilterRow> filterRow = new ArrayList<>(16);
		FilterCondition fc = new FilterCondition();
		int row = 1;
		int size = simpleFilterRows.size();
		while (simpleFilterRowIterator.hasNext()) {
			SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
			String leftBracket = simpleFilterRow.getLeftBracket();
			// 得到右括号
			String rightBracket = simpleFilterRow.getRightBracket();
			simpleFilterRow.setLeftBracket("");
			simpleFilterRow.setRightBracket("");
			String logicDesc = "";
			String logic = simpleFilterRow.getLogic();
			// Logic "1" is shown as "or"; any other value, including null, is shown as "and".
			if ("1".equals(logic)) {

				logicDesc = ResManager.loadKDString("或者", "ReportExtModelFormPlugin_03",
						"mpscmm-msplan-formplugin", new Object[0]);
			} else {
				logicDesc = ResManager.loadKDString("并且", "ReportExtModelFormPlugin_04",
						"mpscmm-msplan-formplugin", new Object[0]);
			}
			String fieldName = simpleFilterRow.getFieldName();
			List<FilterValue> filterValues = simpleFilterRow.getValue();
			// 得到当前登录用户的信息。
			UserService userService = new UserService();
			// 判断是否是计算公式
			if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
				String value = ((filterValues.get(0)).getValue() == null) ? "" : (String) (filterValues.get(0)).getValue();
				fieldName = fieldName.replaceAll("_mmc_formula", "");
				if (value.contains("@this")) {
					value = value.replaceAll("\"@this\"", fieldName);
				}
				value = value.replaceAll("\\s+", " ");
				value = fieldName.concat(" ")
						.concat(ResManager.loadKDString("计算公式", "ReportExtModelFormPlugin_05",
								"mpscmm-msplan-formplugin", new Object[0]))
						.concat(" ").concat(value);
				filterStr.append(leftBracket);
				if (value.length() > 0) {
					String[] strlen = value.split(" ");
					for (String str : strlen) {
						DynamicProperty dynamicProperty = mainType.getProperty(str);
						if (dynamicProperty != null && dynamicProperty.getDisplayName() != null) {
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
					filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
				}
				// Formula rows are rewritten in place: the suffix is dropped from the field name,
				// the values are emptied and the compare type is set, so the caller's condition
				// object is changed.
				simpleFilterRow.setCompareType("37");
				simpleFilterRow.setFieldName(fieldName);
				simpleFilterRow.setValue(new ArrayList<>(0));
			} else {
				// Other rows are rendered one at a time by wrapping the row in a one-row condition
				// for FilterBuilder; the shared list is cleared so the next row is built alone.
				filterRow.add(simpleFilterRow);
				fc.setFilterRow(filterRow);
				FilterBuilder fb = new FilterBuilder(mainType, fc, false);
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
			// 重新设置左括号
			simpleFilterRow.setLeftBracket(leftBracket);
			// 重新设置右括号
			simpleFilterRow.setRightBracket(rightBracket);
			row++;
		}
		return filterStr.toString();
	}

	/**
	 * Opens the condition editor as a modal and passes the row's hidden filter JSON, the source
	 * entity number, the bill status and the row index; the row is returned so the result lands on
	 * the row that opened it.
	 */
	private void openConditionSet(int row) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("mpdm_datacondition");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "conditiondatacallback"));
		Map<String, Object> params = new HashMap<>(16);
		String status = (String) this.getModel().getValue("status");
		DynamicObject objectentity = (DynamicObject) this.getModel().getValue("extentity", row);
		Object filterds = this.getModel().getValue("filterrulevalue_tag", row);
		params.put("filter", filterds);
		params.put("number", objectentity.get("number"));
		params.put("row", row);
		params.put("status", status);
		fsp.setCustomParams(params);
		this.getView().showForm(fsp);

	}

	public DynamicObject getReportEntity() {
		Object obj = this.getModel().getValue("reportentity");
		return obj == null ? null : (DynamicObject) obj;
	}

	/**
	 * Blocks updatecolumn until a report entity is chosen. Blocks deletecolumnentry when any
	 * selected field row is flagged as system preset; one flagged row cancels the whole delete.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		if ("updatecolumn".equalsIgnoreCase(operateKey)) {
			// 更新字段
			if (this.getReportEntity() == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先录入报表实体.", "ReportExtModelFormPlugin_01",
								"mpscmm-msplan-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

		} else if ("deleteentry".equalsIgnoreCase(operateKey)) {
			// 删除来源对象
		} else if ("deletecolumnentry".equalsIgnoreCase(operateKey)) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("columnentryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows != null && selectRows.length > 0) {
				for (int i = 0; i < selectRows.length; i++) {
					int rowIndex = selectRows[i];
					// The flag is cast to a primitive boolean, so the field must hold a value on
					// every selected row.
					boolean isSysSetField = (boolean) this.getModel().getValue("issyssetfield", rowIndex);
					if (isSysSetField) {
						this.getView().showTipNotification(ResManager.loadKDString("您所选择的数据包含系统预设字段，不允许进行删除.",
								"ReportExtModelFormPlugin_07", "mpscmm-msplan-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}

				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		// Both branches act on the current row of the field entry, not of entryentity.
		int row = this.getModel().getEntryCurrentRowIndex("columnentryentity");
		switch (key) {
		case "calculatetext":
			// 取值来源
			String convertType = (String) this.getModel().getValue("converttype", row);
			// A data source is the row's datasourceentity or, failing that, the report entity;
			// with neither, the tip shows a one-based row number.
			if(this.getCalDataSource(row)==null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"请先录入第%s行[取值来源对象]。", "ReportExtModelFormPlugin_08",
							"mpscmm-msplan-formplugin", new Object[0]), (row+1)));
				break;
			}
			if ("1".equals(convertType) || "4".equals(convertType) || "6".equals(convertType)) {
				openCalBillFieldView(row);
			}
			break;
		case "srcdsnumber":
			// Only entry rows with both a source entity and a dsnumber are offered; the choice
			// returns under action id srcdsnumber.
			List<Map<String,Object>> list= this.getExtEntityList();
			Map<String,Object> params=new HashMap<>();
			params.put("list", list);
			params.put("formId", "msplan_select_reportds");
			
			FormShowParameter showParameter=FormShowParameter.createFormShowParameter(params);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this,"srcdsnumber"));
			this.getView().showForm(showParameter);
			break;
		}

	}

	private String getPageCache(String cache) {
		String json = this.getPageCache().get(cache);
		return json;
	}

	private MainEntityType getMainEntityType(String entityname) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
		return dataEntityType;
	}
	
	/**
	 * 取当前行数据来源，未设置时取报表实体
	 */
	private DynamicObject getCalDataSource(int row) {
		// Falls back to the header report entity when the row has no data source, so a null result
		// means both are empty.
		DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("datasourceentity",row); 
		if(srcEntity==null) {
			srcEntity=this.getReportEntity();
		}
		return srcEntity;
	}

	/**
	 * Opens the formula editor over the fields of the row's data source. The field tree is built
	 * once per source entity per page, and later calls reuse the cached JSON. The starting formula
	 * is the row's hidden calculateexc_tag JSON, or an empty serialized CRFormula when blank.
	 */
	private void openCalBillFieldView(int row) {
		
		DynamicObject srcEntity = this.getCalDataSource(row); 
		MainEntityType sourceMainType = this.getMainEntityType((String) srcEntity.getPkValue());
		String cacheJs = CACHE_SRCBILL_CAL +"_"+ srcEntity.getPkValue();
		String nodesJson = this.getPageCache(cacheJs);
		if (StringUtils.isBlank(nodesJson)) {
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
			parameter.setIncludePKField(true);
			TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
			nodesJson = SerializationUtils.toJsonString(billTreeNode);
			this.getPageCache().put(cacheJs, nodesJson);
			String formula = (String) this.getModel().getValue("calculateexc_tag", row);
			if (StringUtils.isBlank(formula)) {
				CRFormula crFormula = new CRFormula();
				formula = SerializationUtils.toJsonString(crFormula);
			}
			showFormulaForm(formula, sourceMainType.getName(), nodesJson, "calculatetext");
		} else {
			String formula = (String) this.getModel().getValue("calculateexc_tag", row);
			if (StringUtils.isBlank(formula)) {
				CRFormula crFormula = new CRFormula();
				formula = SerializationUtils.toJsonString(crFormula);
			}
			showFormulaForm(formula, sourceMainType.getName(), nodesJson, "calculatetext");
		}
	}

	private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_Formula);
		showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);
		showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
		showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
		// The editor offers only the functions named in supportMethodReport.
		String funcsXML = ResourceFieldHelper.getFuncsXML(supportMethodReport);
		showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
		// The action id is the source control key, so closing the editor reaches the calculatetext
		// branch of closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// Runs only after beforeDoOperation has confirmed a report entity, and re-merges the field
		// rows with the entity's current fields.
		if ("updatecolumn".equalsIgnoreCase(operateKey)) {
			this.initColumnEntry(this.getReportEntity());
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);

		EntryProp prop = e.getEntryProp();
		String key = prop.getName();
		if ("entryentity".equals(key)) {
			// 来源数据添加
			String formatMask="%0"+ 3 + "d";
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowData : rowDataEntities) {
				int row = rowData.getRowIndex();
				String dsNumber="DS_"+String.format(formatMask, row+1);
				this.getModel().setValue("dsnumber", dsNumber, row);
				this.getView().updateView("dsnumber", row);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Taken from the field entry and used by the calculatetext branch.
		int row = this.getModel().getEntryCurrentRowIndex("columnentryentity");
		switch (actionId) {
		case "conditiondatacallback":
			// 数据条件设置
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) e.getReturnData();
			if (data != null) {
				String filter = (String) data.get("filter");
				String number = (String) data.get("number");
				// The row comes back from the condition form, so the result is written to the row
				// that opened it even if the selection moved.
				int returnRow = (int) data.get("row");
				String filterDesc = this.translateJsonString(filter, number);
				this.getModel().setValue("filterrule", filterDesc, returnRow);
				// 过滤规则的隐藏值
				this.getModel().setValue("filterrulevalue_tag", filter, returnRow);
			}
			break;
		case "srcdsnumber":
			//获取来源表码值
			if (returnData != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) returnData;
				if (result != null) {
					String dsNumber = (String) result.get("dsnumber");
					int rowIndex=this.getModel().getEntryCurrentRowIndex("columnentryentity");
					// The chosen number is written to the current field row, which triggers the
					// srcdsnumber branch of propertyChanged.
					this.getModel().setValue("srcdsnumber", dsNumber, rowIndex);
				}
			}
			break;
		case "calculatetext":
			// 计算公式设置
			if (returnData instanceof String && StringUtils.isNotBlank(returnData)) {
				String formulaJson = (String) returnData;
				String convertType = (String) this.getModel().getValue("converttype", row);
				if ("1".equals(convertType) || "4".equals(convertType) || "5".equals(convertType)
						|| "6".equals(convertType)) {
					this.setCurrentRowForCRFormula(formulaJson, row);
				}

			}
			break;
		}
	}

	/**
	 * Stores the raw JSON in the hidden tag that openCalBillFieldView reloads, plus the parsed
	 * expression and its description for display.
	 */
	private void setCurrentRowForCRFormula(String formulaJson, int row) {
		CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
		this.getModel().setValue("calculateexc_tag", formulaJson, row);
		this.getModel().setValue("calculateexc", formula.getExpression(), row);
		this.getModel().setValue("calculatetext", formula.getExprDesc(), row);
	}
	
	/**
	 * 获取已经录入的来源对象列表
	 */
	public List<Map<String,Object>> getExtEntityList(){
		
		// Builds one map per entry row that has both a source entity and a non-empty dsnumber,
		// with the number, the entity key and its name; other rows are skipped.
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		List<Map<String,Object>> list=new ArrayList<>(16);
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject dy : coll) {
				DynamicObject extentity = dy.getDynamicObject("extentity");
				String dsNumber = dy.getString("dsnumber");
				if(extentity!=null && !kd.bos.util.StringUtils.isEmpty(dsNumber)) {
					Map<String,Object> map=new HashMap<>(16);
					map.put("number", dsNumber);
					map.put("extentity", extentity.getPkValue());
					map.put("extentityname", extentity.getString("name"));
					list.add(map);
				}
			}
		}
		return list;
	}

}
