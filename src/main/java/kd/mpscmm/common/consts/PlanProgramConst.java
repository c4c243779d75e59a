/*
 * Holds the string keys, as plain constants, that plan-program code uses for entities, entry
 * entities and fields. By the Javadoc on each constant, they cover plan outlook, inventory supply
 * strategy, the MPS, MRP and reorder-point switches, the demand and supply pool models, adjustment
 * tolerances, planning detail rows and quota allocation. Every member is a public static final
 * String, so the class has no state, needs no call order and has nothing to initialise. The keys
 * come in parallel families: entry-level keys start with "entry", the planning-detail keys start
 * with "pentry" and mirror them (for example "entryelementname" and "pentryelementname"), and MPS
 * supply-pool keys start with "sc". Because these are compile-time constants, the compiler copies
 * each value into every class that reads it, so a changed value reaches a caller only after that
 * caller is recompiled.
 */
package kd.mpscmm.common.consts;

/**
 * Most values are lowercase field or entity keys. PLAN_EXCEPTIONDATE_CLOSECALLBACK is the
 * exception: its value is the class's own simple name, "PlanProgramConst", and it serves as a
 * close-callback identifier. Some constants carry the same Javadoc text but hold different values,
 * such as ENTRY_IS_MRP_OPERAT_KEY and ENTRY_IS_SC_MRP_OPERAT_KEY. Callers should therefore pick a
 * constant by its value, not by its comment.
 */
public class PlanProgramConst {
	
	/**
	 * The only constructor is private, so no code outside this class can create an instance or
	 * declare a subclass. Every member is static, so callers reach them through the class name.
	 */
	private PlanProgramConst() {}

    /**
     * This key has no Javadoc, unlike the constants after it. Its value is the literal
     * "createorg", and code that reads it compares that exact lowercase string.
     */
    public static final String CREATEORG = "createorg";
	
	/**
	 * mrp运算方案
	 */
	public static final String MRP_PLANPROGRAM_KEY = "mrp_planprogram";

	/**
	 * 采购计划展望天数实体标识
	 */
	public static final String PLAN_OUTLOOK_KEY = "planoutlook";
	
	/**
	 * 库存供应策略标识
	 */
	public static final String INV_SUPPLY_STRATEGY_KEY = "invsupplystrategy";
	
	/**
	 * 供应网络参数字段key
	 */
	public static final String SUPPLY_NET_KEY = "supplynet";

	/**
	 * 是否已启用良品率字段key
	 */
	public static final String IS_YIELD_KEY = "isyield";

	/**
	 * 是否已启用损耗率字段key
	 */
	public static final String IS_LOSS_RATE_KEY = "islossrate";
	
	/**
	 * 是否使用MPS标识
	 */
	public static final String IS_MPS_KEY = "ismps";
	
	/**
	 * 是否使用MRP标识
	 */
	public static final String IS_MRP_KEY = "ismrp";

	/**
	 * 是否使用再订货点计算标识
	 */
	public static final String IS_REORDER_POINT_KEY = "isreorderpoint";
	
	/**
	 * 安全库存生效条件实体标识
	 */
	public static final String SAFE_STOCK_EFFECT_SET_KEY = "safestockeffectset";

	/**
	 * 是否考虑调整供应标识
	 */
	public static final String IS_ADJUST_KEY = "isadjust";
	
	/**
	 * 是否启用物料替代标识
	 */
	public static final String IS_REPLACE_KEY = "isreplace";

	/**
	 * 是否使用预留单据池标识
	 */
	public static final String IS_RESERVE_KEY = "isreserve";

	/**
	 * 需求池模型标识
	 */
	public static final String DEMAND_MODEL_KEY = "demandmodel";
	
	/**
	 * 应用模式标识
	 */
	public static final String APP_MODE_KEY = "appmode";
	/**
	 * 计算模式标识
	 */
	public static final String COMPUTE_MODE_KEY = "computemode";
	/**
	 * 近期（失效）标识
	 */
	public static final String OUT_OF_DATE_KEY = "outofdate";

	/**
	 * 天标识
	 */
	public static final String DAY_KEY = "day";
	
	/**
	 * 供应池模型标识
	 */
	public static final String SUPPLY_MODEL_KEY = "supplymodel";

	/**
	 * 供应池(MPS)近期（失效）标识
	 */
	public static final String SC_OUT_OF_DATE_KEY = "scoutofdate";

	/**
	 * 供应池(MPS)近期（失效）天标识
	 */
	public static final String SC_DAY_KEY = "scday";

	/**
	 * 调整生效条件实体标识
	 */
	public static final String ADJUST_EFFECT_SET_KEY = "adjusteffectset";

	/**
	 * 允许提前期标识
	 */
	public static final String ALLOW_LEAD_TIME_KEY = "allowleadtime";
	
	/**
	 * 允许提前期容差标识
	 */
	public static final String EARLY_TOLER_KEY = "earlytoler";

	/**
	 * 允许延迟日期标识
	 */
	public static final String ALLOW_DELAY_TIME_KEY = "allowdelaytime";

	/**
	 * 允许延迟日期容差标识
	 */
	public static final String DELAY_TOLER_KEY = "delaytoler";
	
	/**
	 * 拆批生效条件标识
	 */
	public static final String CONSIDER_BATCH_STR_KEY = "considerbatchstr";
	
	/**
	 * 需求及供应实体标识
	 */
	public static final String ENTRY_ENTITY_KEY = "entryentity";

	/**
	 * 是否有效标识
	 */
	public static final String ENTRY_IS_MRP_OPERAT_KEY = "entryismrpoperat";
	
	/**
	 * 需求及源单实体标识
	 */
	public static final String ENTRY_DEMAND_SRC_KEY = "entrydemandsrc";

	/**
	 * 需求登记单实体标识
	 */
	public static final String ENTRY_RESOURCE_REGISTER_KEY = "resourceregister";
	
	/**
	 * 供应池（mps）需求及供应实体标识
	 */
	public static final String SC_ENTRY_ENTITY_KEY = "scentryentity";
	
	/**
	 * 是否有效标识
	 */
	public static final String ENTRY_IS_SC_MRP_OPERAT_KEY = "entryisscmrpoperat";
	
	/**
	 * 供应池(MPS)的供应单据实体标识
	 */
	public static final String ENTRY_SUPPLY_RES_KEY = "entrysupplyres";
	
	/**
	 * 供应池（mps）需求及源单实体标识
	 */
	public static final String ENTRY_RESOURCE_REGISTERS_KEY = "resourceregisters";
	
	/**
	 * 司尾操作数据实体标识
	 */
	public static final String REAR_ENTRY_ENTITY_KEY = "rearentryentity";
	
	/**
	 * 是否供应类型字段标识
	 */
	public static final String ENTRY_ENTITY_TYPE_KEY = "entryentitytype";
	
	/**
	 * 追加配置策略标识
	 */
	public static final String ADJUST_STRATEGY_KEY = "adjuststrategy";
	
	/**
     * 结果取值类型
     */
    public static final String RESULTTYPE = "resulttype";
	
	/**
	 * 规划明细数据实体标识
	 */
	public static final String DEMAND_ENTRY_ENTITY_KEY = "demandentryentity";

	/**
	 * 类型标识
	 */
	public static final String ENTRY_TYPE_NUM_KEY = "entrytypenum";

	/**
	 * 类型名称
	 */
	public static final String ENTRY_TYPE_NAME_KEY = "entrytypename";

	/**
	 * 要素字段名称
	 */
	public static final String ENTRY_ELEMENT_NAME_KEY = "entryelementname";

	/**
	 * 要素类型
	 */
	public static final String ENTRY_ELEMENT_TYPE_KEY = "entryelementtype";

	/**
	 * 需求对象标识
	 */
	public static final String ENTRY_DEMAND_ENTITY_KEY = "entrydemandentity";
	
	/**
	 * 需求对象标识
	 */
	public static final String ENTRY_DEMAND_LOGO_KEY = "entrydemandlogo";
	
	/**
	 * 需求对象名称
	 */
	public static final String ENTRY_DEMAND_NAME_KEY = "entrydemandname";
	
	/**
	 * 运行条件
	 */
	public static final String ENTRY_FRUN_CONDITION_KEY = "entryfruncondition";
	
	/**
	 * 运行条件说明
	 */
	public static final String ENTRY_FRUN_CONDITION_DESC_KEY = "entryfrunconditiondesc";

	/**
	 * 范围内组织标识
	 */
	public static final String ORG_ENTRY_ENTITY_KEY = "orgentryentity";

	/**
	 * 需求组织标识
	 */
	public static final String ENTRY_DEMAND_ORG_KEY = "entrydemandorg";
	
	/**
	 * 库存供应策略
	 */
	public static final String ENTRY_INV_STRATEGY_KEY = "entryinvstrategy";
	
	/**
	 * 供应网络参数标识
	 */
	public static final String ENTRY_SUPPLY_NET_KEY = "entrysupplynet";

	/**
	 * 规划范围
	 */
	public static final String ENTRY_PLANSCOPE_KEY = "entryplanscope";
	
	
	/**
	 * 规划明细实体标识
	 */
	public static final String SUB_ENTRY_ENTITY_KEY = "subentryentity";
	
	/**
	 * 规划明细分录实体
	 */
	public static final String PLAN_ENTRY_KEY = "pentryentity";

	/**
	 * 类型序号字段
	 */
	public static final String PLAN_ENTRY_NUMBER_KEY = "pentrytypename";
	
	/**
	 * 规划要素字段名称
	 */
	public static final String PLAN_ENTRY_NAME_KEY = "pentryelementname";
	
	/**
	 * 规划要素类型
	 */
	public static final String PLAN_ENTRY_TYPE_KEY = "pentryelementtype";
	
	/**
	 * 规划对象
	 */
	public static final String PLAN_ENTRY_OBJECT_KEY = "pentrydemandentity";

	/**
	 * 规划对象标识
	 */
	public static final String PLAN_ENTRY_LOGO_KEY = "pentrydemandlogo";
	
	/**
	 * 规划对象名称
	 */
	public static final String PLAN_ENTRY_LOGONAME_KEY = "pentrydemandname";
	
	/**
	 * 运行条件
	 */
	public static final String PLAN_ENTRY_FUNCTION_KEY = "pentryfruncondition";
	
	/**
	 * 运行条件说明
	 */
	public static final String PLAN_ENTRY_FUNCTION_DESC_KEY = "pentryfrunconditiondesc";

	/**
	 * 关闭回调方法标识
	 */
	public static final String PLAN_EXCEPTIONDATE_CLOSECALLBACK = "PlanProgramConst";

	/**
	 * 排程异常关闭日期标识
	 */
	public static final String EXCEPTIONDATE = "exceptiondate";

	/**
	 * 计划异常关闭日期标识
	 */
	public static final String MRP_EXCEPTIONDATE = "mrp_exceptiondate";

	/**
	 * 是否配额分配
	 */
	public static final String IS_PUR_QUOTA = "ispurquota";
	
	/**
	 * 配额分配属性
	 */
	public static final String QUOTA_ATTRS = "quotaattrs";
	
	/**
	 * 供应商类型
	 */
	public static final String QUOTA_TYPE = "quotatype";
	
	/**
	 * 生产组织库存组织
	 */
	public static final String ENTRY_PROORPURORG = "entryproorpurorg";
	
	/**
	 * 配置优先模式
	 */
	public static final String PRIORIT_YMODEL = "prioritymodel";
}
