/*
 * Builds the stub data shared by the plan order tests: one fixed base set of organization, unit,
 * material, planning, drop and convert-rule records, plus plan orders from a template. Tests call
 * order to get editable order JSON, change fields, then pass the orders to load, which puts them
 * into a fresh copy of the base and hands it to the stub runner.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

/** Base data of the plan order tests: one org, unit, materials, calendar (7th and 8th March rest days), drop set-up. */
public final class PlanOrderTestData {
    private PlanOrderTestData() {
    }

    public static JSONObject base() {
        // Single-quoted keys rely on fastjson's lenient parsing. The drop configure maps order
        // type 10040 of org 100 to pm_purapplybill, and the convert rule carries the same
        // condition, while material 1 at org 100 is planned with attribute 10020.
        return JSON.parseObject("""
            {'bos_org': [{'id': 100, 'number': 'ORG1'}], 'bd_measureunits': [{'id': 10, 'number': 'PCS', 'precision': 2}],
             'bd_material': [{'id': 1, 'number': 'FG'}, {'id': 2, 'number': 'RM'},
               {'id': 3, 'number': 'FG3', 'isuseauxpty': true, 'auxptyentry': [{'auxpty': 'c', 'isaffectplan': true}]}],
             'pdm_mftbom': [{'id': 7, 'number': 'BOM-1', 'name': 'B1'}, {'id': 8, 'number': 'BOM-2', 'name': 'B2'}],
             'mpdm_materialplan': [{'id': 50, 'masterid': 1, 'createorg': 100, 'status': 'C', 'enable': '1', 'materialattr': '10020'}],
             'mrp_plancalendar': [{'id': 60, 'createorg': 100, 'isfault': '1', 'enable': '1', 'status': 'C',
               'dateentry': [{'workdate': '2026-03-07', 'datetype': '2'}, {'workdate': '2026-03-08', 'datetype': '2'}]}],
             'msplan_planparam': [], 'msplan_planscope': [], 'msplan_batch_edit': [], 'msplan_planupdatelog': [], 'mrp_dropplanorderlog': [], 'pm_purapplybill': [],
             'bos_coderule': [{'id': 90, 'bizobject': 'pm_purapplybill', 'prefix': 'PR-', 'seqlength': 3}],
             'mrp_algoregister': [{'id': 70, 'algoimpletcalss': 'kd.mpscmm.msplan.mservice.service.mrp.algoregister.DropDataCtrlService'}],
             'mrp_dropconfigure': [{'id': 80, 'org': 100, 'enable': '1', 'algoregister': 70,
               'entryentity': [{'ordertype': '10040', 'targetentity': 'pm_purapplybill'}]}],
             'botp_convertrule': [{'id': 'R1', 'number': 'R1', 'sourceentitynumber': 'mrp_planorder', 'targetentitynumber': 'pm_purapplybill',
               'enabled': true, 'runcondition': "ordertype = '10040'", 'fieldmap': [{'targetfield': 'srcbillid', 'sourcefield': 'id'},
               {'targetfield': 'material', 'sourcefield': 'material'}, {'targetfield': 'qty', 'sourcefield': 'orderqty'}]}],
             'sql': ['DELETE FROM t_mrp_planordersplitrel']}""");
    }

    /** An audited self-made order with one component row (standard 2, required 2.1 per unit) and one co-product row. */
    public static JSONObject order(long id, String billno, int qty) {
        // The JSON is built by concatenation, so billno must hold no single quote. Child ids
        // id*10+1 and id*10+2, e.g. 41 and 42 for order 4, keep rows unique across orders, and the
        // quantities scale with qty.
        return JSON.parseObject("{'id': " + id + ", 'billno': '" + billno + "', 'billstatus': 'C', 'billtype': 1, 'org': 100,"
            + " 'proorpurorg': 100, 'material': 1, 'unit': 10, 'ordertype': '10020', 'orderqty': " + qty + ", 'yield': 1,"
            + " 'endproqty': " + qty + ", 'bom': 7, 'unfoldbomdate': '2026-03-01', 'orderdate': '2026-03-02', 'startdate': '2026-03-05',"
            + " 'enddate': '2026-03-10', 'availabledate': '2026-03-11', 'entryentity': [{'id': " + (id * 10 + 1) + ", 'entrymaterial': 2,"
            + " 'entrymode': 'A', 'entryunit': 10, 'entryleadtime': 1, 'entryrequiredate': '2026-03-06', 'entrystandqty': " + (qty * 2)
            + ", 'entryrequireqty': " + (qty * 2.1) + "}], 'copentry': [{'id': " + (id * 10 + 2) + ", 'copentryunit': 10, 'copentryqty': 0.5}]}");
    }

    /** Loads the base data with the given plan orders. */
    public static void load(JSONObject... orders) {
        // base is parsed anew on each call, so one test's changes never reach another's data.
        JSONObject data = base();
        // The given orders replace the mrp_planorder table, in the order given.
        data.put("mrp_planorder", java.util.Arrays.asList(orders));
        Runner.load(data);
    }
}
