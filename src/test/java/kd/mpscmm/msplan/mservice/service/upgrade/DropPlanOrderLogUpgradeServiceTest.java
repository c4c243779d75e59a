/*
 * Runs the plan-order drop-log upgrade step on in-memory data. It checks that org, material, unit,
 * order quantity, order type and plan operation number are copied from each log's plan order onto
 * the log.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderTestData;

public class DropPlanOrderLogUpgradeServiceTest {

    @Test
    public void fillsLogColumnsFromTheirOrders() {
        // Quantity 80 is passed here; the other expected values come from the test-data helper.
        JSONObject order = PlanOrderTestData.order(1301, "PO-301", 80);
        order.put("planoperatenum", "OP-9");
        PlanOrderTestData.load(order);
        // Two logs point at order 1301, while log 3 points at order 9, which is not loaded.
        Runner.load(JSON.parseObject("{'mrp_dropplanorderlog': [{'id': 1, 'planorderid': 1301}, {'id': 2, 'planorderid': 1301}, {'id': 3, 'planorderid': 9}]}"));
        assertTrue(new DropPlanOrderLogUpgradeService().afterExecuteSqlWithResult("1", "1", "scm", "x.sql").isSuccess());
        for (long id : new long[] {1, 2}) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "mrp_dropplanorderlog");
            assertEquals("100/1/10/80/10020/OP-9", log.getLong("org") + "/" + log.getLong("material") + "/" + log.getLong("unit") + "/"
                + log.getBigDecimal("orderqty").intValue() + "/" + log.getString("ordertype") + "/" + log.getString("planoperatenum"));
        }
        // With no order to copy from, log 3 keeps org 0.
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(3L, "mrp_dropplanorderlog").getLong("org"));
    }
}
