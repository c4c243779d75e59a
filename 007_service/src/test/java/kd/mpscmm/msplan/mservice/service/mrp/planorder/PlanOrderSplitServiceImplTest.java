package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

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
        Map<String, Object> result = new PlanOrderSplitServiceImpl().splitPlanOrder(
            BusinessDataServiceHelper.loadSingle(1001L, "mrp_planorder"), 3, null, null);
        assertEquals("", result.get("error"));
        DynamicObjectCollection rows = QueryServiceHelper.query("mrp_planorder", "id,billstatus,orderqty,entryentity.entryrequireqty req", null, "id");
        assertEquals("D", rows.get(0).getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("orderqty")));
        assertEquals(0, new BigDecimal("33.34").compareTo(rows.get(1).getBigDecimal("orderqty")));
        assertEquals(0, new BigDecimal("70.01").compareTo(rows.get(1).getBigDecimal("req")));
        assertEquals(0, new BigDecimal("33.33").compareTo(rows.get(3).getBigDecimal("orderqty")));
        assertEquals(3, (int) DB.query(null, "select count(*) from t_mrp_planordersplitrel where FSOUCEID = ?", new Object[] {1001L},
            rs -> rs.next() ? rs.getInt(1) : 0));
        assertEquals(Boolean.FALSE, PLanOrderCache.getPlanOrderSplitStatus("1001"));

        DynamicObject order = BusinessDataServiceHelper.loadSingle(1001L, "mrp_planorder");
        PLanOrderCache.updatePlanOrderSplitCache("1001", "true");
        assertTrue(((String) new PlanOrderSplitServiceImpl().splitPlanOrder(order, 2, null, null).get("error")).contains("正在拆分"));
        PLanOrderCache.updatePlanOrderSplitCache("1001", "false");
    }
}
