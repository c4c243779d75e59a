/*
 * Tests PlanOrderSplitServiceImpl, which splits a plan order into a given number of new orders and
 * closes the original, in single and batch form. It checks the quantities, the split-relation rows
 * and the split-status cache that refuses a split while one is marked as running.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.cache.PLanOrderCache;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderTestData;

public class PlanOrderSplitServiceImplTest {

    @Before
    public void data() {
        PlanOrderTestData.load(PlanOrderTestData.order(1001, "PO-1", 100));
    }

    @Test
    public void splitsIntoCeilingThenFloorSharesAndClosesTheOriginal() {
        // Splits order 1001 (qty 100) into 3; an empty error string means success.
        Map<String, Object> result = new PlanOrderSplitServiceImpl().splitPlanOrder(
            BusinessDataServiceHelper.loadSingle(1001L, "mrp_planorder"), 3, null, null);
        assertEquals("", result.get("error"));
        // Rows are sorted by id: row 0 is the original, closed with status D and qty 0, and rows 1
        // to 3 are the new orders. 100 / 3 gives a first share of 33.34 and then 33.33 each, so
        // 33.34 + 33.33 + 33.33 = 100.
        DynamicObjectCollection rows = QueryServiceHelper.query("mrp_planorder", "id,billstatus,orderqty,entryentity.entryrequireqty req", null, "id");
        assertEquals("D", rows.get(0).getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("orderqty")));
        assertEquals(0, new BigDecimal("33.34").compareTo(rows.get(1).getBigDecimal("orderqty")));
        assertEquals(0, new BigDecimal("70.01").compareTo(rows.get(1).getBigDecimal("req")));
        assertEquals(0, new BigDecimal("33.33").compareTo(rows.get(3).getBigDecimal("orderqty")));
        // One relation row per new order points back to source 1001, giving 3 rows.
        assertEquals(3, (int) DB.query(null, "select count(*) from t_mrp_planordersplitrel where FSOUCEID = ?", new Object[] {1001L},
            rs -> rs.next() ? rs.getInt(1) : 0));
        // After a finished split the cache flag for the order reads false.
        assertEquals(Boolean.FALSE, PLanOrderCache.getPlanOrderSplitStatus("1001"));

        DynamicObject order = BusinessDataServiceHelper.loadSingle(1001L, "mrp_planorder");
        // Marking the order as being split makes the next call return the "being split" error. The
        // flag is reset afterwards so it does not leak into other tests.
        PLanOrderCache.updatePlanOrderSplitCache("1001", "true");
        assertTrue(((String) new PlanOrderSplitServiceImpl().splitPlanOrder(order, 2, null, null).get("error")).contains("正在拆分"));
        PLanOrderCache.updatePlanOrderSplitCache("1001", "false");
    }

    @Test
    public void batchSplitsEachOrderByItsOwnCount() {
        PlanOrderTestData.load(PlanOrderTestData.order(1001, "PO-1", 100), PlanOrderTestData.order(1002, "PO-2", 50));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(50L, "mpdm_materialplan");
        // Each order is split by its own count, 3 for 1001 and 2 for 1002, with the same material
        // plan 50 for both.
        Map<String, Object> result = new PlanOrderSplitServiceImpl().splitBatchPlanOrder(
            Arrays.asList(BusinessDataServiceHelper.loadSingle(1001L, "mrp_planorder"), BusinessDataServiceHelper.loadSingle(1002L, "mrp_planorder")),
            Map.of(1001L, 3, 1002L, 2), Map.of(), Map.of(), Map.of(1001L, plan, 1002L, plan), 100L, "save");
        assertEquals("{}", result.get("errors").toString());
        // "success" maps each source id to the set of new order ids, one per share.
        assertEquals(3, ((Map<?, Set<?>>) result.get("success")).get(1001L).size());
        assertEquals(2, ((Map<?, Set<?>>) result.get("success")).get(1002L).size());
        DynamicObjectCollection rows = QueryServiceHelper.query("mrp_planorder", "billstatus,orderqty", null, "id");
        assertEquals("D", rows.get(1).getString("billstatus"));
        // 1002 is closed (row 1), and a new order holds 25, half of 1002's 50.
        assertEquals(0, new BigDecimal("25").compareTo(rows.get(6).getBigDecimal("orderqty")));
    }
}
