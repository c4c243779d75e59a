/*
 * Holds the field keys of the plan order drop log entity, plus two enums whose getValue returns
 * localized labels for drop status and failure type.
 */
package kd.mpscmm.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 类描述：投放计划订单日志 常量类
 */
public class DropPlanOrderConst {
	
	//==================投放计划订单日志 start===============
	/**
	 * 投放计划订单日志 主实体 标识
	 */
	public final static String ENTITY_NAME = "mrp_dropplanorderlog";
	
	public final static String PROP_BILLNO = "billno";
	
	/**
	 * 计划订单 标识
	 */
	public final static String PROP_PLANORDERID = "planorderid";
	
	/**
	 * 目标订单id
	 */
	public final static String PROP_TARGETORDERID = "targetorderid";
	
	/**
	 * 源订单 标识
	 */
	public final static String PROP_SOUREORDER = "soureorder";
	
	/**
	 * 目标订单 标识
	 */
	public final static String PROP_TARGETORDER = "targetorder";
	
	public final static String PROP_TARGETBILLNO = "targetbillno";
	
	/**
	 * 投放状态 标识
	 */
	public final static String PROP_DROPSTATUS = "dropstatus";
	
	/**
	 * 投放数量 标识
	 */
	public final static String PROP_DROPQTY = "dropqty";
	
	/**
	 * 投放操作时间 标识
	 */
	public final static String PROP_OPERATIONDATE = "operationdate";
	
	/**
	 * 操作人员 
	 */
	public final static String PROP_OPERATOR = "operator";
	
	/**
	 * 失败类型
	 */
	public final static String PROP_FAILTYPE = "failtype";
	
	/**
	 * 排产
	 */
	public final static String PROP_SCHEDULE = "schedule";
	
	/**
	 * 追踪号
	 */
	public final static String PROP_TRACK_NUMBER = "tracknumber";
	
	/**
	 * 订单类型
	 */
	public final static String PROP_ORDER_TYPE = "ordertype";
	
	/**
	 * 投放状态 枚举常量 
	 *
	 */
	public enum DropStatusEnum{
		/**
		 * Each label is loaded when the enum is initialized and kept in value, but getValue looks
		 * the label up again on every call, so it follows the current language.
		 */
		A(ResManager.loadKDString("未投放", "DropPlanOrderConst_0", "mpscmm-msplan-common", new Object[0])), 
		B(ResManager.loadKDString("投放中", "DropPlanOrderConst_1", "mpscmm-msplan-common", new Object[0])), 
		/**
		 * C here means the drop was cancelled, while C in PlanOrderConst.DropStatusEnum means
		 * partially dropped; the letters do not match across the two enums.
		 */
		C(ResManager.loadKDString("取消投放", "DropPlanOrderConst_2", "mpscmm-msplan-common", new Object[0])), 
		D(ResManager.loadKDString("已投放", "DropPlanOrderConst_3", "mpscmm-msplan-common", new Object[0])), 
		E(ResManager.loadKDString("投放失败", "DropPlanOrderConst_4", "mpscmm-msplan-common", new Object[0]));
		
		 /**
	     * 键值
	     */
	    String value;
	    /**
	     * Example: D.getValue() returns the text under resource key DropPlanOrderConst_3 in the
	     * language of the current call.
	     */
	    public String getValue() {
	    	switch (this) {
	        	case A:
	        		return ResManager.loadKDString("未投放", "DropPlanOrderConst_0", "mpscmm-msplan-common", new Object[0]);
	        	case B:
	        		return ResManager.loadKDString("投放中", "DropPlanOrderConst_1", "mpscmm-msplan-common", new Object[0]);
	            case C:
	            	return ResManager.loadKDString("取消投放", "DropPlanOrderConst_2", "mpscmm-msplan-common", new Object[0]);
	            case D:
	            	return ResManager.loadKDString("已投放", "DropPlanOrderConst_3", "mpscmm-msplan-common", new Object[0]);
	            case E:
	            	return ResManager.loadKDString("投放失败", "DropPlanOrderConst_4", "mpscmm-msplan-common", new Object[0]);
	        	default:
	        		return value;
	        	}
	    }
	    
	    /**
	     * @param value 值
	     */
	    public void setValue(String value) {
	        // Enum constants are shared, so this change is seen by every caller; getValue for the
	        // five listed constants does not read the field.
	        this.value = value;
	    }
	    private DropStatusEnum(String value) {
	        this.value = value;
	    }
		
	}
	
	/**
	 * 失败类型 枚举 常量 
	 *
	 */
	public enum DropFailTypeEnum{
		A(ResManager.loadKDString("提交失败", "DropPlanOrderConst_5", "mpscmm-msplan-common", new Object[0])), 
		/**
		 * B reuses resource key DropPlanOrderConst_4, so it shows the same label as
		 * DropStatusEnum.E.
		 */
		B(ResManager.loadKDString("投放失败", "DropPlanOrderConst_4", "mpscmm-msplan-common", new Object[0]));
		 /**
	     * 键值
	     */
	    String value;
	    /**
	     * Both constants have a case, so A and B never take the default branch.
	     */
	    public String getValue() {
	    	switch (this) {
	        	case A:
	        		return ResManager.loadKDString("提交失败", "DropPlanOrderConst_5", "mpscmm-msplan-common", new Object[0]);
	            case B:
	            	return ResManager.loadKDString("投放失败", "DropPlanOrderConst_4", "mpscmm-msplan-common", new Object[0]);
	        	default:
	        		return value;
	        	}
	    }
	    
	    /**
	     * @param value 值
	     */
	    public void setValue(String value) {
	        this.value = value;
	    }
	    private DropFailTypeEnum(String value) {
	        this.value = value;
	    }
	}
	//==================投放计划订单日志 end===============
}
