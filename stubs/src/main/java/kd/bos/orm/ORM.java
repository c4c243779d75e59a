/* Stand-in for the host platform's ORM. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.newId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy);
    }
}
