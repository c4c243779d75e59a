/*
 * Gathers the field keys used with plan orders. The header fields have plain keys. The component
 * entry fields carry an "entry" prefix, and the substitution relation fields carry a "copentry"
 * prefix. The class also holds the entity numbers of the bills related to plan orders, the
 * material plan, inventory and log entities, two separator strings, and a drop status enum whose
 * getValue returns localized labels. Everything is static, so callers only read these values.
 */
package kd.mpscmm.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * The same concept often has several keys by group: material is "material" on the header,
 * "entrymaterial" on the entry and "copentrymaterial" on the substitution relation. The right key
 * depends on which part of the bill is read.
 */
public class PlanOrderConst {

	/**
	 * Private, so the class is never instantiated and is used only through its static members.
	 */
	private PlanOrderConst() {
		super();
	}

	/**
	 * 计划订单类型
	 */
	public static final String ORDER_TYPE = "ordertype";

	/**
	 * 子单据体
	 */
	public static final String ENTRY_ENTITY = "entryentity";
	
	/**
	 * 物料（字段）
	 */
	public static final String MATERIAL = "material";
	
	/**
	 * 补货策略
	 */
	public static final String SUPPLY_RULE = "supplyrule";

	/**
	 * 物料计划 标识
	 */
	public static final String MATERIALPLANID = "materialplanid";
	
	/**
	 * 物料生命周期 标识
	 */
	public static final String MATERIALLMFT = "materiallmft";
	
	/**
	 * 物料属性
	 */
	public static final String MATERIAL_ATTR = "materialattr";
	
	/**
	 * BOM
	 */
	public static final String BOM = "bom";
	
	/**
	 * BOM版本
	 */
	public static final String BOM_VERSION = "bomversion";
	
	/**
	 * 成品率
	 */
	public static final String YIELD = "yield";
	
	/**
	 * 齐套时间
	 */
	public static final String END_PROQTY = "endproqty";
	
	/**
	 * 计划分组 标识
	 */
	public static final String PLAN_GROUP = "plangroup";
	
	/**
	 * 计划员 标识
	 */
	public static final String PLAN_PERSON_ID = "planpersonid";
	
	/**
	 * 操作人 标识
	 */
	public static final String PLAN_OPERATOR = "operator";
	
	/**
	 * 是否产生日志
	 */
	public static final String PLAN_ISLOG = "islog";
	
	/**
	 * Header unit key; the entry unit is ENTRY_UNIT ("entryunit") and the substitution unit is
	 * COPENTRY_UNIT ("copentryunit").
	 */
	public static final String UNIT = "unit";
	
	/**
	 * 版本 标识
	 */
	public static final String ECN_VERSION = "ecnversion";
	
	/**
	 * 采购组织/生产组织 标识
	 */
	public static final String PRO_OR_PUR_ORG = "proorpurorg";

	/**
	 * 展开BOM日期 标识
	 */
	public static final String UNFOLD_BOM_DATE="unfoldbomdate";
	
	/**
	 * 归属组织 标识
	 */
	public static final String ORG = "org";
	
	/**
	 * 计划日期相关 标识
	 */
	//日历
	public static final String KEY_CALENDAR = "mrp_plancalendar";
	//日历-创建组织
	public static final String KEY_CREATEORG = "createorg";
	//日历-日期条目-日期
	public static final String KEY_DATEENTRY_WORKDATE = "dateentry.workdate";
	//日历-日期条目-日期类型
	public static final String KEY_DATEENTRY_DATETYPE = "dateentry.datetype";

	/**
	 * 是否故障期
	 */
	public static final String KEY_ISFAULT = "isfault";
	
	/**
	 * 启用状态
	 */
	public static final String KEY_ENABLE = "enable";
	
	/**
	 * 日历状态
	 */
	public static final String KEY_STATUS = "status";
	
	/**
	 * 开始日期 标识
	 */
	public static final String START_DATE = "startdate";
	
	/**
	 * 结束日期 标识
	 */
	public static final String END_DATE = "enddate";
	
	/**
	 * 可用库存日期
	 */
	public static final String AVAILABLE_DATE = "availabledate";
	
	/**
	 * 计划数量 标识
	 */
	public static final String ORDER_QTY = "orderqty";
	
	/**
	 *物料锁定范围 标识
	 */
	public static final String MATERIALLOCK = "materiallock";
	
	/**
	 * 单据状态
	 */
	public static final String BILLSTATUS = "billstatus";
	
	/**
	 * 计划订单 创建日期 标识
	 */
	public static final String ORDER_DATE = "orderdate";
	
	/**
	 * 数据来源 标识
	 */
	public static final String DATASOURCE = "datasource";
	
	/**
	 * 计划标记 标志
	 */
	public static final String PLAN_TAG = "plantag";
	
	/**
	 * 计划标记 标识（多选）
	 */
	public static final String PLAN_TAGS = "plantags";

	/**
	 * 单据类型
	 */
	public static final String BILLTYPE = "billtype";

	/**
	 * 创建时间
	 */
	public static final String CREATETIME = "createtime";
	
	/**
	 * 变更时间
	 */
	public static final String MODIFYTIME = "modifytime";
	
	/**
	 * 变更人
	 */
	public static final String MODIFIER = "modifier";
	
	/**
	 * 征兆码
	 */
	public static final String CONFIGUREDCODE = "configuredcode";
	
	/**
	 * 追踪号
	 */
	public static final String TRACKNUMBER = "tracknumber";
	
	/**
	 * 辅助属性
	 */
	public static final String AUXPROPERTY = "auxproperty";
	
	/**
	 * 计划范围
	 */
	public static final String PLANSCOPE = "planscope";

	/**
	 * 入库组织
	 */
	public static final String INWARORG = "inwarorg";
	
	/**
	 * 入库仓库
	 */
	public static final String INWAREHOUSE = "inwarehouse";
    
	/**
	 * 入库仓位
	 */
	public static final String INWARELOCATION = "inwarelocation";
	
	/**
	 * 采购信息版本
	 */
	public static final String MANUVERSION = "manuversion";
	
	/**
	 * 内部协同类型
	 */
	public static final String INTER_ASSIST_TYPE = "inter_assist_type";
	
	/**
	 * 计划订单 分隔符
	 */
	public static final String PLANORDERSPLIT = "&&";
	
	/**
	 * 精度
	 */
	public static final String UNIT_PRECISION = "precision";
	
	/**
	 * 精度类型
	 */
	public static final String UNIT_PRECISIONTYPE = "precisionaccount";
	
	/**
	 * 模式
	 */
	public static final String ENTRY_MODE = "entrymode";
	
	/**
	 * 物料编码
	 */
	public static final String ENTRY_MATERIAL = "entrymaterial";
	
	/**
	 * 需求日期
	 */
	public static final String ENTRY_REQUIRE_DATE = "entryrequiredate"; 
	
	/**
	 * 版本
	 */
	public static final String ENTRY_VERSION = "entryversion";

	/**
	 * 单位
	 */
	public static final String ENTRY_UNIT = "entryunit";
	
	/**
	 * 数量类型
	 */
	public static final String ENTRY_QTY_TYPE = "entryqtytype";
	
	/**
	 * 报废率（%）
	 */
	public static final String ENTRY_SCRAPRATE = "entryscraprate";
	
	/**
	 * 定额损耗量
	 */
	public static final String ENTRY_FIXSCRAP = "entryfixscrap";
	
	/**
	 * 父件用量分子
	 */
	public static final String ENTRY_QTYNUMERATOR = "entryqtynumerator";
	
	/**
	 * 父件用量分母
	 */
	public static final String ENTRY_QTYDENOMINATOR = "entryqtydenominator";
	
	/**
	 * 标准用量
	 */
	public static final String ENTRY_STANDQTY = "entrystandqty";
	
	/**
	 * 需求数量
	 */
	public static final String ENTRY_REQUIREQTY = "entryrequireqty";
	
	/**
	 * 损耗后投料数量
	 */
	public static final String ENTRY_DROPREQUIREQTY = "entrydroprequireqty";
	
	/**
	 * 损耗量
	 */
	public static final String ENTRY_LOSSQTY = "entrylossqty";
	
	/**
	 * 供货类型
	 */
	public static final String ENTRY_SUPPLYTYPE = "entrysupplytype";
	
	/**
	 * 供货组织
	 */
	public static final String ENTRY_SUPPLYORG = "entrysupplyorg";
	
	/**
	 * 物料计划
	 */
	public static final String ENTRY_MATERIALPLANID = "entrymaterialplanid";
	
	/**
	 * 类型
	 */
	public static final String ENTRY_TYPE = "entrytype";

	/**
	 * BOMID
	 */
	public static final String ENTRY_BOM_ID = "entrybomid";
	
	/**
	 * BOMENTRYID
	 */
	public static final String ENTRY_BOM_ENTRY_ID = "entrybomentryid";
	
	/**
	 * 征兆代码
	 */
	public static final String ENTRY_CONFIGUREDCODE = "entryconfiguredcode";
	
	/**
	 * 辅助属性
	 */
	public static final String ENTRY_AUXPROPERTY = "entryauxproperty";
	
	/**
	 * 供货组织
	 */
	public static final String ENTRY_SUPPLYORGUNITID = "entrysupplyorgunitid";
	
	/**
	 * 仓库
	 */
	public static final String ENTRY_WAREHOUSE = "entrywarehouse";
	
	/**
	 * 仓位
	 */
	public static final String ENTRY_LOCATION = "entrylocation";
	
	/**
	 * 库存调拨
	 */
	public static final String ENTRY_ISSTOCKALLOT = "entryisstockallot";
	
	/**
	 * 跳级
	 */
	public static final String ENTRY_ISJUMPLEVEL = "entryisjumplevel";
	
	/**
	 * 父件物料
	 */
	public static final String ENTRY_PARENTMATERIAL = "entryparentmaterial";
	
	/**
	 * 替代关系生成的替代物料
	 */
	public static final String ENTRY_REPMATERIALS = "entryrepmaterials";
	
	/**
	 * 替代件的建议替代数量
	 */
	public static final String ENTRY_REPQTY = "entryrepqty";

	/**
	 * 替代方案
	 */
	public static final String ENTRY_ENTRYREPLACEPLAN = "entryreplaceplan";
	
	/**
	 * 是否替代
	 */
	public static final String ENTRY_ISREPLACE = "entryisreplace";
	
	/**
	 * 替代策略
	 */
	public static final String ENTRY_REPLACESTRA = "entryreplacestra";
	
	/**
	 * 替代方式
	 */
	public static final String ENTRY_REPLACEMETHOD = "entryreplacemethod";
	
	/**
	 * 替代物料
	 */
	public static final String ENTRY_REPLACEMATERIAL = "entryreplacematerial";
	
	/**
	 * 替代优先级
	 */
	public static final String ENTRY_REPLACEPRIORITY = "entryreplacepriority";
	
	/**
	 * 损耗率公式
	 */
	public static final String ENTRY_WASTAGERATEFORMULA = "wastagerateformula";
	
	/**
	 * 损耗率公式 默认标识
	 */
	public static final String WASTAGERATEFORMULA_DEFAULT = "B";
	
	/**
	 * 前置期
	 */
	public static final String ENTRY_LEADTIME = "entryleadtime";
	
	/**
	 * 用料占比 
	 */
	public static final String ENTRY_USERATIO = "entryuseratio";
	
	/**
	 * The value "iskeypart" has no "entry" prefix, like ENTRY_WASTAGERATEFORMULA's
	 * "wastagerateformula", so the constant name does not show the stored key.
	 */
	public static final String ENTRY_ISKEYPART= "iskeypart";
	
	
	
	/**
	 * 替代关系 开始==============================
	 */
	/**
	 * 替代关系 单据体
	 */
	public static final String COPENTRY = "copentry";
	
	/**
	 * 替代关系 类型
	 */
	public static final String COPENTRY_TYPE = "copentrytype";
	
	/**
	 * 替代关系 物料
	 */
	public static final String COPENTRY_MATERIAL = "copentrymaterial";
	
	/**
	 * 替代关系 版本
	 */
	public static final String COPENTRY_VERSION = "copentryversion";
	
	/**
	 * 替代关系 单位
	 */
	public static final String COPENTRY_UNIT = "copentryunit";
	
	/**
	 * 替代关系 替代用量比例
	 */
	public static final String COPENTRY_QTY = "copentryqty";
	
	/**
	 * 替代关系 单位用量
	 */
	public static final String COPENTRY_ALLQTY = "copentryallqty";
	
	/**
	 * 替代关系 工序
	 */
	public static final String COPENTRY_OPERATION = "copentryoperation";
	
	/**
	 * 替代关系 生效日期
	 */
	public static final String COPENTRY_VALIDDATE = "copentryvaliddate";
	
	/**
	 * 替代关系 失效日期
	 */
	public static final String COPENTRY_INVALIDDATE = "copentryinvaliddate";
	
	/**
	 * 替代关系 辅助属性
	 */
	public static final String COPENTRY_AUXPROPERTY = "copentryauxproperty";
	
	/**
	 * 替代关系 备注
	 */
	public static final String COPENTRY_REMARK = "copentryremark";
	/**
	 * 替代关系 结束==============================
	 */
	
	/**
	 * 投放状态 标识
	 */
	public static final String DROPSTATUS = "dropstatus";
	
	/**
	 * 排产 标识
	 */
	public static final String SCHEDULE = "schedule";

	/**
	 * 投放时间 标识
	 */
	public static final String DROPTIME = "droptime";
	
	/**
	 * 投放数量 标识
	 */
	public static final String DROPQTY = "dropqty";
	/**
	 * 单据类型ID
	 */
	public static final String BILLTYPEID_PARAMS="billtypeid";
	
	/**
	 * 计划订单类型
	 */
	public static final String ORDERTYPE_PARAMS ="orderType";

	/**
	 * Holds "billno", the same string as DropPlanOrderConst.PROP_BILLNO.
	 */
	public static final String BILLNO = "billno";
	
	//-------------计划订单相关单据 标识 开始------------------
	/**
	 * 生产订单
	 */
	public final static String POM_MANUFACTUREBILL= "pom_mftorder";
	
	/**
	 * 采购申请单
	 */
	public final static String PM_PURAPPLYBILL= "pm_purapplybill";
	
	/**
	 * 委外订单
	 */
	public final static String OM_MFTORDER= "om_mftorder";
	
	/**
	 * 计划订单
	 */
	public final static String MRP_PLANORDER= "mrp_planorder";
	
	/**
	 * 外部计划订单
	 */
	public final static String MRP_XPLANORDER= "mrp_xplanorder";

	
	//-------------计划订单相关单据 标识 结束------------------
	

	/**
	 * 物料计划 标识
	 */
	public final static String MPDM_MATERIALPLAN= "mpdm_materialplan";
	
	/**
	 * 物料生产信息 标识
	 */
	public final static String BD_MATERIALMFTINFO= "bd_materialmftinfo";
	
	/**
	 * 可用库存实体
	 */
	public final static String MSPLAN_INVLEVEL= "msplan_invlevel";
	
	/**
	 * 计划范围 标识
	 */
	public final static String MSPLAN_PLANSCOPE= "msplan_planscope";
	
	/**
	 * 计划更新日志 标识
	 */
	public final static String MSPLAN_PLANUPDATELOG= "msplan_planupdatelog";

	/**
	 * 批量修改 标识
	 */
	public final static String MSPLAN_BATCH_EDIT= "msplan_batch_edit";
	
	
	/**
	 * Has the same value "&&" as PLANORDERSPLIT, so a string joined with either constant can be
	 * split with the other.
	 */
	public final static String SIGN = "&&";
	
	/**
	 * 投放状态 枚举常量 
	 *
	 */
	public enum DropStatusEnum{
		/**
		 * A to E label not dropped, dropping, partially dropped, dropped and drop failed, using
		 * resource keys PlanOrderConst_0 to PlanOrderConst_4, which are separate from
		 * DropPlanOrderConst's keys.
		 */
		A(ResManager.loadKDString("未投放", "PlanOrderConst_0", "mpscmm-msplan-common", new Object[0])), 
		B(ResManager.loadKDString("投放中", "PlanOrderConst_1", "mpscmm-msplan-common", new Object[0])), 
		/**
		 * C here means partially dropped, while C in DropPlanOrderConst.DropStatusEnum means
		 * cancelled, so these enums cannot be matched by constant name.
		 */
		C(ResManager.loadKDString("部分投放", "PlanOrderConst_2", "mpscmm-msplan-common", new Object[0])), 
		D(ResManager.loadKDString("已投放", "PlanOrderConst_3", "mpscmm-msplan-common", new Object[0])), 
		/**
		 * Shows the same Chinese text as DropPlanOrderConst.DropStatusEnum.E but loads it from its
		 * own resource key PlanOrderConst_4.
		 */
		E(ResManager.loadKDString("投放失败", "PlanOrderConst_4", "mpscmm-msplan-common", new Object[0]));
		 /**
	     * 键值
	     */
	    String value;
	    
	    /**
	     * Each call loads the label from resources again instead of reading the stored field.
	     * Example: D.getValue() returns the text under PlanOrderConst_3 in the language of the
	     * current call.
	     */
	    public String getValue() {
	        switch (this) {
	            case A:
	            	return ResManager.loadKDString("未投放", "PlanOrderConst_0", "mpscmm-msplan-common", new Object[0]);
	        	case B:
	        		return ResManager.loadKDString("投放中", "PlanOrderConst_1", "mpscmm-msplan-common", new Object[0]);
	            case C:
	            	return ResManager.loadKDString("部分投放", "PlanOrderConst_2", "mpscmm-msplan-common", new Object[0]);
	            case D:
	            	return ResManager.loadKDString("已投放", "PlanOrderConst_3", "mpscmm-msplan-common", new Object[0]);
	            case E:
	            	return ResManager.loadKDString("投放失败", "PlanOrderConst_4", "mpscmm-msplan-common", new Object[0]);
	        // Only a constant without its own case would reach this branch; all five constants
	        // have one.
	        default:
	            return value;
	        }
	    }

	    /**
	     * @param value 值
	     */
	    public void setValue(String value) {
	        // Enum constants are shared across the whole class loader, so this write is seen by
	        // every caller; getValue for A to E still does not read the field.
	        this.value = value;
	    }
	    
	    /**
	     * Keeps the label resolved when the enum is initialized; it is read only through the
	     * default branch of getValue.
	     */
	    private DropStatusEnum(String value) {
	        this.value = value;
	    }
	}
}
