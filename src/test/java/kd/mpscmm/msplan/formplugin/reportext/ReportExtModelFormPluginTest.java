/*
 * Replays scripted form events against the report extension model plugin through FormCommand and
 * reads back its output lines. Each test starts from the same DATA: one report entity carrying an
 * inherit path, two plain entities, two enabled field transfer rules from the report to
 * bd_material and bos_org, and a disabled rule repeating the bd_material pair.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormCommand;

public class ReportExtModelFormPluginTest {

    private static final String DATA = "{'bos_entityobject': [{'id': 'pom_mftorderrpt', 'name': '工单报表'}, {'id': 'bd_material', 'name': '物料'},"
            + " {'id': 'bos_org'}],"
            + "'bos_entitymeta': [{'id': 'R1', 'number': 'pom_mftorderrpt', 'inheritpath': 'X,3H565I47ZN/P'}, {'id': 'B1', 'number': 'bd_material'}],"
            + "'mrp_billfieldtransfer': [{'id': 1, 'srcbill': 'pom_mftorderrpt', 'destbill': 'bd_material', 'status': 'C', 'enable': '1', 'ismatchdim': true},"
            + " {'id': 2, 'srcbill': 'pom_mftorderrpt', 'destbill': 'bos_org', 'status': 'C', 'enable': '1', 'ismatchdim': true},"
            + " {'id': 3, 'srcbill': 'pom_mftorderrpt', 'destbill': 'bd_material', 'status': 'C', 'enable': '0', 'ismatchdim': true}],"
            + "'msplan_reportextmodel': []}";

    private static List<String> run(String... events) throws Exception {
        return FormCommand.run(ReportExtModelFormPlugin.class.getName(), "msplan_reportextmodel", JSON.parseObject(DATA), events);
    }

    private static JSONObject data(List<String> out) {
        // Expects the last output line to be the model dump prefixed with data: and parses the
        // rest as JSON.
        return JSON.parseObject(out.get(out.size() - 1).substring("data: ".length()));
    }

    @Test
    public void reportEntityFillsColumnsAndDataSourcesAreNumbered() throws Exception {
        // Setting the report entity fills the column grid, while each added data source row gets
        // the next number, DS_001 then DS_002.
        JSONObject model = data(run("set:reportentity=\"pom_mftorderrpt\"", "addrow:entryentity", "addrow:entryentity"));
        JSONArray columns = model.getJSONArray("columnentryentity");
        assertEquals(7, columns.size());
        assertEquals("material", columns.getJSONObject(2).getString("fieldnumber"));
        assertEquals("物料", columns.getJSONObject(2).getString("fieldname"));
        assertEquals("materiel", columns.getJSONObject(2).getString("datatype"));
        assertEquals("DS_001", model.getJSONArray("entryentity").getJSONObject(0).getString("dsnumber"));
        assertEquals("DS_002", model.getJSONArray("entryentity").getJSONObject(1).getString("dsnumber"));
    }

    @Test
    public void f7ListsOfferTheRightEntities() throws Exception {
        List<String> out = run("f7:extentity", "f7:reportentity", "set:reportentity=\"pom_mftorderrpt\"", "addrow:entryentity",
                "set:extentity@0=\"bd_material\"", "f7:extentity@0", "f7:datasourceentity", "f7:matchdimensions@0");
        // Opening the external entity lookup before a report entity is chosen shows a tip and
        // cancels the lookup.
        assertEquals("TIP 请先录入报表实体.", out.get(0));
        assertEquals("F7 extentity cancelled", out.get(1));
        assertTrue(out.get(2).endsWith("offers [pom_mftorderrpt]"));
        assertTrue(out.get(3).endsWith("offers [bd_material, bos_org]"));
        // The data source entity choices are the report entity plus the external entity of the
        // row.
        assertTrue(out.get(4).endsWith("offers [bd_material, pom_mftorderrpt]"));
        // Only rule 1 qualifies: rule 3 links the same pair but is disabled.
        assertTrue(out.get(5).endsWith("offers [1]"));
    }

    @Test
    public void chosenDataSourceNumberSetsTheSourceEntity() throws Exception {
        List<String> out = run("set:reportentity=\"pom_mftorderrpt\"", "addrow:entryentity", "set:extentity@0=\"bd_material\"",
                "row:columnentryentity@5", "click:srcdsnumber", "close:srcdsnumber={\"dsnumber\":\"DS_001\"}",
                "set:converttype@5=\"1\"", "click:calculatetext", "close:calculatetext=\"{\\\"expression\\\":\\\"name\\\",\\\"exprDesc\\\":\\\"N\\\"}\"");
        // Clicking the source number opens a modal list of data source numbers; closing it with
        // DS_001 sets the row's source entity to bd_material, the external entity of that data
        // source.
        assertTrue(out.get(0).startsWith("SHOW msplan_select_reportds Modal callback=srcdsnumber {\"list\":[{\"number\":\"DS_001\""));
        assertTrue(out.get(1).startsWith("SHOW botp_formula Modal callback=calculatetext {\"entitynumber\":\"bd_material\""));
        JSONObject row = data(out).getJSONArray("columnentryentity").getJSONObject(5);
        assertEquals("bd_material", row.getString("datasourceentity"));
        // The formula dialog returns a JSON string whose expression goes to calculateexc and whose
        // exprDesc goes to calculatetext.
        assertEquals("name", row.getString("calculateexc"));
        assertEquals("N", row.getString("calculatetext"));
    }
}
