package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org views of planning data.
 */
public class PlanViewOrgHelper {

    /**
     * The control view of an entity's base data: the org view along which its data is shared
     * (superior and subordinate orgs). Empty when the entity has none.
     */
    public static String getCtrlViewByEntityType(String entityType) {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "ctrlview",
                new QFilter[]{new QFilter("number", "=", entityType)});
        // A missing entity and a null ctrlview both give an empty string, so callers need no null
        // check.
        return entity == null || entity.getString("ctrlview") == null ? "" : entity.getString("ctrlview");
    }
}
