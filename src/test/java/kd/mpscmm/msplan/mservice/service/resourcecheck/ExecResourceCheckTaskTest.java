/*
 * Runs the resource-check execution task end to end on example specs, optionally applying SQL to
 * the prepared database first, then reads the stored results back. The specs cover SQL, configured
 * and Java checks, a batch-compute run, fixed-value mapping and a stored OR filter. They also
 * cover a failing check, an error limit, a narrowed data range and a stop request.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Runner;
import kd.bos.stub.TaskCommand;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask;

public class ExecResourceCheckTaskTest {

    /**
     * All reads and SQL tweaks use this route, the one whose tables the task writes its results
     * to.
     */
    private static final DBRoute SCM = DBRoute.of("scm");

    /** Loads the example run (checks 301 SQL, 302 configured, 303 Java on the BOM data), applies the SQL, runs the task. */
    private static ExecResourceCheckTask run(String file, boolean stop, String... sql) throws Exception {
        JSONObject spec = Runner.read("examples/data/resourcecheck/" + file);
        // The spec is prepared before the SQL runs, so the updates change the rows it prepared
        // instead of being overwritten by them.
        TaskCommand.prepare(spec);
        for (String s : sql) {
            DB.execute(SCM, s);
        }
        ExecResourceCheckTask task = new ExecResourceCheckTask();
        // A stop requested before execute shows how the task behaves when stopped from the start.
        if (stop) {
            task.requestStop();
        }
        TaskCommand.execute(task, spec);
        return task;
    }

    private static String results() {
        // Produces "number status errorcount billid;" for each result entry. The left join keeps
        // results with no entries, whose bill id reads as 0 because getLong returns 0 for SQL
        // NULL.
        return DB.query(SCM, "select c.fnumber, r.fcheckstatus, r.ferrorcount, e.fbizbillid from t_msplan_checkresult r"
            + " join t_msplan_checkresource c on c.fid = r.fresourcecheck left join t_msplan_checkresult_entryentity e on e.fid = r.fid"
            + " order by c.fnumber, e.fbizbillid", rs -> {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3)).append(' ')
                        .append(rs.getLong(4)).append(';');
                }
                return sb.toString();
            });
    }

    private static String bizResults(long src) {
        // Lists the per-bill result codes written for one source check, each as bill id followed
        // by code, for example "2001A 2002B".
        return DB.query(SCM, "select fbizbillid, fcheckresult from t_msplan_bizbillcheckresult where fsrcresourcecheck = " + src
            + " order by fbizbillid", rs -> {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    sb.append(rs.getLong(1)).append(rs.getString(2)).append(' ');
                }
                return sb.toString().trim();
            });
    }

    @Test
    public void runsSqlConfiguredAndJavaChecksAlsoThroughTheBatchCompute() throws Exception {
        run("exec.json", false);
        // The Java check found bills 2001 and 2002, so it has two lines, each with an error count
        // of 2.
        String expected = "RC-CFG C 1 2002;RC-JAVA C 2 2001;RC-JAVA C 2 2002;RC-SQL C 1 2003;";
        assertEquals(expected, results());
        assertEquals("2001A 2002B 2003A", bizResults(302));
        // The Java check stores its finding per bill; here it is the BOM loop text for bill 2001
        // of result 403.
        assertEquals("BOM loop: M-A -> M-B -> M-A", DB.query(SCM, "select fbizotherinfo from t_msplan_checkresult_entryentity"
            + " where fid = 403 and fbizbillid = 2001", rs -> rs.next() ? rs.getString(1) : null));
        // The batch spec must give the same results and bill codes, and in addition one batch-task
        // log row.
        run("exec_batch.json", false);
        assertEquals(expected, results());
        assertEquals("2001A 2002B 2003A", bizResults(302));
        assertEquals("A", DB.query(SCM, "select fstatus from t_msplan_batchtask_log", rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    public void fixedValueMappingAndStoredOrFilterOfConfiguredChecks() throws Exception {
        run("exec_config.json", false);
        // Each configured check ends with three error bills, drawn from bills 2001 to 2004.
        assertEquals("RC-FIX C 3 2002;RC-FIX C 3 2003;RC-FIX C 3 2004;RC-OR C 3 2001;RC-OR C 3 2002;RC-OR C 3 2004;", results());
    }

    @Test
    public void failedCheckErrorLimitAndDataRangeShapeTheResults() throws Exception {
        // Breaks SQL check 301 with a missing table, limits Java check 303 to one error, and
        // narrows result 402 to bills 2001 and 2003.
        run("exec.json", false, "update t_msplan_checkresource set ftxtsql_tag = 'select fid from t_no_such_table' where fid = 301",
            "update t_msplan_checkresource set ferrcountlimit = 1 where fid = 303",
            "update t_msplan_checkresult set fexecdatas_tag = '2001,2003' where fid = 402");
        String r = results();
        // The configured check found only bill 2002 before, so within bills 2001 and 2003 it finds
        // nothing; the SQL check ends with status D and no entries.
        assertTrue(r, r.startsWith("RC-CFG C 0 0;RC-JAVA C 1 ") && r.endsWith("RC-SQL D 0 0;"));
        assertTrue(DB.query(SCM, "select ferrormsg_tag from t_msplan_checkresult where fid = 401", rs -> rs.next() && rs.getString(1).contains("t_no_such_table")));
        // a failed check marks the business records of this run "C" (here the one the limited Java check found)
        assertEquals("2001C", bizResults(301));
    }

    @Test
    public void stopsWithoutWritingResults() throws Exception {
        // The stop is requested before the run, so every result stays at status A with no errors
        // and no entries.
        ExecResourceCheckTask task = run("exec.json", true);
        assertTrue(task.isStopped());
        assertEquals("RC-CFG A 0 0;RC-JAVA A 0 0;RC-SQL A 0 0;", results());
    }
}
