/*
 * Exercises the plan order helper on five stub orders built by PlanOrderTestData: quantity
 * recalculation, work-day date shifting, dropping orders to pm_purapplybill and saving target
 * orders with write-back. Orders 2 to 4 differ from the plain orders 1 and 5 only in being
 * unaudited, fully dropped or already 40 dropped.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Runner;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.entity.planorder.PushOrderResult;

public class PlanOrderHelperTest {

    /**
     * Drop-status flags sit in a static cache, so they are cleared after each test to keep tests
     * independent.
     */
    @After
    public void clearDropFlags() {
        PlanOrderCacheMrg.clearCache(PlanOrderCacheMrg.getType4PlanOrderDropStatus());
    }

    @Before
    public void data() {
        JSONObject draft = PlanOrderTestData.order(2, "PO-2", 100);
        draft.put("billstatus", "A");
        JSONObject dropped = PlanOrderTestData.order(3, "PO-3", 100);
        dropped.put("dropstatus", "D");
        JSONObject partly = PlanOrderTestData.order(4, "PO-4", 100);
        partly.put("dropqty", 40);
        PlanOrderTestData.load(PlanOrderTestData.order(1, "PO-1", 100), draft, dropped, partly, PlanOrderTestData.order(5, "PO-5", 100));
    }

    @Test
    public void quantitiesFollowTheOrderQuantityAtUnitPrecision() {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1L, "mrp_planorder");
        DynamicObject entry = order.getDynamicObjectCollection("entryentity").get(0);
        PlanOrderHelper.recalCulationQty(entry, order, entry, 0, new BigDecimal("33.33"), new BigDecimal(100));
        // The expected values are 33.33 times the row's per-unit standard 2 and required 2.1, at
        // the unit's 2 decimals: 66.66, and 69.993 kept as 69.99.
        assertEquals(new BigDecimal("66.66"), entry.getBigDecimal("entrystandqty"));
        assertEquals(new BigDecimal("69.99"), entry.getBigDecimal("entryrequireqty"));
        PlanOrderHelper.recalCulationQty(entry, order, entry, 0, BigDecimal.ONE, BigDecimal.ZERO);
        // With zero as the last amount, the standard quantity is expected not to move.
        assertEquals(new BigDecimal("66.66"), entry.getBigDecimal("entrystandqty"));
        PlanOrderHelper.recalCulationCopentrysQty(order.getDynamicObjectCollection("copentry"), new BigDecimal(30));
        // The co-product's 0.5 per unit times 30 gives 15.00.
        assertEquals(new BigDecimal("15.00"), order.getDynamicObjectCollection("copentry").get(0).getBigDecimal("copentryallqty"));
        order.set("orderqty", new BigDecimal(100));
        PlanOrderHelper.dealDropRequireqty(order, new BigDecimal(50));
        // The required 69.99 scaled by 50 of 100 is 34.995, which rounds to 35.00 at 2 decimals.
        assertEquals(new BigDecimal("35.00"), entry.getBigDecimal("entrydroprequireqty"));
    }

    @Test
    public void requireDatesCountWorkDaysUnlessPurchased() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // With 7 and 8 March as rest days for org 100, one day after Friday the 6th lands on
        // Monday the 9th, and two days before the 9th skip back to the 5th.
        assertEquals("2026-03-09", f.format(PlanOrderHelper.getReqDate(f.parse("2026-03-06"), 1, 100L, "10020")));
        assertEquals("2026-03-05", f.format(PlanOrderHelper.getReqDate(f.parse("2026-03-09"), -2, 100L, "10020")));
        // Order type 10040, and org 999, which has no calendar in the data, both count plain
        // calendar days.
        assertEquals("2026-03-07", f.format(PlanOrderHelper.getReqDate(f.parse("2026-03-06"), 1, 100L, "10040")));
        assertEquals("2026-03-07", f.format(PlanOrderHelper.getReqDate(f.parse("2026-03-06"), 1, 999L, "10020")));
        // A rest day moves forward to the next work day, while a work day stays.
        assertEquals("2026-03-09", f.format(PlanOrderHelper.getRecentWorkDate(f.parse("2026-03-07"), 100L)));
        assertEquals("2026-03-06", f.format(PlanOrderHelper.getRecentWorkDate(f.parse("2026-03-06"), 100L)));
    }

    @Test
    public void onlyAuditedOrdersWithOpenQuantityAreDropped() {
        Map<Long, BigDecimal> qty = new HashMap<>();
        qty.put(5L, new BigDecimal(120));
        Map<Long, Map<String, Object>> logs = new HashMap<>();
        PushOrderResult result = PlanOrderHelper.dropPlanOrder(Arrays.asList(1L, 2L, 3L, 4L, 5L), "mrp_planorder", "id",
            qty, logs, "pm_purapplybill");
        // Only the audited orders with open quantity drop; order 4 logs 60, its 100 minus the 40
        // already dropped.
        assertEquals(Arrays.asList(1L, 4L), result.getPlanOrderIds());
        assertEquals(0, new BigDecimal(60).compareTo((BigDecimal) logs.get(4L).get("dropqty")));
        assertTrue(result.getErrorMap().get(2L).contains("不是已审核"));
        assertTrue(result.getErrorMap().get(3L).contains("已全部投放"));
        // Order 5 asks for 120 against 100 open, so it is refused.
        assertTrue(result.getErrorMap().get(5L).contains("不超过未投放数量"));
        assertEquals(3, BusinessDataServiceHelper.load("mrp_dropplanorderlog", "id", null).length);
    }

    @Test
    public void targetOrdersThatSaveWriteBackWhenAnotherIsRefused() {
        // two target orders (here plan orders, whose save validator refuses the one without number) of orders 1 and 5
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (JSONObject target : new JSONObject[] {PlanOrderTestData.order(11, "PO-11", 100), PlanOrderTestData.order(15, "", 100)}) {
            // tracknumber ties each target to its source order: 11 to 1 and 15 to 5.
            target.put("tracknumber", target.getLongValue("id") - 10);
            JSONObject arg = JSON.parseObject("{'entity': 'mrp_planorder'}").fluentPut("data", target);
            DynamicObject o = (DynamicObject) Runner.value(DynamicObject.class, DynamicObject.class, arg);
            targets.put(o.getPkValue(), o);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("mrp_planorder");
        PushOrderResult result = PlanOrderHelper.saveTargetOrder(BusinessDataServiceHelper.load(new Object[] {1L, 5L}, type), "mrp_planorder",
            targets.values().toArray(new DynamicObject[0]), targets, new HashMap<>(), new HashMap<>(), new Date(), "tracknumber", type, "save");
        assertEquals(Arrays.asList(11L), result.getSuccessPkIds());
        // The refusal is keyed by the source id 5, while the saved target 11 marks its source 1 as
        // dropped.
        assertTrue(result.getErrorMap().get(5L).contains("请填写单据编号"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(1L, "mrp_planorder").getString("dropstatus"));
    }
}
