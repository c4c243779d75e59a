/*
 * Checks whether a priority type's demand priority data table exists and holds rows on a given
 * database route.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 需求优先级数据表工具
 */
public class DemandPriorityTableUtils {

    private DemandPriorityTableUtils() {
    }

    /**
     * 优先级类型的需求优先级数据表（tablename），在指定路由上存在且有数据时返回true
     */
    public static boolean checkTableHasData(DynamicObject priorityType, String routeKey) {
        String tableName = priorityType.getString("tablename");
        DBRoute route = DBRoute.of(routeKey);
        // The order of the && terms matters. An empty table name skips the existence check, and
        // the count query runs only once the table is known to exist. A result set with no row
        // counts as empty.
        return StringUtils.isNotEmpty(tableName) && DB.exitsTable(route, tableName)
                && DB.query(route, "select count(1) from " + tableName, new Object[0],
                        rs -> rs.next() && rs.getLong(1) > 0);
    }
}
