/*
 * Tests the metadata check web API. One local HTTP server serves
 * examples/data/metadatacheck/artifacts for the whole class, and its address goes into
 * msplan.artifacts.host. The first test loads check.json with its host rewritten to that port,
 * starts a check, polls the stop call until the task is unknown (3005), and then inspects the
 * recorded HTTP requests and the bug log rows. The second test maps blank parameters and an
 * unknown task to their error codes.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.ServeCommand;
import kd.mpscmm.msplan.webapi.model.PipelineCustomApiModel;

public class MetadataCheckApiServiceTest {
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ServeCommand.start(0, new File("examples/data/metadatacheck/artifacts"), false);
        System.setProperty("msplan.artifacts.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        System.clearProperty("msplan.artifacts.host");
    }

    private static String code(CustomApiResult<PipelineCustomApiModel<String>> r) {
        // Gives "ok" on success, otherwise "<result code>:<data code>", for example "3005:3005"
        // for an unknown task.
        return r.getStatus() ? "ok" : r.getErrorCode() + ":" + r.getData().getErrorCode();
    }

    @Test
    public void checkAnswersAtOnceThenScansDiffsReportsAndFilesBugs() throws Exception {
        // The data file points at port 18080; rewriting it to the port actually bound makes its
        // URLs reach this server.
        String data = JSON.parseObject(Runner.read("examples/data/metadatacheck/check.json").getString("data"))
            .toJSONString().replace("http://127.0.0.1:18080", "http://127.0.0.1:" + server.getAddress().getPort());
        Runner.load(JSON.parseObject(data));
        // Cleared so that only requests made by this check are counted.
        ServeCommand.REQUESTS.clear();
        MetadataCheckApiService api = new MetadataCheckApiService();
        // The start and the first stop query are made while the test holds the lock named after
        // the patch branch and app.
        try (DLock lock = DLock.create("MetadataCheckApiService/metadataCheck/patch/mpscmm-msplan")) {
            lock.lock();
            assertEquals("ok", code(api.metadataCheck("P1", "R1", "T1", Collections.singletonMap("appName", "mpscmm-msplan"))));
            // running from the answer on, before the worker has started
            assertEquals("ok", code(api.metadataCheckStop("P1", "R1", "T1")));
        }
        // Polls at most 600 times 50 ms, about 30 seconds, while the stop call still answers ok.
        for (int i = 0; i < 600 && "ok".equals(code(api.metadataCheckStop("P1", "R1", "T1"))); i++) {
            Thread.sleep(50);
        }
        assertEquals("3005:3005", code(api.metadataCheckStop("P1", "R1", "T1")));
        // Each recorded request is split on spaces, and its second field, the path, is kept.
        List<String> calls = ServeCommand.REQUESTS.stream().map(r -> r.split(" ", 3)[1]).collect(Collectors.toList());
        assertTrue(calls.containsAll(java.util.Arrays.asList("/baseline/mpscmm-msplan-dm-1.x.zip", "/api/login.do",
            "/kapi/app/pipe/LogForwardApi", "/kapi/app/pipe/callbackTask", "/kapi/app/dmp/DmpBugApi")));
        String log = ServeCommand.REQUESTS.stream().filter(r -> r.contains("LogForwardApi")).findFirst().get();
        // The forwarded log must carry both a missing primary key script finding and a removed
        // ComboField.
        assertTrue(log.contains("不存在创建主键脚本") && log.contains("Remove ComboField enable"));
        assertTrue(ServeCommand.REQUESTS.stream().anyMatch(r -> r.contains("callbackTask") && r.contains("\"state\":\"4\"")));
        List<DynamicObject> bugs = QueryServiceHelper.query("msplan_metasql_buglog", "bugno,errortype", null);
        // Two bug rows are expected, each with a number starting with "BUG-".
        assertEquals(2, bugs.size());
        assertTrue(bugs.stream().allMatch(b -> b.getString("bugno").startsWith("BUG-")));
    }

    @Test
    public void blankParametersGetTheirCodesAndUnknownCheckIsRefused() {
        MetadataCheckApiService api = new MetadataCheckApiService();
        // An empty first id gives 3002, a blank second id gives 3000, a null third id on stop
        // gives 3001, an empty parameter map gives 3002, and a task id that was never started
        // gives 3005.
        assertEquals("3002:3002", code(api.metadataCheck("", "R1", "T1", Collections.singletonMap("a", "b"))));
        assertEquals("3000:3000", code(api.metadataCheck("P1", " ", "T1", Collections.singletonMap("a", "b"))));
        assertEquals("3001:3001", code(api.metadataCheckStop("P1", "R1", null)));
        assertEquals("3002:3002", code(api.metadataCheck("P1", "R1", "T1", Collections.emptyMap())));
        assertEquals("3005:3005", code(api.metadataCheckStop("P1", "R1", "T404")));
    }
}
