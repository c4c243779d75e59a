/* Stand-in for the host platform's BaseDataServiceHelper: base data an org may use. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MetaLoader;

public class BaseDataServiceHelper {
    /** Rows created by the org, or shared with every org (control strategy "5") where the entity has one. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        return MetaLoader.get(entity).getProperty("ctrlstrategy") == null ? filter : filter.or("ctrlstrategy", "=", "5");
    }

    /** No base-data cache is kept here, so there is nothing to clear. */
    public static void clearCache(DynamicObject data) {
    }
}
