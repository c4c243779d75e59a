package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 需求优先级数据表工具
 */
public class DemandPriorityTableUtils {

    private DemandPriorityTableUtils() {
    }

    /**
     * 优先级类型分录的要素对象（实体）对应的数据表，在指定路由上存在且有数据时返回true
     */
    public static boolean checkTableHasData(DynamicObject priorityType, String routeKey) {
        DBRoute route = DBRoute.of(routeKey);
        for (DynamicObject entry : priorityType.getDynamicObjectCollection("entryentity")) {
            DynamicObject elementObject = entry.getDynamicObject("elementobject");
            if (elementObject == null) {
                continue;
            }
            String tableName = MetadataServiceHelper.getDataEntityType(String.valueOf(elementObject.getPkValue())).getAlias();
            if (StringUtils.isNotEmpty(tableName) && DB.exitsTable(route, tableName)
                    && DB.query(route, "select count(1) from " + tableName, new Object[0],
                            rs -> rs.next() && rs.getLong(1) > 0)) {
                return true;
            }
        }
        return false;
    }
}
