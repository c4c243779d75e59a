/*
 * Starts a stub monitor server holding today's metrics index, then sets system properties naming
 * the current instance and which instances serve which app. Each run loads configuration CC-T with
 * a threshold and a number of days to keep, calls MrpContainerCheckTask, and returns its error
 * text. The tests check the server's recorded restart requests and the stored log row. Properties
 * are snapshotted when the class loads and restored after all tests.
 */
package kd.mpscmm.msplan.mservice.service.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.MonitorServer;
import kd.bos.stub.Runner;
import kd.bos.stub.TaskCommand;

public class MrpContainerCheckTaskTest {

    /**
     * Cloned when the class loads, before start() changes any property.
     */
    private static final Properties SAVED = (Properties) System.getProperties().clone();
    private static MonitorServer server;

    @BeforeClass
    public static void start() throws Exception {
        TaskCommand.schema("sql/msplan_batchtask.sql");
        TaskCommand.schema("sql/msplan_containercheck.sql");
        // Named with today's date, so the index the task reads for today exists.
        String index = "mrp-metrics-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // mrp-1: newest G1 sample 0.42 (an older one 0.91); mrp-2: PS sample 0.86; web-1 is outside the MRP app
        server = MonitorServer.start(JSON.parseObject("{'" + index + "': ["
            + "{'instanceId': 'mrp-1', 'timestamp': 1, 'kd.metrics.jvm.memory.pools.G1-Old-Gen.usage': 0.91},"
            + "{'instanceId': 'mrp-1', 'timestamp': 3, 'kd.metrics.jvm.memory.pools.G1-Old-Gen.usage': 0.42},"
            + "{'instanceId': 'mrp-2', 'timestamp': 2, 'kd.metrics.jvm.memory.pools.PS-Old-Gen.usage': 0.86,"
            + " 'kd.metrics.jvm.memory.pools.G1-Old-Gen.usage': 0.1},"
            + "{'instanceId': 'web-1', 'timestamp': 2, 'kd.metrics.jvm.memory.pools.PS-Old-Gen.usage': 0.99}]}"), "es", "pwd");
        // The check runs as mrp-1; mrp-1 and mrp-2 serve the MRP app, and web-1 serves another
        // app.
        System.setProperty("kd.instance.id", "mrp-1");
        System.setProperty("appSplit", "true");
        System.setProperty("mservice.instances", "[{'instanceId':'mrp-1','appIds':['mrp']},{'instanceId':'mrp-2','appIds':['mrp']},"
            + "{'instanceId':'web-1','appIds':['web']}]");
    }

    @AfterClass
    public static void stop() {
        server.close();
        System.setProperties(SAVED);
    }

    private static String run(int threshold) {
        return run(threshold, 7);
    }

    /** Runs the task on configuration CC-T with the threshold and days to keep; returns the task's error or null. */
    private static String run(int threshold, int keepDays) {
        // Clears earlier restart requests and log rows, so each run is judged on its own.
        server.restarts().clear();
        DB.execute(DBRoute.of("scm"), "delete from t_msplan_containercheck_e");
        // healthproxy carries the usage threshold in percent, and saveentryday the days to keep.
        Runner.load(JSON.parseObject("{'msplan_containercheckconf': [{'id': 901, 'number': 'CC-T', 'enable': '1', 'status': 'C',"
            + " 'containercount': 1, 'taskcount': 2, 'saveentryday': " + keepDays + ", 'isrestart': true, 'restarttype': '1', 'monitorurl': '" + server.url()
            + "ierp/monitor/', 'ishealthcheck': true, 'healthproxy': " + threshold + "}]}"));
        Map<String, Object> params = new HashMap<>();
        params.put("number", "CC-T");
        try {
            // Any exception counts as the task's error; a normal return gives null.
            new MrpContainerCheckTask().execute(RequestContext.get(), params);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String log() {
        return DB.query(DBRoute.of("scm"), "select fopresult, fopdetialinfo_tag from t_msplan_containercheck_e where fid = 901",
            rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null);
    }

    @Test
    public void restartsWhenAnInstancePassesTheThresholdAndRecordsIt() {
        String error = run(80);
        // At 80, mrp-2's 86 is over the threshold, while mrp-1's newest sample of 42 is not; its
        // older 0.91 is ignored.
        assertTrue(error, error.contains("mrp-2") && !error.contains("mrp-1 JVM"));
        assertEquals(1, server.restarts().size());
        // One request, and it lists both MRP instances, mrp-2 first.
        assertEquals("[\"mrp-2\",\"mrp-1\"]", server.restarts().get(0).getJSONArray("selectAppNames").toJSONString());
        assertTrue(log(), log().contains("已触发容器重启") && log().contains("mrp-2"));
    }

    @Test
    public void thresholdRule() {
        // PS usage is preferred over G1, the newest sample counts, and the bound itself still passes
        assertNull(run(86));
        // Usage is logged as a percent with two places, so 0.86 becomes 86.00.
        assertTrue(log(), log().contains("[mrp-1]") && log().contains("mrp-2=86.00") && log().contains("mrp-1=42.00"));
        assertTrue(server.restarts().isEmpty());
        // an unset threshold means 80
        assertTrue(run(0).contains("mrp-2"));
        // unset days to keep clear no history
        assertNull(run(86, 0));
        // With no days to keep, the run still writes its log row.
        assertTrue(log(), log().contains("mrp-2=86.00"));
    }

    @Test
    public void failsWithTheIndexErrorWhenUnreachable() {
        String url = System.getProperty("monitor.es.url");
        // Points the metrics lookup at a port that refuses connections; the finally block puts the
        // old value back.
        System.setProperty("monitor.es.url", "http://127.0.0.1:1");
        try {
            assertTrue(run(80).contains("Connection refused"));
        } finally {
            System.setProperty("monitor.es.url", url);
        }
    }
}
