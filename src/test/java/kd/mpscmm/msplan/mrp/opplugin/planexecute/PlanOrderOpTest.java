/*
 * Exercises PlanOrderSaveOp and PlanOrderSplitOp on plan orders built from the PlanOrderTestData
 * base data. save() submits new orders through the stub runner, and EditCommand edits a stored
 * order or split bill with the plugin attached. The tests check validation messages, the
 * update-log rows written when the log option is set, and how a split creates new orders, cuts the
 * original and records relations.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.EditCommand;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderTestData;

public class PlanOrderOpTest {

    /**
     * Keeps messages in reported order, so toString() comparisons also check order.
     */
    private static List<String> errors(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            list.add(e.getMessage());
        }
        return list;
    }

    /**
     * Runs "submit", not "save", on every order passed in.
     */
    private static OperationResult save(JSONObject... orders) {
        JSONObject data = PlanOrderTestData.base();
        data.put("mrp_planorder", new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList(orders)));
        List<Object> parts = new ArrayList<>(Collections.singletonList(new PlanOrderSaveOp()));
        return Runner.op("mrp_planorder", "submit", data, parts, new ArrayList<>());
    }

    @Test
    public void validatorRefusesMissingFieldsAndBadRows() {
        JSONObject missing = PlanOrderTestData.order(1, "", 10);
        missing.remove("material");
        List<String> found = errors(save(missing));
        // An empty bill number and a missing material give exactly these two messages.
        assertEquals(2, found.size());
        assertTrue(found.contains("请填写单据编号。") && found.contains("请填写物料编码。"));

        JSONObject purchased = PlanOrderTestData.order(2, "PO-2", 10);
        // With type '10040', a zero yield, zero finished quantity, no BOM and no rows still pass.
        purchased.putAll(JSON.parseObject("{'ordertype': '10040', 'yield': 0, 'endproqty': 0, 'bom': null, 'entryentity': []}"));
        assertTrue(save(purchased).isSuccess());
        purchased.put("ordertype", "10020");
        // The same order with type '10020' needs both yield and finished quantity.
        assertEquals("[请填写成品率。, 请填写成品数量。]", errors(save(purchased)).toString());

        JSONObject noBom = PlanOrderTestData.order(3, "PO-3", 10);
        noBom.remove("bom");
        // The default order from PlanOrderTestData has a type that needs a BOM, so removing it is
        // refused.
        assertEquals("[订单类型为自制、外协时，BOM不能为空。]", errors(save(noBom)).toString());

        JSONObject badRow = PlanOrderTestData.order(4, "PO-4", 10);
        // A scrap rate of 1 falls outside the range from 0 up to but not including 1, and a
        // required quantity of 0 is not above 0. Each gives its own message for row 1.
        badRow.getJSONArray("entryentity").getJSONObject(0).putAll(JSON.parseObject("{'entryscraprate': 1, 'entryrequireqty': 0}"));
        assertEquals("[订单物料第1行，变动损耗率超出大于等于0小于1的范围，请修改。, 订单物料第1行，需求数量必须大于0，请重新录入需求数量。]",
            errors(save(badRow)).toString());
    }

    @Test
    public void saveWithLogOptionWritesOneRowPerChangedField() {
        JSONObject data = PlanOrderTestData.base();
        data.put("mrp_planorder", Collections.singletonList(PlanOrderTestData.order(1001, "PO-1", 100)));
        data.putAll(JSON.parseObject("{'edit': [{'id': 1001, 'endproqty': 90, 'bom': 8, 'entryentity': [{'id': 10011, 'entrystandqty': 180}]}]}"));
        assertTrue(EditCommand.run("mrp_planorder", "save", data, new ArrayList<>(Collections.singletonList(new PlanOrderSaveOp()))).isSuccess());
        // Without the islog option the edit writes no log rows.
        assertEquals(0, QueryServiceHelper.query("msplan_planupdatelog", "id", null).size());

        data.put("option", JSON.parseObject("{'islog': '1'}"));
        // The second edit sets finished quantity to 80.
        data.getJSONArray("edit").getJSONObject(0).put("endproqty", 80);
        EditCommand.run("mrp_planorder", "save", data, new ArrayList<>(Collections.singletonList(new PlanOrderSaveOp())));
        List<String> logs = new ArrayList<>();
        Date saved = BusinessDataServiceHelper.loadSingle(1001L, "mrp_planorder").getDate("modifytime");
        for (DynamicObject log : QueryServiceHelper.query("msplan_planupdatelog", "propname,prevalue,nextvalue,planorderentryid,opdate", null)) {
            logs.add(log.getString("propname") + ":" + log.getString("prevalue") + ">" + log.getString("nextvalue") + "@" + log.getLong("planorderentryid"));
            // Each log row's opdate equals the order's saved modifytime.
            assertTrue(saved != null && saved.equals(log.getDate("opdate")));
        }
        // Sorting removes any dependence on write order.
        Collections.sort(logs);
        // One row per changed field: header fields carry entry id 0, and standard quantity carries
        // its entry id 10011. The previous values come from the order data loaded for this run, at
        // 100 and 200.
        assertEquals("[BOM:B1>B2@0, 成品数量:100.00>80.00@0, 标准用量:200.00>180.00@10011]", logs.toString());
    }

    /**
     * Loads original order 1001 with quantity 100 and split bill 4001 from the given JSON, then
     * runs "split" on an edit of 4001.
     */
    private static OperationResult split(String splitRow) {
        JSONObject data = PlanOrderTestData.base();
        data.put("mrp_planorder", Collections.singletonList(PlanOrderTestData.order(1001, "PO-1", 100)));
        data.put("mrp_planordersplit", Collections.singletonList(JSON.parseObject(splitRow)));
        data.putAll(JSON.parseObject("{'edit': [{'id': 4001}]}"));
        return EditCommand.run("mrp_planordersplit", "split", data, new ArrayList<>(Collections.singletonList(new PlanOrderSplitOp())));
    }

    @Test
    public void splitSavesNewOrdersCutsTheOriginalAndRecordsRelations() {
        // Two new orders of 60 and 40, which add up to the original 100.
        String rows = "'entryentity': [{'billno': 'PO-1-1', 'ordertype': '10020', 'orderqty': 60, 'startdate': '2026-03-06', 'enddate': '2026-03-12'},"
            + " {'billno': 'PO-1-2', 'ordertype': '10020', 'orderqty': 40, 'startdate': '2026-03-09', 'enddate': '2026-03-13'}]}";
        assertTrue(split("{'id': 4001, 'oldbillid': '1001', 'oldorderqty': 100, 'sumqty': 100, " + rows).isSuccess());
        List<DynamicObject> orders = new ArrayList<>(QueryServiceHelper.query("mrp_planorder",
            "billno,billstatus,orderqty,entryentity.entryrequireqty req,entryentity.entryrequiredate reqdate", null, "billno"));
        // Sorted by billno, the original now has status D and quantity 0, while the two new orders
        // have status A with 60 and 40.
        assertEquals("PO-1:D:0 PO-1-1:A:60 PO-1-2:A:40", orders.get(0).getString("billno") + ":" + orders.get(0).getString("billstatus") + ":"
            + orders.get(0).getBigDecimal("orderqty").intValue() + " " + orders.get(1).getString("billno") + ":" + orders.get(1).getString("billstatus")
            + ":" + orders.get(1).getBigDecimal("orderqty").intValue() + " " + orders.get(2).getString("billno") + ":"
            + orders.get(2).getString("billstatus") + ":" + orders.get(2).getBigDecimal("orderqty").intValue());
        assertEquals(0, new BigDecimal(126).compareTo(orders.get(1).getBigDecimal("req")));
        assertEquals("2026-03-09", new java.text.SimpleDateFormat("yyyy-MM-dd").format(orders.get(1).getDate("reqdate")));
        // One relation row per new order, each with the original 1001 as source.
        assertEquals(2, (int) DB.query(null, "select count(*) from t_mrp_planordersplitrel where FSOUCEID = 1001", rs -> rs.next() ? rs.getInt(1) : 0));

        // A stated original quantity of 50 is below the 100 being split, so the split is refused.
        OperationResult tooMuch = split("{'id': 4001, 'oldbillid': '1001', 'oldorderqty': 50, 'sumqty': 100, " + rows);
        assertEquals("[拆分数量合计不能大于原计划订单数量。]", errors(tooMuch).toString());
        OperationResult noOrder = split("{'id': 4001, 'oldbillid': '', 'oldorderqty': 100, 'sumqty': 100, " + rows);
        // An empty original id also fails.
        assertFalse(noOrder.isSuccess());
        // One plan order remains after this run, so the refused split added no new orders.
        assertEquals(1, BusinessDataServiceHelper.load("mrp_planorder", "id", null).length);
    }
}
