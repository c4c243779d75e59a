/*
 * Stand-in for the MRP application's INetChangeSynService: records the net changes a plan-order split
 * makes (the original order's new quantity and each new order's quantity) in t_mrp_netchange_stub.
 */
package kd.bos.stub.mrp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Db;

public class NetChangeSynService {
    public void synSplitPlanOrderRecords(DynamicObject planOrder, List<DynamicObject> newOrders) {
        Db.update("CREATE TABLE IF NOT EXISTS t_mrp_netchange_stub (fsourceid BIGINT, forderid BIGINT, fqty DECIMAL(23,10))");
        Db.update("INSERT INTO t_mrp_netchange_stub VALUES (?, ?, ?)", planOrder.getPkValue(), planOrder.getPkValue(), planOrder.getBigDecimal("orderqty"));
        for (DynamicObject o : newOrders) {
            Db.update("INSERT INTO t_mrp_netchange_stub VALUES (?, ?, ?)", planOrder.getPkValue(), o.getPkValue(), o.getBigDecimal("orderqty"));
        }
    }
}
