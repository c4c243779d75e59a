/*
 * Holds two enums that translate an algorithm's change-type word (normal, add, update, delete)
 * into the one-letter code stored downstream, A to D in that order; each getKey finds it by a
 * linear scan.
 */
package kd.mpscmm.common.consts;

/**
 * 投放数据控制常量：算法变更类型与下游单据变更类型的对照
 */
public class DataCtrlConst {

	private DataCtrlConst() {

	}

	/**
	 * 计划订单(mrp_xplanorder)的变更类型，key为下游字段值，value为算法输出的变更类型
	 */
	public enum XPlanOrderChangeTypeEnum {
		NORMAL("A", "normal"), ADD("B", "add"), UPDATE("C", "update"), DELETE("D", "delete");

		private final String key;
		private final String value;

		XPlanOrderChangeTypeEnum(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * 按变更类型取下游字段值，未匹配时返回null
		 */
		public static String getKey(String value) {
			for (XPlanOrderChangeTypeEnum type : values()) {
				// The constant's value is the receiver of equals, so a null input matches nothing
				// and returns null instead of throwing.
				if (type.value.equals(value)) {
					return type.key;
				}
			}
			return null;
		}
	}

	/**
	 * 生产工单(pom_xmftorder)的变更类型，key为下游字段值，value为算法输出的变更类型
	 */
	public enum XMftOrderChangeTypeEnum {
		NORMAL("A", "normal"), ADD("B", "add"), UPDATE("C", "update"), DELETE("D", "delete");

		private final String key;
		private final String value;

		XMftOrderChangeTypeEnum(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Same lookup as the plan-order enum, e.g. "update" gives "C" and an unknown word gives
		 * null.
		 */
		public static String getKey(String value) {
			for (XMftOrderChangeTypeEnum type : values()) {
				if (type.value.equals(value)) {
					return type.key;
				}
			}
			return null;
		}
	}
}
