/*
 * Tests how plan-source data is fetched and mapped. The first test loads stub tables through
 * Runner.load and calls DataFetcher.getDataMap with data-config ids, then checks each mapped row
 * against the config's filter and its transfer entries. The second test checks how
 * ReportExtModelService.getTransferModel parses an expression for each convert type. The third
 * runs the relation-org function over a DataSet with computeMapFunction. ORGS is a shared fixture
 * of orgs and their relations, which the first and third tests splice into their JSON.
 */
package kd.mpscmm.msplan.mservice.service.datafetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.reportext.BillTransferEntryModel;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

public class DataFetcherTest {

    /**
     * Four orgs and three relations. Relation 1 links 100 to 200 with view types '04' to '05'.
     * Relations 2 and 3 link 200 to 300 and 200 to 400, both with '05' to '10'. The string ends in
     * a comma so it can sit in front of further tables inside one JSON object.
     */
    private static final String ORGS = "'bos_org': [{'id': 100}, {'id': 200}, {'id': 300}, {'id': 400}],"
            + "'bos_org_biz': [{'id': 1, 'fromviewtype': '04', 'toviewtype': '05', 'org': 100, 'toorg': 200},"
            + " {'id': 2, 'fromviewtype': '05', 'toviewtype': '10', 'org': 200, 'toorg': 300},"
            + " {'id': 3, 'fromviewtype': '05', 'toviewtype': '10', 'org': 200, 'toorg': 400}],";

    @Test
    public void fetchesDataSourceRowsWithMappedFormulaFunctionAndConditionColumns() {
        // A one-row filter on qty; the two format arguments are the compare type and the value.
        // For example, String.format(cond, ">=", 30) compares qty >= 30.
        String cond = "{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\"%s\",\"value\":[{\"value\":%s}],\"leftBracket\":\"\",\"rightBracket\":\"\"}]}";
        // A conditional value with two items: qty >= 30 yields 'H' and qty < 30 yields 'L'. The
        // level transfer entry uses it with convert type '2'.
        String level = "{\"items\":[{\"condition\":{\"filterCondition\":" + String.format(cond, ">=", 30) + "},\"formula\":{\"expression\":\"'H'\"}},"
                + "{\"condition\":{\"filterCondition\":" + String.format(cond, "<", 30) + "},\"formula\":{\"expression\":\"'L'\"}}]}";
        // Orders carry qty 10, 20 and 30. Config 1 filters qty > 15, so only orders 2 and 3 pass,
        // both with material 12. The transfer entries cover a direct field copy, a formula (type
        // '1'), a function call (type '1'), a fixed value (type '3') and the conditional level
        // (type '2').
        Runner.load(JSON.parseObject("{" + ORGS + "'bos_entityobject': [{'id': 'pom_mftorder'}],"
                + "'pom_mftorder': [{'id': 1, 'org': 100, 'material': 11, 'qty': 10}, {'id': 2, 'org': 100, 'material': 12, 'qty': 20},"
                + " {'id': 3, 'org': 100, 'material': 12, 'qty': 30}],"
                + "'mrp_billfieldtransfer': [{'id': 4, 'srcbill': 'pom_mftorder', 'entryentity': ["
                + " {'destfieldflag': 'entryentity.material', 'sourcefieldflag': 'material'},"
                + " {'destfieldflag': 'reqqty', 'converttype': '1', 'calculateexc_tag': '{\"expression\":\"pom_mftorder.qty * 2\"}'},"
                + " {'destfieldflag': 'inworg', 'converttype': '1', 'calculateexc_tag': '{\"expression\":\"GetInwareOrgByOrg(org)\"}'},"
                + " {'destfieldflag': 'srctype', 'converttype': '3', 'calculateexc_tag': '{\"expression\":\"MO\"}'},"
                + " {'destfieldflag': 'level', 'converttype': '2', 'calculateexc_tag': " + JSON.toJSONString(level) + "}]}],"
                + "'mrp_resource_dataconfig': [{'id': 1, 'billfieldtransfer': 4, 'filter_tag': " + JSON.toJSONString(String.format(cond, ">", 15)) + "}]}"));
        // Id 0 has no config row, so only key 1 comes back. Order 2 (qty 20) maps to reqqty 40 and
        // level L, and order 3 (qty 30) to 60 and H. Org 100 maps to inworg 200 through relation
        // 1.
        Map<?, ?> map = new DataFetcher().getDataMap(new HashSet<>(Arrays.asList(1L, 0L)));
        assertEquals(1, map.size());
        List<String> rows = new ArrayList<>();
        for (Object o : (JSONArray) map.get(1L)) {
            Map<?, ?> r = (Map<?, ?>) o;
            rows.add(r.get("entryentity.material") + " " + ((Number) r.get("reqqty")).intValue() + " " + r.get("inworg") + " "
                    + r.get("srctype") + " " + r.get("level"));
        }
        assertEquals(Arrays.asList("12 40 200 MO L", "12 60 200 MO H"), rows);
    }

    @Test
    public void transferModelParsesFormulaFixedValueAndFunction() {
        MainEntityType type = MetadataServiceHelper.getDataEntityType("pom_mftorder");
        Map<String, IDataEntityProperty> fields = DataSourceFetchDataUtil.getAllEntityProp(type);
        ReportExtModelService service = ReportExtModelService.getInstance();
        // With convert type '1' the leading "pom_mftorder." prefix is stripped from the formula,
        // and the field names it reads are collected as {qty, org}. A plain formula carries no
        // custom-method struct.
        BillTransferEntryModel calc = service.getTransferModel("", "x", "1", "{\"expression\":\"pom_mftorder.qty * 2 + org\"}",
                "pom_mftorder", fields, 1L);
        assertEquals("qty * 2 + org", calc.getFormulaStr());
        assertEquals(new HashSet<>(Arrays.asList("qty", "org")), calc.getFormulaSrcFields());
        assertNull(calc.getCustomMethodStruct());
        // For a fixed value (type '3'), text is wrapped in single quotes while a number such as 12
        // stays bare.
        assertEquals("'MO'", service.getTransferModel("", "x", "3", "{\"expression\":\"MO\"}", "pom_mftorder", fields, 1L).getFormulaStr());
        assertEquals("12", service.getTransferModel("", "x", "3", "{\"expression\":\"12\"}", "pom_mftorder", fields, 1L).getFormulaStr());
        // A known function call is split into its method name and its ordered parameter names.
        CustomMethodStruct fn = service.getTransferModel("", "x", "1", "{\"expression\":\"GetRelationOrg(owner, recorg, reqorg)\"}",
                "pom_mftorder", fields, 1L).getCustomMethodStruct();
        assertEquals("GetRelationOrg", fn.getMethodName());
        assertEquals(Arrays.asList("owner", "recorg", "reqorg"), Arrays.asList(fn.getParams()));
        // The same kind of call built with a final argument of 0L instead of 1L yields no method
        // struct.
        assertNull(service.getTransferModel("", "x", "1", "{\"expression\":\"GetRelationOrg(org)\"}", "pom_mftorder", fields, 0L)
                .getCustomMethodStruct());
        // CustomMethodUtils returns null both for GetRelationOrg with one argument and for a name
        // it does not know.
        assertNull(CustomMethodUtils.getCustomMethodStructByCalFields("GetRelationOrg(org)"));
        assertNull(CustomMethodUtils.getCustomMethodStructByCalFields("Unknown(org)"));
    }

    @Test
    public void relationOrgFunctionPrefersOwnerThenRelatedOrgs() {
        Runner.load(JSON.parseObject("{" + ORGS + "}"));
        // Four long columns are declared, but only owner, recorg and reqorg are selected below, so
        // the function has to add the org column itself.
        RowMeta meta = new RowMeta(new Field[] {new Field("owner", DataType.LongType), new Field("recorg", DataType.LongType),
            new Field("reqorg", DataType.LongType), new Field("org", DataType.LongType)});
        // Expected org per row, from the assert below. Row 1 keeps its non-zero owner 9. Row 2
        // gets 400, which 200 links to. Row 3 gets 300, the first '05'-'10' relation of 200, since
        // 200 has no link to 100. Row 4 keeps recorg 100, whose only link is '04'-'05'. Row 5
        // gives 0.
        List<Object[]> rows = Arrays.asList(new Object[] {9L, 200L, 400L, 0L}, new Object[] {0L, 200L, 400L, 0L},
            new Object[] {0L, 200L, 100L, 0L}, new Object[] {0L, 100L, 400L, 0L}, new Object[] {0L, 0L, 400L, 0L});
        Map<String, BillTransferEntryModel> functions = new HashMap<>();
        // The model is built with an empty field map. setSrcRenameField names the output column,
        // and the map key matches that name.
        BillTransferEntryModel model = ReportExtModelService.getInstance().getTransferModel("", "org", "1",
                "{\"expression\":\"GetRelationOrg(owner, recorg, reqorg)\"}", "pom_mftorder", Collections.emptyMap(), 1L);
        model.setSrcRenameField("org");
        functions.put("org", model);
        DataSet ds = ReportExtModelService.getInstance().computeMapFunction("t", functions, DataSet.of(meta, rows).select("owner, recorg, reqorg"));
        List<Long> orgs = new ArrayList<>();
        for (Row r : ds) {
            orgs.add(r.getLong("org"));
        }
        assertEquals(Arrays.asList(9L, 400L, 300L, 100L, 0L), orgs);
    }
}
