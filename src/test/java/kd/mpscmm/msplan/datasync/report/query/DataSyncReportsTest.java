/*
 * Runs two report query plugins against stub data and compares their rows as text. The data sync
 * report reuses the loading and sync steps of the MMC data sync service test, so its expected rows
 * depend on that test's fixtures. The SQL explain report is tried with each filter type it
 * answers.
 */
package kd.mpscmm.msplan.datasync.report.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.stub.ReportCommand;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncServiceTest;

public class DataSyncReportsTest {

    /**
     * Each row becomes its chosen field values joined by a bar, e.g. 302|SO-1|5.0000000000, so a
     * whole result compares as one list string.
     */
    private static List<String> rows(DataSet ds, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                sb.append(sb.length() > 0 ? "|" : "").append(row.getString(f));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    public void syncDataListsTheVersionRowsOfChosenMaterials() throws Throwable {
        MMCDataSyncServiceTest.load();
        MMCDataSyncServiceTest.sync();
        SyncDataListQueryPlugin plugin = new SyncDataListQueryPlugin();
        ReportQueryParam param = ReportCommand.param(JSON.parseObject("{'filter': {'dataversion': 3001, 'syncsettings': 2001, 'materials': [302]},"
            + " 'entity': {'materials': 'bd_material'}, 'customParam': {'_pageCacheId': 'p-1'}}"));
        DataSet ds = plugin.query(param, null);
        assertEquals("[302|SO-1|5.0000000000]", rows(ds, "billentry.material", "billno", "billentry.qty").toString());
        // getColumns is given an empty list and is expected to put the material column first.
        List<AbstractReportColumn> cols = plugin.getColumns(new ArrayList<>());
        assertEquals("billentry.material", ((ReportColumn) cols.get(0)).getFieldKey());
        // An unknown data version 9 with the same sync settings yields no rows rather than an
        // error.
        assertEquals(0, rows(plugin.query(ReportCommand.param(JSON.parseObject("{'filter': {'dataversion': 9, 'syncsettings': 2001}}")), null)).size());
        MMCDataSyncServiceTest.clear();
    }

    @Test
    public void sqlExplainShowsPlanIndexesDiskAndColumns() throws Throwable {
        MMCDataSyncServiceTest.load();
        assertEquals("[t_sm_salorder|const]", rows(query("executeplan", "select fbillno from t_sm_salorder where fid = 1001"), "table", "type").toString());
        assertEquals("[PRIMARY|fid]", rows(query("index", "t_sm_salorder"), "Key_name", "Column_name").toString());
        assertEquals("[t_sm_salorder]", rows(query("disk", "t_sm_salorder"), "表名").toString());
        assertTrue(rows(query("column", "t_sm_salorder"), "COLUMN_NAME", "DATA_TYPE").contains("fbillno|varchar"));
        // An unsupported type returns a data set without columns instead of throwing.
        assertEquals(0, query("bad", "t_sm_salorder").getRowMeta().getFieldCount());
    }

    private static DataSet query(String type, String sql) throws Throwable {
        // Type and SQL are pasted into a single-quoted JSON string, so the SQL must contain no
        // single quote.
        return new SQLExplainQueryPlugin().query(ReportCommand.param(JSON.parseObject("{'filter': {'type': '" + type
            + "', 'dbroutekey': 'scm', 'sql': '" + sql + "'}}")), null);
    }
}
