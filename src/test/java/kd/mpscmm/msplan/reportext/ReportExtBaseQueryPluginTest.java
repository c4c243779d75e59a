/*
 * Runs MftOrderReportPlugin end to end through ReportCommand with report extension model RM, and
 * runs ReportExtHeadFilterHelper directly on hand-built DataSets. The query helper turns the shown
 * columns and returned rows into plain strings so the tests can compare them as lists. The
 * head-filter tests pass the column-to-base-data map through the "querycacheentity" custom
 * parameter, the same way the report run supplies it.
 */
package kd.mpscmm.msplan.reportext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ReportCommand;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.example.reportext.MftOrderReportPlugin;

public class ReportExtBaseQueryPluginTest {

    /**
     * Contains two materials, three orders for org 100, and a bos_org_biz link from org 100 to
     * 200. The field transfer MD maps the report's material to bd_material.id. In RM, materialname
     * reads bd_material.name through DS_001, inworg is GetInwareOrgByOrg(org), qty is hidden, qty2
     * (converttype '6') is qty * 2, and bizdate is a plain column.
     */
    private static final String DATA = "{'bos_entityobject': [{'id': 'pom_mftorderrpt'}, {'id': 'bd_material'}],"
            + "'bos_org': [{'id': 100}, {'id': 200}], 'bos_org_biz': [{'id': 1, 'fromviewtype': '04', 'toviewtype': '05', 'org': 100, 'toorg': 200}],"
            + "'bd_material': [{'id': 11, 'number': 'M-001', 'name': 'Gear'}, {'id': 12, 'number': 'M-002', 'name': 'Shaft'}],"
            + "'pom_mftorder': [{'id': 1, 'billno': 'MO-1', 'org': 100, 'material': 11, 'qty': 10, 'bizdate': '2026-01-05'},"
            + " {'id': 2, 'billno': 'MO-2', 'org': 100, 'material': 12, 'qty': 20, 'bizdate': '2026-01-09'},"
            + " {'id': 3, 'billno': 'MO-3', 'org': 100, 'material': 12, 'qty': 30, 'bizdate': '2026-02-01'}],"
            + "'mrp_billfieldtransfer': [{'id': 1, 'number': 'MD', 'srcbill': 'pom_mftorderrpt', 'destbill': 'bd_material',"
            + " 'entryentity': [{'destfieldflag': 'id', 'sourcefieldflag': 'material'}]}],"
            + "'msplan_reportextmodel': [{'id': 1, 'number': 'RM', 'reportentity': 'pom_mftorderrpt', 'status': 'C', 'enable': '1',"
            + " 'entryentity': [{'dsnumber': 'DS_001', 'extentity': 'bd_material', 'matchdimensions': 1}],"
            + " 'columnentryentity': [{'seq': 1, 'fieldnumber': 'billno'}, {'seq': 2, 'fieldnumber': 'material'},"
            + "  {'seq': 3, 'fieldnumber': 'materialname', 'fieldname': 'Name', 'converttype': '1', 'srcdsnumber': 'DS_001',"
            + "   'datasourceentity': 'bd_material', 'calculateexc_tag': '{\"expression\":\"bd_material.name\"}'},"
            + "  {'seq': 4, 'fieldnumber': 'inworg', 'converttype': '1', 'calculateexc_tag': '{\"expression\":\"GetInwareOrgByOrg(org)\"}'},"
            + "  {'seq': 5, 'fieldnumber': 'qty', 'fieldunvisible': true}, {'seq': 6, 'fieldnumber': 'qty2', 'converttype': '6', 'calculateexc': 'qty * 2'},"
            + "  {'seq': 7, 'fieldnumber': 'bizdate'}]}]}";

    /**
     * heads is a JSON array of [field, operator, value] head filters, and sortInfo 'billno' keeps
     * the rows in order MO-1 to MO-3. Each shown column is recorded as its field key, with
     * "(hidden)" appended when isHide is true.
     */
    private static List<String> query(String heads, List<String> columns) throws Throwable {
        List<AbstractReportColumn> shown = new ArrayList<>();
        ReportQueryParam param = ReportCommand.param(JSON.parseObject("{'data': " + DATA + ", 'sortInfo': 'billno'}"));
        DataSet ds = ReportCommand.show(new MftOrderReportPlugin(), param, JSON.parseArray(heads), shown);
        for (AbstractReportColumn c : shown) {
            columns.add(((ReportColumn) c).getFieldKey() + (c.isHide() ? "(hidden)" : ""));
        }
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            // Each row becomes "billno materialname inworg qty2", with qty2 reduced to an int so
            // 20 prints as "20".
            rows.add(r.getString("billno") + " " + r.get("materialname") + " " + r.get("inworg") + " " + r.getBigDecimal("qty2").intValue());
        }
        return rows;
    }

    @Test
    public void reportRowsAreExtendedByTheModel() throws Throwable {
        List<String> columns = new ArrayList<>();
        // MO-1 traces as material 11 giving Gear, org 100 linked to 200 giving inworg 200, and qty
        // 10 times 2 giving 20.
        assertEquals(Arrays.asList("MO-1 Gear 200 20", "MO-2 Shaft 200 40", "MO-3 Shaft 200 60"), query("[]", columns));
        // qty is listed with its hidden marker, while qty2 does not appear among the shown
        // columns.
        assertEquals(Arrays.asList("billno", "material", "materialname", "inworg", "qty(hidden)", "bizdate"), columns);
    }

    @Test
    public void headFiltersOnBaseDataAndDateNarrowRows() throws Throwable {
        // 'M-002' is matched by material number and keeps MO-2 and MO-3. The strict '<' on bizdate
        // drops MO-3, whose date equals the bound.
        assertEquals(Arrays.asList("MO-2 Shaft 200 40"),
                query("[['material', '=', 'M-002'], ['bizdate', '<', '2026-02-01']]", new ArrayList<>()));
    }

    @Test
    public void headFilterConvertsValuesByColumnType() {
        // Typed columns make the helper convert each string filter value to the column's type
        // before comparing.
        RowMeta meta = new RowMeta(new Field[] {new Field("material", DataType.LongType), new Field("qty", DataType.BigDecimalType),
            new Field("shipdate", DataType.TimestampType), new Field("lot", DataType.StringType)});
        List<Object[]> rows = Arrays.asList(new Object[] {11L, new BigDecimal("5"), java.sql.Timestamp.valueOf("2026-01-05 08:00:00"), null},
            new Object[] {0L, new BigDecimal("7"), java.sql.Timestamp.valueOf("2026-01-06 09:00:00"), "L1"});
        Map<String, String> entities = new HashMap<>();
        entities.put("material", "bd_material");
        ReportQueryParam param = new ReportQueryParam();
        // Marks material as a bd_material reference. The map is passed as a Base64 serialized
        // string under "querycacheentity".
        param.getCustomParam().put("querycacheentity", SerializationUtils.serializeToBase64(entities));
        List<QFilter> heads = param.getFilter().getHeadFilters();
        // The day-only value still matches row 2's timestamp with a time of day, qty "6" is
        // compared as a number, and material 0L counts as null. lot not null keeps L1, and the
        // unknown field "nofield" is ignored rather than rejecting every row.
        heads.add(new QFilter("shipdate", "=", "2026-01-06"));
        heads.add(new QFilter("qty", ">", "6"));
        heads.add(new QFilter("material", "is null", null));
        heads.add(new QFilter("lot", "is not null", ""));
        heads.add(new QFilter("nofield", "=", "x"));
        DataSet ds = ReportExtHeadFilterHelper.setHeadFilter(param, DataSet.of(meta, rows));
        List<Object> lots = new ArrayList<>();
        for (Row r : ds) {
            lots.add(r.get("lot"));
        }
        assertEquals(Arrays.asList("L1"), lots);
    }

    @Test
    public void headFiltersKeepOrAndNullChecksAndMatchNothing() {
        // Loads DATA so that numbers M-001 and M-002 resolve to material ids 11 and 12.
        Runner.load(JSON.parseObject(DATA));
        RowMeta meta = new RowMeta(new Field[] {new Field("billno", DataType.StringType), new Field("material", DataType.LongType),
            new Field("qty", DataType.BigDecimalType)});
        List<Object[]> rows = Arrays.asList(new Object[] {"MO-1", 11L, new BigDecimal("5")}, new Object[] {"MO-2", 12L, null},
            new Object[] {"MO-3", 13L, new BigDecimal("7")});
        Map<String, String> entities = new HashMap<>();
        entities.put("material", "bd_material");
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("querycacheentity", SerializationUtils.serializeToBase64(entities));
        List<QFilter> heads = param.getFilter().getHeadFilters();
        // The OR keeps ids 11 and 12, and MO-3's id 13 matches no number. The qty not-null filter
        // then drops MO-2, which leaves only MO-1.
        heads.add(new QFilter("material", "=", "M-001").or(new QFilter("material", "=", "M-002")));
        heads.add(new QFilter("qty", "is not null", null));
        List<Object> billnos = new ArrayList<>();
        for (Row r : ReportExtHeadFilterHelper.setHeadFilter(param, DataSet.of(meta, rows))) {
            billnos.add(r.get("billno"));
        }
        assertEquals(Arrays.asList("MO-1"), billnos);
        // The head-filter list is live, so clearing it and adding a filter reuses the same param.
        heads.clear();
        heads.add(new QFilter("material", "=", "M-404"));
        // A number matching no material yields no rows; it does not leave the filter unapplied.
        assertFalse(ReportExtHeadFilterHelper.setHeadFilter(param, DataSet.of(meta, rows)).hasNext());
    }

    @Test
    public void functionColumnOfADataSourceIsJoined() throws Throwable {
        // Edits DATA by string replacement: Gear gets createorg 100, and a column matorg is added
        // that applies GetInwareOrgByOrg to DS_001's createorg. The triple backslashes produce \"
        // inside the single-quoted JSON value.
        String data = DATA.replace("'name': 'Gear'", "'name': 'Gear', 'createorg': 100").replace("{'seq': 7, 'fieldnumber': 'bizdate'}",
            "{'seq': 7, 'fieldnumber': 'bizdate'}, {'seq': 8, 'fieldnumber': 'matorg', 'converttype': '1', 'srcdsnumber': 'DS_001',"
            + " 'datasourceentity': 'bd_material', 'calculateexc_tag': '{\\\"expression\\\":\\\"GetInwareOrgByOrg(createorg)\\\"}'}");
        ReportQueryParam param = ReportCommand.param(JSON.parseObject("{'data': " + data + ", 'sortInfo': 'billno'}"));
        List<Object> orgs = new ArrayList<>();
        // Passing null heads means no head filters apply.
        for (Row r : ReportCommand.show(new MftOrderReportPlugin(), param, null, new ArrayList<>())) {
            orgs.add(r.get("matorg"));
        }
        // MO-1's material has createorg 100 and gives 200. The Shaft rows have no createorg and
        // come back as 0L, not null.
        assertEquals(Arrays.asList(200L, 0L, 0L), orgs);
    }
}
