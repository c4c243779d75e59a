package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanOrderHelper {

    /**
     * The material's manufacturing info (or other material info entity) created by the org, with
     * the given fields; the extra filter, when given, narrows it further. Null when none exists.
     */
    public static DynamicObject getMaterialMftInfo(Long materialId, Long orgId, String entity, String selectFields, QFilter filter) {
        QFilter qFilter = new QFilter("masterid", "=", materialId).and("createorg", "=", orgId);
        if (filter != null) {
            qFilter.and(filter);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(entity, selectFields, new QFilter[] {qFilter});
    }
}
