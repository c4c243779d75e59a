/*
 * Runs the supply-network plugins (StockSupplyOp, StockSupplyValidator, NodeDetailValidator and
 * MultiOrgSupdemValidator) one at a time over a store seeded before each test. op() runs a JSON
 * bill through a single plugin; rerun() loads a stored object and saves it again, so its stored
 * neighbours count. The tests cover filling in default stock types and statuses, warehouse setup
 * rules, and supply-ratio sums per org and material that may not go above 1. They also cover
 * default-supply ratios that must equal 1, the rounding of reported sums, and submit checks on
 * multi-org relations.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operation;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class SupplyNetworkValidatorTest {

    @Before
    public void data() {
        // Two stock types (801, 802), one stock status (811), warehouses 600 and 601, and no
        // warehouse setups, policies, node details or relations.
        Runner.load(JSON.parseObject("{'bos_org': [{'id': 100, 'number': 'O1', 'name': '总部'}, {'id': 101, 'number': 'O2', 'name': '一厂'}],"
            + "'bd_invtype': [{'id': 801}, {'id': 802}], 'bd_invstatus': [{'id': 811}], 'bd_material': [{'id': 500}],"
            + "'bd_warehouse': [{'id': 600}, {'id': 601}], 'im_warehousesetup': [], 'mrp_stocksupply_policy': [],"
            + "'mrp_nodedetails': [], 'mrp_multiorgsupdem': [], 'mrp_supplyorggroup': [{'id': 700, 'name': 'G1'}]}"));
    }

    private static OperationResult op(String entity, String key, String json, Object part) {
        return Runner.op(entity, key, JSON.parseObject(json), Collections.singletonList(part), new ArrayList<>());
    }

    /**
     * Always runs "save", whatever operation first created the object.
     */
    private static OperationResult rerun(String entity, Object pk, Object part) {
        DynamicObject o = Store.loadSingle(entity, pk);
        return Operation.run(entity, "save", new DynamicObject[]{o}, OperateOption.create(), Collections.singletonList(part));
    }

    private static String errors(OperationResult r) {
        return r.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("|"));
    }

    /**
     * Each comma-separated piece becomes one row for org 100 and material 500. A piece starting
     * with "+" uses warehouse 601, otherwise 600, and the piece's length becomes its priority. For
     * example, "0.6,+0.5" gives warehouse 600, priority 3, ratio 0.6 and warehouse 601, priority
     * 4, ratio 0.5.
     */
    private static String material(String ratios) {
        return "'materialsetup': [" + Arrays.stream(ratios.split(",")).map(r -> "{'materialorg': 100, 'materiel': 500, 'stock': "
            + (r.startsWith("+") ? 601 : 600) + ", 'prioritylevel': " + r.length() + ", 'stockratio': " + r + "}").collect(Collectors.joining(",")) + "]";
    }

    @Test
    public void newStockSupplyPolicyGetsEveryTypeAndStatus() {
        // The first policy has an org row but no stock types; the second already lists type 802.
        OperationResult r = op("mrp_stocksupply_policy", "save", "{'mrp_stocksupply_policy': [{'stocksetup': '1',"
            + " 'entryentity': [{'storageorg': 100, 'priority': 1}]}, {'stocksetup': '1', 'stockstypeentity': [{'stocktype': 802}]}]}",
            new StockSupplyOp());
        assertTrue(errors(r), r.isSuccess());
        DynamicObject filled = Store.loadSingle("mrp_stocksupply_policy", r.getSuccessPkIds().get(0));
        // Both seeded types 801 and 802 were added.
        assertEquals(2, filled.getDynamicObjectCollection("stockstypeentity").size());
        // Added type rows are numbered from 1.
        assertEquals(2, filled.getDynamicObjectCollection("stockstypeentity").get(1).getInt("seq"));
        // The single seeded status 811 is added to the status entries.
        assertEquals(811L, filled.getDynamicObjectCollection("entryentity2").get(0).getLong("stocktype1"));
        DynamicObject typed = Store.loadSingle("mrp_stocksupply_policy", r.getSuccessPkIds().get(1));
        // The policy that came with its own type keeps only that type and gets no status rows.
        assertEquals(1, typed.getDynamicObjectCollection("stockstypeentity").size());
        assertEquals(0, typed.getDynamicObjectCollection("entryentity2").size());
    }

    @Test
    public void stockRatioPerOrgAndMaterialMayNotPassOne() {
        OperationResult r = op("mrp_stocksupply_policy", "save", "{'mrp_stocksupply_policy': [{'stocksetup': '1', " + material("0.6,+0.5") + "}]}",
            new StockSupplyOp());
        // 0.6 + 0.5 = 1.1 on one org and material pair, which is over 1. The expected text ends
        // with a newline.
        assertEquals("物料设置中第1行库存组织+物料的各项库存可供比例之和为1.1,已经大于了其上限值1,请重新给它的库存可供比例赋值。\n",
            r.getAllErrorInfo().get(0).getMessage());
        assertEquals(2, r.getAllErrorInfo().size());
        // other stored policies count; the bill's own stored rows do not, and exactly 1 passes
        Runner.load(JSON.parseObject("{'mrp_stocksupply_policy': [{'id': 1, 'stocksetup': '1', " + material("0.6") + "},"
            + "{'id': 2, 'stocksetup': '1', " + material("0.5") + "}, {'id': 3, 'stocksetup': '1', " + material("0.4") + "}]}"));
        // Policy 2's own 0.5 plus the other stored policies' 0.6 and 0.4 gives 1.5.
        assertTrue(errors(rerun("mrp_stocksupply_policy", 2L, new StockSupplyValidator())).contains("之和为1.5"));
        Runner.load(JSON.parseObject("{'mrp_stocksupply_policy': [{'id': 1, 'stocksetup': '1', " + material("0.6") + "},"
            + "{'id': 3, 'stocksetup': '1', " + material("0.4") + "}]}"));
        // 0.4 + 0.6 = 1.0 is accepted, because only a sum above 1 is refused.
        assertTrue(rerun("mrp_stocksupply_policy", 3L, new StockSupplyValidator()).isSuccess());
    }

    @Test
    public void warehousesMustBeSetUpUnlessAllAreUsed() {
        // One warehouse row for warehouse 600 at org 100; the %s sets the stocksetup option.
        String bill = "{'mrp_stocksupply_policy': [{'stocksetup': '%s', 'entryentity': [{'storageorg': 100}],"
            + " 'stocksetupentry': [{'stockorg': 100, 'stocknumber': 600}]}]}";
        // With option '1', any warehouse row is refused.
        assertEquals("当仓库设置选项为全部仓库时，不允许仓库设置下有值。", errors(op("mrp_stocksupply_policy", "save", String.format(bill, "1"), new StockSupplyOp())));
        // With option '2', warehouse 600 has no setup row at org 100 yet.
        assertEquals("仓库设置分录的第1行的仓库编码不是库存组织下已启用、已初始化的仓库。", errors(op("mrp_stocksupply_policy", "save", String.format(bill, "2"), new StockSupplyOp())));
        // After this setup row for org 100 and warehouse 600, the same bill passes.
        Runner.load(JSON.parseObject("{'im_warehousesetup': [{'org': 100, 'warehouse': 600, 'initstatus': 'B', 'startstatus': 'B', 'enable': '1'}]}"));
        assertTrue(op("mrp_stocksupply_policy", "save", String.format(bill, "2"), new StockSupplyOp()).isSuccess());
    }

    /**
     * Default supply rows for orgs 100 and 101. The %s sets org 100's ratio beside 101's 0.4, and
     * the two must add up to exactly 1.
     */
    private static final String SUPPLY = "{'sign': 'supplyorg', 'demandorg': 100, 'enable': '1', 'defaultsupply': [{'defaultsupplyorg': 100, 'supplyratio': %s},"
        + " {'defaultsupplyorg': 101, 'defaultsupplyrule': 'A', 'supplyratio': 0.4}]}";

    /**
     * Formatted with id, enable flag and extra fields, usually the material rows.
     */
    private static final String STOCK = "{'id': %s, 'sign': 'stocksupply', 'stockdemandorg': 100, 'enable': '%s', 'stocksetup': '1',"
        + " 'stocktype': [801], 'stockstatus': [811], 'stocksorgentrentryentity': [{'storageorg': 100, 'priority': 1, 'stockscale': 1}], %s}";

    @Test
    public void nodeDetailsRefuseRatiosOverOne() {
        // 0.6 + 0.4 = 1 for default supply and 0.7 + 0.3 = 1 for the material rows, so both checks
        // pass.
        OperationResult good = op("mrp_nodedetails", "save", "{'mrp_nodedetails': [" + String.format(SUPPLY, "0.6") + ","
            + String.format(STOCK, 0, 1, material("0.7,+0.3")) + "]}", new NodeDetailValidator());
        assertTrue(errors(good), good.isSuccess());
        OperationResult bad = op("mrp_nodedetails", "save", "{'mrp_nodedetails': [" + String.format(SUPPLY, "0.7") + ","
            + String.format(STOCK, 0, 1, material("0.7,+0.4")) + "]}", new NodeDetailValidator());
        // Two messages, in order: 0.7 + 0.4 in default supply is not 1, and material rows 1 and 2
        // add up to 1.1.
        assertEquals("供应网络的默认供应设置中供应比例之和不等于1。|库存供应策略特殊物料供应设置中：第1,2行可供应比例数值相加为1.1,该值大于其上限值1,请处理行。",
            errors(bad));
    }

    @Test
    public void nodeDetailRatiosAddUpOverEnabledDetails() {
        // Details 1 and 2 are enabled with 0.7 and 0.4; detail 3 is disabled with 0.9.
        Runner.load(JSON.parseObject("{'mrp_nodedetails': [" + String.format(STOCK, 1, 1, material("0.7")) + ","
            + String.format(STOCK, 2, 1, material("+0.4")) + "," + String.format(STOCK, 3, 0, material("0.9")) + "]}"));
        // 0.4 + 0.7 = 1.10, shown to two places; the disabled 0.9 is left out.
        assertEquals("库存供应策略特殊物料供应设置中：第1行库存组织+物料在数据库的各项库存可供应比例之和为1.10,该值大于其上限值1,请处理行。",
            errors(rerun("mrp_nodedetails", 2L, new NodeDetailValidator())));
        Runner.load(JSON.parseObject("{'mrp_nodedetails': [" + String.format(STOCK, 1, 1, material("0.705")) + ","
            + String.format(STOCK, 2, 1, material("+0.4")) + "]}"));
        // 0.705 + 0.4 = 1.105, reported as 1.11, so the half is rounded up.
        assertTrue(errors(rerun("mrp_nodedetails", 2L, new NodeDetailValidator())).contains("之和为1.11,"));
        Runner.load(JSON.parseObject("{'mrp_nodedetails': [" + String.format(STOCK, 2, 1, material("+0.4")) + ","
            + String.format(STOCK, 3, 0, material("0.9")) + "]}"));
        // Only the disabled 0.9 sits beside detail 2's 0.4, so nothing is over 1.
        assertTrue(rerun("mrp_nodedetails", 2L, new NodeDetailValidator()).isSuccess());
    }

    @Test
    public void newNodeWithoutDemandOrgSkipsDefaultSupply() {
        // The bill has no demand org and a default supply row with ratio 1 but no org; the %s
        // fills the option object.
        String node = "{'mrp_nodedetails': [" + String.format(STOCK, 0, 1, "'defaultsupply': [{'supplyratio': 1}]") + "], 'option': {%s}}";
        // The replace turns the sign into 'other'. With isNew set, the default supply check is
        // skipped.
        assertTrue(op("mrp_nodedetails", "save", String.format(node.replace("stocksupply", "other"), "'isNew': true"), new NodeDetailValidator()).isSuccess());
        assertEquals("请按要求填写需求组织。", errors(op("mrp_nodedetails", "save", String.format(node.replace("stocksupply", "other"), ""), new NodeDetailValidator())));
    }

    @Test
    public void multiOrgRelationChecksItsEnabledDetails() {
        String rel = "'mrp_multiorgsupdem': [{'id': 3001, 'billno': 'SD-01'}], 'option': {'appnumber': '%s'}}";
        // Submitting with app 'mrp' and no linked details is refused.
        assertEquals("供需关系定义页签为空，不允许提交。", errors(op("mrp_multiorgsupdem", "submit", "{" + String.format(rel, "mrp"), new MultiOrgSupdemValidator())));
        // The same empty submit under app 'im' is refused with the stock-policy message.
        assertEquals("库存供应策略表为空，不允许提交。", errors(op("mrp_multiorgsupdem", "submit", "{" + String.format(rel, "im"), new MultiOrgSupdemValidator())));
        // Save does not run the empty-relation check.
        assertTrue(op("mrp_multiorgsupdem", "save", "{" + String.format(rel, "mrp"), new MultiOrgSupdemValidator()).isSuccess());
        // parentdnyid '3001' ties both details to relation 3001. The second detail's ratio stays a
        // %s, to be filled by each submit below.
        String details = "{'mrp_nodedetails': [" + String.format(STOCK, 1, 1, material("0.7")).replace("'sign'", "'parentdnyid': '3001', 'sign'") + ","
            + String.format(STOCK, 2, 1, material("%s")).replace("'sign'", "'parentdnyid': '3001', 'sign'") + "],";
        // 0.7 + 0.3 = 1, so the submit passes.
        assertTrue(op("mrp_multiorgsupdem", "submit", String.format(details, "+0.3") + String.format(rel, "im"), new MultiOrgSupdemValidator()).isSuccess());
        OperationResult bad = op("mrp_multiorgsupdem", "submit", String.format(details, "+0.4") + String.format(rel, "im"), new MultiOrgSupdemValidator());
        assertEquals(2, bad.getAllErrorInfo().size());
        // 0.7 + 0.4 = 1.10; the message names the org by name and number.
        assertTrue(errors(bad).contains("总部（O1）中特殊物料供应设置第1行库存组织+物料的各项库存可供比例之和为1.10,该值大于1"));
        bad = op("mrp_multiorgsupdem", "submit", String.format(details, "+0.405") + String.format(rel, "im"), new MultiOrgSupdemValidator());
        // 0.7 + 0.405 = 1.105 rounds up to 1.11.
        assertTrue(errors(bad).contains("可供比例之和为1.11,该值大于1"));
    }
}
