/*
 * Tests IPlanOrderDropService, which drops plan orders into target bills (pm_purapplybill) and
 * cancels such drops. A drop updates each order's bill status, drop status and drop quantity, and
 * writes a log row with a drop status to mrp_dropplanorderlog. Before each test, three orders are
 * loaded through PlanOrderTestData: 1101 (qty 100) and 1102 (qty 50) as order type 10040, and 1103
 * (qty 10) with the default type. After each test, the drop-status cache is cleared.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderTestData;

public class PlanOrderDropServiceTest {

    /**
     * Sets order type 10040 on a test order; 1103 lacks it, and its drop fails for want of a
     * conversion rule.
     */
    private static JSONObject purchased(long id, String billno, int qty) {
        JSONObject order = PlanOrderTestData.order(id, billno, qty);
        order.put("ordertype", "10040");
        return order;
    }

    @After
    public void clearDropFlags() {
        // Clears the drop-status cache so drop flags from one test do not affect the next.
        PlanOrderCacheMrg.clearCache(PlanOrderCacheMrg.getType4PlanOrderDropStatus());
    }

    @Before
    public void data() {
        PlanOrderTestData.load(purchased(1101, "PO-101", 100), purchased(1102, "PO-102", 50), PlanOrderTestData.order(1103, "PO-103", 10));
    }

    private static DynamicObject order(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mrp_planorder");
    }

    /**
     * Lists "billno:dropqty" for the logs with the given drop status, with trailing zeros stripped
     * and sorted so the order of the result does not matter.
     */
    private static String statuses(String dropstatus) {
        List<String> list = new ArrayList<>();
        for (DynamicObject log : BusinessDataServiceHelper.load("mrp_dropplanorderlog", "id", new QFilter[] {new QFilter("dropstatus", "=", dropstatus)})) {
            list.add(log.getString("billno") + ":" + log.getBigDecimal("dropqty").stripTrailingZeros().toPlainString());
        }
        Collections.sort(list);
        return list.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dropMakesTargetOrdersAndCancelRollsBack() {
        // The quantity map drops only 30 of 1102's 50, while 1101, which is absent from the map,
        // drops its full 100.
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "dropPlanOrder",
            Arrays.asList(1101L, 1102L), "mrp_planorder", null, Collections.singletonMap(1102L, new BigDecimal(30)));
        assertEquals(Arrays.asList(1101L, 1102L), result.get("success"));
        // The targets are sorted by billno. PR-001 comes from 1101, and the second bill carries
        // the 30.
        DynamicObjectCollection targets = QueryServiceHelper.query("pm_purapplybill", "id,billno,srcbillid,qty", null, "billno");
        assertEquals("PR-001", targets.get(0).getString("billno"));
        assertEquals(1101L, targets.get(0).getLong("srcbillid"));
        assertEquals(0, new BigDecimal(30).compareTo(targets.get(1).getBigDecimal("qty")));
        // A full drop closes the order (D/D/100); the partial drop leaves 1102 at C/C/30.
        assertEquals("D/D/100", order(1101).getString("billstatus") + "/" + order(1101).getString("dropstatus") + "/"
            + order(1101).getBigDecimal("dropqty").intValue());
        assertEquals("C/C/30", order(1102).getString("billstatus") + "/" + order(1102).getString("dropstatus") + "/"
            + order(1102).getBigDecimal("dropqty").intValue());
        assertEquals(0, new BigDecimal(63).compareTo(order(1102).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entrydroprequireqty")));
        assertEquals("[PO-101:100, PO-102:30]", statuses("D"));

        // Cancelling takes the target bill ids. It returns 1101 to C/A/0, 1102 to drop status A,
        // and turns both log rows to status C.
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "canelDropPlanOrder",
            Arrays.asList(targets.get(0).getLong("id"), targets.get(1).getLong("id")), "mrp_planorder");
        assertEquals("C/A/0", order(1101).getString("billstatus") + "/" + order(1101).getString("dropstatus") + "/"
            + order(1101).getBigDecimal("dropqty").intValue());
        assertEquals("A", order(1102).getString("dropstatus"));
        assertEquals("[PO-101:100, PO-102:30]", statuses("C"));
        // Cancelling an already cancelled target adds no log row and changes none.
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "canelDropPlanOrder",
            Arrays.asList(targets.get(0).getLong("id")), "mrp_planorder");
        assertEquals("[PO-101:100, PO-102:30]", statuses("C"));
    }

    @Test
    public void aDraftOrderSavedSubmittedAndAuditedIsDropped() {
        DynamicObject[] draft = {order(1101)};
        // The status change is made in memory only. Save, submit and audit must each succeed, and
        // the assert message names the failing operation.
        draft[0].set("billstatus", "A");
        for (String op : new String[] {"save", "submit", "audit"}) {
            assertTrue(op, OperationServiceHelper.executeOperate(op, "mrp_planorder", draft, OperateOption.create()).isSuccess());
        }
        assertEquals("C", order(1101).getString("billstatus"));
        Map<?, ?> result = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "dropPlanOrder",
            Arrays.asList(1101L), "mrp_planorder", null, null);
        assertEquals(Arrays.asList(1101L), result.get("success"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ordersWithoutRuleOrConfigureFailAndAreLogged() {
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "dropPlanOrder",
            Arrays.asList(1101L, 1103L), "mrp_planorder", null, null);
        Map<Long, String> errors = (Map<Long, String>) result.get("error");
        // 1103 fails with the "no matching conversion rule" message and is logged with status E
        // and its full qty 10. 1101 still succeeds in the same call.
        assertTrue(errors.get(1103L).contains("不存在匹配的转换规则"));
        assertEquals(Arrays.asList(1101L), result.get("success"));
        assertEquals("[PO-103:10]", statuses("E"));

        // Disabling drop configuration 80 makes the next drop of 1102 fail with the "no matching
        // drop configuration" message.
        DynamicObject configure = BusinessDataServiceHelper.loadSingle(80L, "mrp_dropconfigure");
        configure.set("enable", "0");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(configure);
        result = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "dropPlanOrder",
            Arrays.asList(1102L), "mrp_planorder", null, null);
        assertTrue(((Map<Long, String>) result.get("error")).get(1102L).contains("未匹配到相应的投放配置"));
    }
}
