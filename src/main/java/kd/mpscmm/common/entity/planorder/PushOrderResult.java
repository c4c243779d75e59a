/*
 * Mutable holder returned by each drop step. It carries failures keyed by plan-order id, the ids
 * still able to go on, the built target documents, the saved target keys, and the drop logs keyed
 * by plan-order id. Every field starts as an empty collection, so a getter returns null only after
 * a setter has stored null. Callers fill the returned collections directly.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单投放各步骤（整理、下推、保存目标单）的结果
 */
public class PushOrderResult {

	/**
	 * 失败的计划订单id及错误信息
	 */
	private Map<Long, String> errorMap = new HashMap<>(16);

	/**
	 * 可继续下推的计划订单id
	 */
	private List<Long> planOrderIds = new ArrayList<>(16);

	/**
	 * 下推生成的目标单
	 */
	private List<DynamicObject> targetOrders = new ArrayList<>(16);

	/**
	 * 保存成功的目标单主键
	 */
	private List<Object> successPkIds = new ArrayList<>(16);

	/**
	 * 计划订单id对应的投放日志
	 */
	private Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(16);

	public Map<Long, String> getErrorMap() {
		return errorMap;
	}

	/**
	 * Stores the given map itself rather than a copy, so later changes to it show here.
	 */
	public void setErrorMap(Map<Long, String> errorMap) {
		this.errorMap = errorMap;
	}

	public List<Long> getPlanOrderIds() {
		return planOrderIds;
	}

	public void setPlanOrderIds(List<Long> planOrderIds) {
		this.planOrderIds = planOrderIds;
	}

	public List<DynamicObject> getTargetOrders() {
		return targetOrders;
	}

	public void setTargetOrders(List<DynamicObject> targetOrders) {
		this.targetOrders = targetOrders;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public Map<Long, Map<String, Object>> getDropLogMap() {
		return dropLogMap;
	}

	public void setDropLogMap(Map<Long, Map<String, Object>> dropLogMap) {
		this.dropLogMap = dropLogMap;
	}
}
