/*
 * Tests the data-sync service through DispatchServiceHelper.invokeBizService. Data version 3001
 * selects a settings row that copies audited sales orders, with their materials, into snapshot
 * tables. Before each test, load() frees the version lock and reloads the fixture; after each
 * test, clear() drops the snapshot tables of every history entry. sync() adds a version and polls
 * the status until the run ends. The tests then check history counts, snapshot queries, table
 * clearing, stopping a run and the error codes returned for rejected calls.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class MMCDataSyncServiceTest {

    /**
     * Id of the msplan_ds_version row in the fixture; every service call in this class targets it.
     */
    private static final Long VER = 3001L;

    @Before
    public void data() {
        load();
    }

    /** A bill (two orders, one audited), its materials, a settings row selecting the audited orders, a data version. */
    public static void load() {
        // Frees the lock first, because a test may end still holding it (the stop test ends with a
        // successful tryLock). Otherwise addDataVersion would be refused in the next test.
        MMCDataSyncService.releasLock(VER);
        // Order 1001 has status C and two entries; order 1002 has status A and one entry. The
        // settings filter billstatus = C, so a sync copies 1 header row, 2 entry rows and both
        // materials 301 and 302.
        Runner.load(JSON.parseObject("{'bos_entityobject': [{'id': 'sm_salorder', 'number': 'sm_salorder'}],"
            + "'bd_material': [{'id': 301, 'number': 'M-1', }, {'id': 302, 'number': 'M-2', }],"
            + "'sm_salorder': [{'id': 1001, 'billno': 'SO-1', 'billstatus': 'C', 'billentry': [{'id': 1101, 'material': 301, 'qty': 10},"
            + " {'id': 1102, 'material': 302, 'qty': 5}]}, {'id': 1002, 'billno': 'SO-2', 'billstatus': 'A', 'billentry': [{'id': 1103, 'material': 301, 'qty': 7}]}],"
            + "'msplan_ds_settings': [{'id': 2001, 'number': 'DS-1', 'entitytype': 'sm_salorder', 'materialfield': 'billentry.material',"
            + " 'filtervalue_tag': '{\"filterRow\": [{\"fieldName\": \"billstatus\", \"compareType\": \"=\", \"value\": [{\"value\": \"C\"}]}]}',"
            + " 'entryentity': [{'field': 'sm_salorder.billno'}, {'field': 'billentry.qty'}]}],"
            + "'msplan_ds_version': [{'id': 3001, 'number': 'DV-1', 'name': 'V1', 'datasyncselector': [2001]}]}"));
    }

    @After
    public void clearTables() {
        clear();
    }

    /** Drops the snapshot tables of the data version's history. */
    public static void clear() {
        // A missing version row yields an empty loop instead of a null collection.
        DynamicObject ver = Store.loadSingle("msplan_ds_version", VER);
        for (DynamicObject his : ver == null ? new ArrayList<DynamicObject>() : ver.getDynamicObjectCollection("hisentity")) {
            new MMCDataSyncService().clearDatasImpl(his.getLong("id"));
        }
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "MMCDataSyncService", method, args);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> status() {
        // Returns only the "desc" map. Status values used here are N before any run, A while
        // running, S after success and C after a stop.
        return (Map<String, Object>) ((Map<String, Object>) call("queryDataSyncActionStatus", VER)).get("desc");
    }

    /** Adds a data version and waits until its run is over; returns the new history entry. */
    public static DynamicObject sync() throws InterruptedException {
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("addDataVersion", VER)).get("ok"));
        // Polls every 100 ms, for at most 200 rounds, while the status is A or the version is
        // still registered. It falls through without failing if the run never ends.
        for (int i = 0; i < 200 && ("A".equals(status().get("status")) || MMCDataSyncService.exist(VER)); i++) {
            Thread.sleep(100);
        }
        // let the run's history saver see the lock released and end, so it cannot save into the next run
        Thread.sleep(1200);
        return MMCSnapDataVisitor.loadLatestHisEntry(VER);
    }

    private static List<String> tables(DynamicObject hisEntry) {
        List<String> tables = new ArrayList<>();
        // Each snapshot table is rendered as "syncentity=datacount", for example
        // "msplan.t_bd_material=2".
        hisEntry.getDynamicObjectCollection("tblsubentryentity").forEach(t -> tables.add(t.getString("syncentity") + "=" + t.getInt("datacount")));
        return tables;
    }

    @Test
    public void addCopiesFilteredBillAndItsBaseData() throws InterruptedException {
        DynamicObject his = sync();
        assertEquals("S", status().get("status"));
        assertEquals(100, status().get("progress"));
        assertEquals("A", his.getString("activestatus"));
        List<String> tables = tables(his);
        assertTrue(tables.toString(), tables.contains("msplan.t_sm_salorder=1") && tables.contains("msplan.t_sm_salorder_billentry=2")
            && tables.contains("msplan.t_bd_material=2"));
        assertEquals("S", his.getDynamicObjectCollection("subentryentity").get(0).getString("hisstatus"));
    }

    @Test
    public void snapshotQueryReadsCopiedRowsThroughFilter() throws InterruptedException {
        sync();
        // The live entry quantities are overwritten after the sync. Reading 10 and 5 below
        // therefore shows the query reads the snapshot, not the live table.
        DB.execute(new DBRoute("scm"), "update t_sm_salorder_billentry set fqty = 99");
        // Entry 1101 matches material 301, and entry 1102 matches qty < 6 (5). Order 1002 was
        // never copied. Sorting by qty descending gives SO-1:10, then SO-1:5.
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(VER, null, "sm_salorder", "billno, billentry.qty as qty",
            new QFilter[] {new QFilter("billentry.material", "in", new Long[] {301L}).or("billentry.qty", "<", 6)}, "qty desc");
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.getString("billno") + ":" + row.getBigDecimal("qty").intValue());
        }
        assertEquals("[SO-1:10, SO-1:5]", rows.toString());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("executeDataQuery", VER, "sm_salorder", "billno", null)).get("ok"));
        Map<?, ?> name = (Map<?, ?>) call("queryLatestSnapTableName", VER, "msplan", "t_bd_material");
        assertTrue(String.valueOf(name.get("tableName")).startsWith("t_mmc_dc_"));
        // A table that was never synced returns an "em" message ending with the
        // SYNC_TABLE_NOT_FOUND code, the version number and the route and table asked for.
        Object unsynced = ((Map<?, ?>) call("queryLatestSnapTableName", VER, "msplan", "t_never_synced")).get("em");
        assertTrue(String.valueOf(unsynced), String.valueOf(unsynced).endsWith("SYNC_TABLE_NOT_FOUND, ver: DV-1, oldRoute: msplan, oldTable: t_never_synced"));
    }

    @Test
    public void clearDropsTheSnapshotTables() throws InterruptedException {
        DynamicObject his = sync();
        // Takes the first snapshot table of the run and checks it exists on route "scm" before
        // clearDatas and is gone after.
        String table = his.getDynamicObjectCollection("tblsubentryentity").get(0).getString("tablename");
        assertTrue(DB.exitsTable(new DBRoute("scm"), table));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("clearDatas", his.getLong("id"))).get("ok"));
        assertFalse(DB.exitsTable(new DBRoute("scm"), table));
    }

    @Test
    public void stopMarksRunningEntriesStoppedAndReleasesTheLock() {
        // Builds a running history entry 4001 under version 3001 with two details, one with status
        // A and one with S. The reported progress of 50 matches one finished detail out of two.
        Runner.load(JSON.parseObject("{'sql': ['insert into t_msplan_dv_hisentry (fentryid, fid, fseq, fstartdatetime, fsyncstatus) values (4001, 3001, 0, NOW(), \"A\")',"
            + " 'insert into t_msplan_dv_detail (fdetailid, fentryid, fseq, fhissettings, fhisstatus) values (5001, 4001, 1, 2001, \"A\")',"
            + " 'insert into t_msplan_dv_detail (fdetailid, fentryid, fseq, fhissettings, fhisstatus) values (5002, 4001, 2, 2001, \"S\")']}"));
        // Holding the lock and registering the version makes the service treat the inserted entry
        // as a live run.
        MMCDataSyncService.tryLock(VER);
        MMCDataSyncService.regist(VER);
        assertEquals("A", status().get("status"));
        assertEquals(50, status().get("progress"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("stopDataVersion", VER)).get("ok"));
        assertEquals("C", status().get("status"));
        assertFalse(MMCDataSyncService.exist(VER));
        // After the stop the lock is free, so tryLock succeeds. The lock stays held here until the
        // next load() frees it.
        assertTrue(MMCDataSyncService.tryLock(VER));
        assertEquals("C", Store.loadSingle("msplan_ds_version", VER).getDynamicObjectCollection("hisentity").get(0)
            .getDynamicObjectCollection("subentryentity").get(0).getString("hisstatus"));
    }

    @Test
    public void statusAndReentryRules() {
        assertEquals("N", status().get("status"));
        // With no synced data, executeDataQuery answers with error code 10002.
        assertEquals("10002", ((Map<?, ?>) call("executeDataQuery", VER, "sm_salorder", "billno", null)).get("ec"));
        MMCDataSyncService.tryLock(VER);
        // While the lock is held, addDataVersion is refused with code 10000.
        assertEquals("10000", ((Map<?, ?>) call("addDataVersion", VER)).get("ec"));
        MMCDataSyncService.releasLock(VER);
        // A running history entry plus a registered version makes addDataVersion refuse with code
        // 10001 instead.
        Runner.load(JSON.parseObject("{'sql': ['insert into t_msplan_dv_hisentry (fentryid, fid, fseq, fstartdatetime, fsyncstatus) values (4001, 3001, 0, NOW(), \"A\")']}"));
        MMCDataSyncService.regist(VER);
        assertEquals("10001", ((Map<?, ?>) call("addDataVersion", VER)).get("ec"));
        // When the latest entry is still running and has no tables, the lookup reports ok with no
        // tableName key.
        Map<?, ?> failed = (Map<?, ?>) call("queryLatestSnapTableName", VER, "msplan", "t_sm_salorder");
        assertEquals(Boolean.TRUE, failed.get("ok"));
        assertFalse(failed.containsKey("tableName"));
    }
}
