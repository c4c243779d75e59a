/*
 * Reads and writes each plan order's split flag through PlanOrderCacheMrg, under the split-status
 * cache type and keyed by bill id.
 */
package kd.mpscmm.common.cache;

/**
 * 计划订单拆分中标志的缓存读写，按租户区分类型，键为计划订单id
 */
public class PLanOrderCache {

	private PLanOrderCache() {

	}

	/**
	 * 只有缓存值为"true"时表示该计划订单正在拆分
	 */
	public static boolean getPlanOrderSplitStatus(String billId) {
		String value = PlanOrderCacheMrg.getCache(PlanOrderCacheMrg.getType4PlanOrderSplitStatus(), billId);
		// parseBoolean ignores case, so "TRUE" also counts; null or any other text reads as false.
		return Boolean.parseBoolean(value);
	}

	public static void updatePlanOrderSplitCache(String billId, String status) {
		PlanOrderCacheMrg.putCache(PlanOrderCacheMrg.getType4PlanOrderSplitStatus(), billId, status);
	}
}
