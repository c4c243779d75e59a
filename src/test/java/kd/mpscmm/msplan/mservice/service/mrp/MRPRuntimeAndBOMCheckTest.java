/*
 * Tests the MRP calculation runtime and the BOM cyclic check through the dispatch helper. Before
 * each test, the Runner store is loaded with an empty mrp_calclog and three plan programs: 9101
 * has two CountPlanStep entries listed as seq 2 then seq 1, 9102 starts with java.lang.Object as a
 * step, and 9103 has no step entries. Calculations and single steps finish asynchronously, so the
 * tests poll the calc log for an end time and the CacheManager for step results.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;

public class MRPRuntimeAndBOMCheckTest {

    /**
     * Class name used as stepimpl in the plan data and passed to runStep.
     */
    private static final String STEP = "kd.mpscmm.msplan.example.mrp.CountPlanStep";

    @Before
    public void data() {
        Runner.load(JSON.parseObject("{'mrp_calclog': [], 'mrp_planprogram': [{'id': 9101, 'calcstepentry': [{'seq': 2, 'stepimpl': '" + STEP + "'},"
            + " {'seq': 1, 'stepimpl': '" + STEP + "'}]}, {'id': 9102, 'calcstepentry': [{'seq': 1, 'stepimpl': 'java.lang.Object'},"
            + " {'seq': 2, 'stepimpl': '" + STEP + "'}]}, {'id': 9103}]}"));
    }

    /**
     * The result is cast to whatever the caller assigns it to, so a wrong expected type fails only
     * at that assignment.
     */
    private static <T> T call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msplan", service, method, args);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, until the log has an endtime, and fails
     * with an AssertionError after that.
     */
    private static DynamicObject finished(Long ctxId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, "mrp_calclog");
            if (log.getString("endtime") != null) {
                // the stand-in's save rewrites the entries after the header: read again once it is done
                Thread.sleep(200L);
                return BusinessDataServiceHelper.loadSingle(ctxId, "mrp_calclog");
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("calculation did not end");
    }

    /**
     * Waits up to 100 times 50 ms for the step id to appear in the cache, then returns
     * "value:message" from the keys stepId and stepId+"msg". If the id never appears, the result
     * is "null:null".
     */
    private static String stepResult(String stepId) throws InterruptedException {
        for (int i = 0; i < 100 && CacheManager.getCache().get(stepId) == null; i++) {
            Thread.sleep(50L);
        }
        return CacheManager.getCache().get(stepId) + ":" + CacheManager.getCache().get(stepId + "msg");
    }

    @Test
    public void startCalcRunsConfiguredStepsAndRunStepReportsInCache() throws Exception {
        // initRuntime creates the log and returns its id, and startCalc given that id must return
        // the same id. The other tests call startCalc without an id and get a new one.
        Long ctxId = call("MRPCalcRuntimeService", "initRuntime", "mrp_calclog");
        assertEquals(ctxId, call("MRPCalcRuntimeService", "startCalc", ctxId, 9101L, 7L, "Plant", "A", "full", "mrp_calclog"));
        DynamicObject log = finished(ctxId);
        // "C" is the state expected once both steps of 9101 have run, with one step entry each.
        assertEquals("C", log.getString("calcstate"));
        assertEquals(2, log.getDynamicObjectCollection("stepentry").size());
        assertEquals("step 1 of plan 9101 for Plant, steps done before: 1", log.getDynamicObjectCollection("stepentry").get(1).getString("stepmsg"));
        // A single step with seq 5 in the same context sees the two steps the calculation already
        // finished.
        String stepId = call("MRPCalcRuntimeService", "runStep", STEP, 5, "mrp_calclog", ctxId);
        assertEquals("true:step 5 of plan 9101 for Plant, steps done before: 2", stepResult(stepId));
    }

    @Test
    public void stopCalcStopsARunningCalculation() throws Exception {
        // Stopped after 100 ms, which is expected to end the log in state "E".
        Long ctxId = call("MRPCalcRuntimeService", "startCalc", 9101L, 7L, "Plant", "A", "full", "mrp_calclog");
        Thread.sleep(100L);
        call("MRPCalcRuntimeService", "stopCalc", ctxId);
        DynamicObject log = finished(ctxId);
        assertEquals("E", log.getString("calcstate"));
        // the step running when stopped (if one had started) ends as failed and the second step never starts
        assertTrue(log.getDynamicObjectCollection("stepentry").size() < 2);
        for (DynamicObject step : log.getDynamicObjectCollection("stepentry")) {
            assertEquals("false", step.getString("stepstate"));
        }
    }

    @Test
    public void failingStepTerminatesAndPlanWithoutStepsIsRefused() throws Exception {
        // Plan 9102's first step class is java.lang.Object. The run must end in state "D" after
        // that one entry, with "wrong impl" in calcmsg.
        Long ctxId = call("MRPCalcRuntimeService", "startCalc", 9102L, 7L, "Plant", "A", "full", "mrp_calclog");
        DynamicObject log = finished(ctxId);
        assertEquals("D", log.getString("calcstate"));
        assertEquals(1, log.getDynamicObjectCollection("stepentry").size());
        assertTrue(log.getString("calcmsg").contains("wrong impl"));
        // A step class that does not exist reports "false" with the message "error" in the cache.
        assertEquals("false:error", stepResult(call("MRPCalcRuntimeService", "runStep", "no.such.Step", 0, "mrp_calclog", ctxId)));
        try {
            // Plan 9103 has no step entries, so startCalc must refuse it with a KDBizException
            // naming the plan id.
            call("MRPCalcRuntimeService", "startCalc", 9103L, 7L, "Plant", "A", "full", "mrp_calclog");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("9103"));
        }
    }

    /**
     * The service answers with a JSON string, and only its data array is kept, serialized again,
     * for comparison.
     */
    private static String loops(String boms) {
        return JSON.parseObject((String) call("MRPBOMCheckService", "bomCyclicCheck", boms)).getJSONArray("data").toJSONString();
    }

    @Test
    public void bomCyclicCheckFindsLoopAndNoneInTree() {
        // A uses B and B uses A; the extra row B to C is outside the loop. The loop is expected as
        // materials ["B","A"] with its two BOM rows.
        JSONObject loop = JSON.parseArray(loops("[{'materialid': 'A', 'entrymaterialid': 'B'}, {'materialid': 'B', 'entrymaterialid': 'A'},"
            + " {'materialid': 'B', 'entrymaterialid': 'C'}]")).getJSONObject(0);
        assertEquals("[\"B\",\"A\"]", loop.getJSONArray("materials").toJSONString());
        assertEquals(2, loop.getJSONArray("boms").size());
        // A diamond A to B and C, both to D, plus a row where D uses itself, is expected to give
        // no loop.
        assertEquals("[]", loops("[{'materialid': 'A', 'entrymaterialid': 'B'}, {'materialid': 'A', 'entrymaterialid': 'C'},"
            + " {'materialid': 'B', 'entrymaterialid': 'D'}, {'materialid': 'C', 'entrymaterialid': 'D'}, {'materialid': 'D', 'entrymaterialid': 'D'}]"));
    }

    @Test
    public void bomCyclicCheckBranches() {
        // A longer loop A-B-C-A is found through the ancestors.
        assertTrue(loops("[{'materialid': 'A', 'entrymaterialid': 'B'}, {'materialid': 'C', 'entrymaterialid': 'A'},"
            + " {'materialid': 'B', 'entrymaterialid': 'C'}]").contains("materials"));
        // An alternative C of child B that itself uses B is a loop through the replace plan.
        String alt = loops("[{'materialid': 'A', 'entrymaterialid': 'B', 'entryreplaceplan': 1}, {'materialid': 'A', 'entrymaterialid': 'C', 'entryreplaceplan': 1},"
            + " {'materialid': 'C', 'entrymaterialid': 'B'}]");
        // The result string is also the failure message, so a miss shows what was found.
        assertTrue(alt, alt.contains("\"B\"") && alt.contains("\"C\""));
        // A row whose replace plan is given as null has no replace plan.
        assertEquals("[]", loops("[{'materialid': 'A', 'entrymaterialid': 'B', 'entryreplaceplan': null}]"));
        try {
            // A blank input is refused before parsing with a KDBizException whose message is
            // exactly "bomJson is empty.".
            loops(" ");
            fail();
        } catch (KDBizException e) {
            assertEquals("bomJson is empty.", e.getMessage());
        }
    }
}
