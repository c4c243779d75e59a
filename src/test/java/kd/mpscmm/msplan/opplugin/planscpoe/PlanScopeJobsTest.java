/*
 * Tests the plan-scope save operations, validators and import plugins on one fixture. Org 1
 * creates, and orgs 2 and 3 are inventory orgs; warehouses 11 and 13 are set up under org 2 and
 * warehouse 12 under org 3. Strategy 21 covers storage org 2 only, scope 33 has a different status
 * from 31 and 32, and stored warehouse row 61 puts warehouse 11 of org 2 under scope 31 as the
 * in-storage warehouse. Helpers save rows through the operations and collect the error messages,
 * which are compared verbatim and in order.
 */
package kd.mpscmm.msplan.opplugin.planscpoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.ImportCommand;
import kd.bos.stub.Operation;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class PlanScopeJobsTest {
    /**
     * Common start of a warehouse-row JSON object, left open so callers can append fields and the
     * closing brace. A later field of the same name, such as 'planscope': 33, replaces the one
     * given here.
     */
    static final String WHS = "{'createorg': 1, 'inv_supply_strategy': 21, 'planscope': 31, 'effectuate_type': 'A', 'enable': '1', 'status': 'C'";

    @Before
    public void data() {
        Runner.load(JSON.parseObject("{'msplan_planparam': [{'enableplanscope': true}],"
            + "'bos_org': [{'id': 1, 'number': '1001', 'name': '总部'}, {'id': 2, 'number': '1002', 'name': '一厂', 'fisinventory': true},"
            + " {'id': 3, 'number': '1003', 'name': '二厂', 'fisinventory': true}],"
            + "'bd_material': [{'id': 41, 'number': 'M001'}, {'id': 42, 'number': 'M002'}],"
            + "'bd_warehouse': [{'id': 11, 'number': 'W01', 'name': '原料仓'}, {'id': 12, 'number': 'W02', 'name': '成品仓'}, {'id': 13, 'number': 'W03'}],"
            + "'bd_location': [], 'bd_operator': [], 'bos_org_biz': [], 'mpdm_demandgroup': [], 'bd_materialmftinfo': [],"
            + "'im_warehousesetup': [{'warehouse': 11, 'org': 2, 'initstatus': 'B', 'startstatus': 'B', 'enable': '1'},"
            + " {'warehouse': 13, 'org': 2, 'initstatus': 'B', 'startstatus': 'B', 'enable': '1'},"
            + " {'warehouse': 12, 'org': 3, 'initstatus': 'B', 'startstatus': 'B', 'enable': '1'}],"
            + "'mrp_stocksupply_policy': [{'id': 21, 'number': 'SP01', 'entryentity': [{'storageorg': 2}]}, {'id': 22, 'number': 'SP02'}],"
            + "'msplan_planscope': [{'id': 31, 'number': 'PS01', 'createorg': 1, 'type': 'B', 'enable': '1', 'status': 'C'},"
            + " {'id': 32, 'number': 'PS02', 'createorg': 1, 'type': 'A', 'enable': '1', 'status': 'C'},"
            + " {'id': 33, 'number': 'PS03', 'createorg': 1, 'type': 'B', 'enable': '1', 'status': 'A'}],"
            + "'msplan_planscope_whs': [" + WHS + ", 'id': 61, 'warehouse': 11, 'invorg': 2, 'is_ininv_whs': true}],"
            + "'mpdm_materialplan': [{'createorg': 1, 'masterid': 41, 'materialattr': '10040', 'enable': '1', 'status': 'C'}],"
            + "'msplan_matplanscope': []}"));
    }

    /**
     * Saves the given rows of an entity through the given plugins and returns every error message
     * in order.
     */
    static List<String> errors(String entity, String rows, Object... parts) {
        List<DynamicObject> objs = new ArrayList<>();
        OperationResult r = Runner.op(entity, "save", JSON.parseObject("{'" + entity + "': " + rows + "}"), Arrays.asList(parts), objs);
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo e : r.getAllErrorInfo()) {
            messages.add(e.getMessage());
        }
        return messages;
    }

    /** Saves one warehouse row next to the stored ones. */
    static List<String> whs(String row) {
        // Builds the row in memory and runs both warehouse save operations on it.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("msplan_planscope_whs");
        JSON.parseObject(WHS + ", " + row + "}").forEach(o::set);
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo e : Operation.run("msplan_planscope_whs", "save", new DynamicObject[] {o}, OperateOption.create(),
            Arrays.asList(new PlanScopeWarhouseSaveOp(), new PlanScopWarhouDefSaveOp())).getAllErrorInfo()) {
            messages.add(e.getMessage());
        }
        return messages;
    }

    @Test
    public void warehouseSaveFillsInventoryOrgOrRefusesUnassignedWarehouse() {
        // Warehouse 12 is set up only under org 3, so it cannot be paired with inventory org 2.
        assertEquals(Arrays.asList("仓库“成品仓”未分配给库存组织“一厂”。"), whs("'warehouse': 12, 'invorg': 2"));
        // With no inventory org given, org 3 is taken from the warehouse setup, but strategy 21
        // covers only org 2.
        assertEquals(Arrays.asList("仓库“成品仓”和库存组织“二厂”不在库存供应策略组织范围内。"), whs("'warehouse': 12"));
        // Warehouse 13 is set up under org 2 alone, so the save passes and fills in inventory org
        // 2.
        assertEquals(Arrays.asList(), whs("'id': 62, 'warehouse': 13"));
        assertEquals(2L, Store.loadSingle("msplan_planscope_whs", 62L).getLong("invorg.id"));
    }

    @Test
    public void warehouseUniquenessRules() {
        // Scope 33 fails the plan-scope check. Warehouse 11 also already sits under scope 31 in
        // row 61, with the same org, strategy and effectuate type.
        assertTrue(whs("'warehouse': 11, 'planscope': 33").containsAll(Arrays.asList(
            "“计划范围”应选择“创建组织”下已审核、可用的计划范围。",
            "“创建组织”+“库存供应策略”+“计划范围”+“仓库”+“生效类型”相同时，一个“仓库”只能存在一个“计划范围”。")));
        // Row 61 is already the in-storage warehouse of this group.
        assertEquals(Arrays.asList("“创建组织”+“库存供应策略”+“计划范围”+“生效类型”相同时，多条数据中只能勾选一个“是否入库仓库”。"),
            whs("'warehouse': 13, 'is_ininv_whs': true"));
        // Row 61, with the same org and effectuate type, uses strategy 21.
        assertTrue(whs("'warehouse': 13, 'inv_supply_strategy': 22").contains("“创建组织”+“生效类型”相同时，这一组数据应使用同一个“库存供应策略”。"));
        // the stored row itself is skipped, another effectuate type is another group
        assertEquals(Arrays.asList(), whs("'id': 61, 'warehouse': 11, 'invorg': 2, 'is_ininv_whs': true"));
        assertEquals(Arrays.asList(), whs("'warehouse': 11, 'effectuate_type': 'B', 'is_ininv_whs': true"));
    }

    @Test
    public void parameterOffRefusesEveryRow() {
        Runner.load(JSON.parseObject("{'msplan_planparam': []}"));
        String off = "计划范围参数未启用。";
        // While the parameter table is empty, each of the three entities gets one refusal per row.
        assertEquals(Arrays.asList(off, off), errors("msplan_planscope", "[{'number': 'A'}, {'number': 'B'}]", new PlanScopeDefSaveOp()));
        assertEquals(Arrays.asList(off, off), errors("msplan_planscope_whs", "[{}, {}]", new PlanScopeWarhouseSaveOp()));
        assertEquals(Arrays.asList(off), errors("msplan_matplanscope", "[{}]", new MatPlanScopRelaValidator()));
    }

    @Test
    public void relationSaveFillsInStorageOrgAndClearsFields() {
        // The in-storage org is filled from warehouse 11's setup (org 2) and the material
        // attribute from material 41's plan info. The supplier warehouse and supply network are
        // cleared.
        assertEquals(Arrays.asList(), errors("msplan_matplanscope", "[{'id': 71, 'createorg': 1, 'material': 41, 'entrymatplanscop': [{'planscope': 31,"
            + " 'supplier_warehouse': 12, 'in_storage_warehouse': 11, 'supplynetwork': 21}]}]", new MatPlanScopRelaValidator()));
        DynamicObject saved = Store.loadSingle("msplan_matplanscope", 71L);
        DynamicObject entry = saved.getDynamicObjectCollection("entrymatplanscop").get(0);
        assertEquals("10040", saved.getString("materialattr"));
        assertEquals(2L, entry.getLong("in_storage_org.id"));
        assertEquals(0L, entry.getLong("supplier_warehouse.id") + entry.getLong("supplynetwork.id"));
    }

    @Test
    public void relationRules() {
        // Material 42 has no material plan, min equals max, and a reorder point is set under
        // another plan type. Scope 32 is of type 'A', warehouse 13 is in no plan-scope warehouse
        // row of org 1, and supplier org 1 is not an inventory org. Each gives one message, in the
        // order checked below.
        List<String> e = errors("msplan_matplanscope", "[{'createorg': 1, 'material': 42, 'entrymatplanscop': [{'planscope': 32,"
            + " 'plantype': 'E', 'max': 5, 'min': 5, 'reorder': 1, 'in_storage_warehouse': 13, 'supplier_org': 1}]}]", new MatPlanScopRelaValidator());
        assertEquals(Arrays.asList("“创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。",
            "“计划方式”等于“最大最小库存”，“最小库存”必须小于“最大库存”。", "“计划方式”不等于“再订货点”，“再订货点”不可编辑。",
            "“计划范围”的类型为“业务组织”时不允许引入数据。", "“入库仓库”中，请选择“计划范围仓库定义”中当前“创建组织”已维护的仓库数据。",
            "请确认所选“供货组织”职能类型应为库存组织。"), e);
        // a supplier org must be the create org or an entrusted org of it
        Runner.load(JSON.parseObject("{'bos_org_biz': [{'fromviewtype': '04', 'toviewtype': '05', 'org': 1, 'toorg': 2}]}"));
        // Only the supplier org differs between the two saves; the link row just loaded ties org 1
        // to org 2, not to org 3.
        String rel = "[{'createorg': 1, 'material': 41, 'entrymatplanscop': [{'planscope': 31, 'supplier_org': %s}]}]";
        assertEquals(Arrays.asList("“供货组织”不为“创建组织”本身或者不存在于生产委托库存供应中的“受托方”中。"),
            errors("msplan_matplanscope", String.format(rel, 3), new MatPlanScopRelaValidator()));
        assertEquals(Arrays.asList(), errors("msplan_matplanscope", String.format(rel, 2), new MatPlanScopRelaValidator()));
    }

    /**
     * Feeds the stored rows and the import rows to the import command, together with the plugin
     * named by its simple class name in this package and the save operations named by full class
     * name.
     */
    static ImportContext importRows(String entity, String existing, String rows, String plugin, String... ops) throws Exception {
        JSONObject data = JSON.parseObject("{'" + entity + "': " + existing + ", 'import': " + rows + "}");
        return ImportCommand.run(entity, data, PlanScopeJobsTest.class.getPackage().getName() + "." + plugin, Arrays.asList(ops));
    }

    @Test
    public void importsAddRowsAndUpdateByKeyFields() throws Exception {
        String p = getClass().getPackage().getName() + ".";
        // Rows are matched on number together with create org. PS01 of 1001 renames row 31, while
        // PS01 of 1002 and PS04 are added, giving three scopes.
        importRows("msplan_planscope", "[{'id': 31, 'number': 'PS01', 'createorg': 1, 'type': 'B', 'enable': '1', 'status': 'C'}]", "[{'number': 'PS01', 'name': '新名',"
            + " 'createorg.number': '1001'}, {'number': 'PS01', 'createorg.number': '1002'}, {'number': 'PS04', 'createorg.number': '1001'}]",
            "PlanScopeImportPlugin", p + "PlanScopeDefSaveOp");
        assertEquals("新名", Store.loadSingle("msplan_planscope", 31L).getString("name"));
        assertEquals(3, Store.loadAll(kd.bos.stub.MetaLoader.get("msplan_planscope")).size());

        String row = "{'createorg.number': '1001', 'inv_supply_strategy.number': 'SP01', 'planscope.number': 'PS01', 'enable': '1', 'status': 'C'";
        // Effectuate type and the in-storage flag are given as display text. W01 updates row 61,
        // W03 is added, and W09 is unknown and only logged, which leaves two rows.
        ImportContext ctx = importRows("msplan_planscope_whs", "[" + WHS + ", 'id': 61, 'warehouse': 11, 'invorg': 2}]", "[" + row
            + ", 'warehouse.number': 'W01', 'effectuate_type': '生效', 'is_ininv_whs': '是'}, " + row + ", 'warehouse.number': 'W03',"
            + " 'effectuate_type': '生效'}, " + row + ", 'warehouse.number': 'W09', 'effectuate_type': '生效'}]",
            "PlanScopeDefImportPlugin", p + "PlanScopeWarhouseSaveOp", p + "PlanScopWarhouDefSaveOp");
        assertTrue(Store.loadSingle("msplan_planscope_whs", 61L).getBoolean("is_ininv_whs"));
        assertEquals(2, Store.loadAll(kd.bos.stub.MetaLoader.get("msplan_planscope_whs")).size());
        // The log message of the third import row names the unknown warehouse number.
        assertEquals("[“仓库”的值“W09”不存在。]", ctx.getLogger("import.json").getMessages().get(2).toString());

        // M001 updates relation 71, and its in-storage org is filled from warehouse W01; the M002
        // row adds nothing, so one relation remains.
        importRows("msplan_matplanscope", "[{'id': 71, 'createorg': 1, 'material': 41, 'entrymatplanscop': [{'planscope': 31}]}]",
            "[{'createorg.number': '1001', 'material.number': 'M001', 'entrymatplanscop': [{'planscope.number': 'PS01', 'in_storage_warehouse.number': 'W01'}]},"
            + " {'createorg.number': '1001', 'material.number': 'M002'}]", "PlaScoMatRelapImportPlugin", p + "MatPlanScopRelaValidator");
        assertEquals(2L, Store.loadSingle("msplan_matplanscope", 71L).getDynamicObjectCollection("entrymatplanscop").get(0).getLong("in_storage_org.id"));
        assertEquals(1, Store.loadAll(kd.bos.stub.MetaLoader.get("msplan_matplanscope")).size());
    }
}
