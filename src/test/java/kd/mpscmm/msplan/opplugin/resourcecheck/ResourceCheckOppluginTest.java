/*
 * Drives ResourceCheckOpplugin through submit, audit and unaudit on msplan_resourcecheck, and
 * asserts on the error messages and on the records stored afterwards. Data comes either from
 * inline JSON loaded with Runner.load or from example files read by Runner.read. errors joins all
 * messages into one string, so a test can match substrings or compare the exact text.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Operation;
import kd.bos.stub.Runner;

public class ResourceCheckOppluginTest {

    /**
     * Returns a new list with a new plugin instance on every call, so no plugin state carries over
     * between tests.
     */
    private static List<Object> plugin() {
        List<Object> parts = new ArrayList<>();
        parts.add(new ResourceCheckOpplugin());
        return parts;
    }

    /**
     * Each message is followed by '|', so one error "X" gives "X|" and no errors give "".
     */
    private static String errors(OperationResult r) {
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : r.getAllErrorInfo()) {
            sb.append(e.getMessage()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void submitRefusesWritingSqlAndTrialRunsTheOthers() throws Exception {
        JSONObject data = Runner.read("examples/data/resourcecheck/submit.json");
        OperationResult r = Runner.op("msplan_resourcecheck", "submit", data, plugin(), new ArrayList<>());
        String errors = errors(r);
        // The joined messages are passed as the assertion text, so a failure shows what was
        // reported.
        assertEquals(errors, 2, r.getAllErrorInfo().size());
        // Exactly two errors are expected: one naming DELETE and one naming the missing table
        // t_pdm_nosuchtable. None may mention RC-GOOD, which must pass its trial run.
        assertTrue(errors.contains("DELETE") && errors.contains("t_pdm_nosuchtable") && !errors.contains("RC-GOOD"));
    }

    @Test
    public void auditKeepsOneDefaultPerMainEntity() {
        // Shared by all three checks, so each is enabled, default, and on the same main entity
        // pdm_mftbom.
        String check = "'status': 'B', 'enable': '1', 'isdefault': true, 'checkrange': 'A', 'checktype': 'C', 'mainentity': 'pdm_mftbom',"
            + " 'idsetfieldtag': 'id', 'javapluginclass': 'kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin.GetLoopErrorByBomExpandPlugin',"
            + " 'resultentitynumber': 'msplan_checkresult', 'resultfieldentry': [{'resultfieldflag': 'bizbillid', 'resultsrcfieldflag': 'id'}]";
        Runner.load(JSON.parseObject("{'bos_entityobject': [{'id': 'pdm_mftbom'}, {'id': 'msplan_checkresult'}], 'msplan_resourcecheck': ["
            + "{'id': 321, 'number': 'RC-1', " + check + "}, {'id': 322, 'number': 'RC-2', " + check + "}, {'id': 320, 'number': 'RC-0', " + check + "}]}"));
        // Only 321 and 322 are loaded and audited. 320 stays outside the batch but shares the main
        // entity.
        DynamicObject[] objs = BusinessDataServiceHelper.load("msplan_resourcecheck", "id,isdefault,enable,mainentity",
            new QFilter[] {new QFilter("id", "in", new Long[] {321L, 322L})});
        OperationResult r = Operation.run("msplan_resourcecheck", "audit", objs, OperateOption.create(), plugin());
        assertTrue(errors(r), r.isSuccess());
        // After audit only 321 keeps isdefault. Both 322 in the batch and 320 outside it are
        // cleared, which leaves one default for pdm_mftbom.
        assertTrue(BusinessDataServiceHelper.loadSingle(321L, "msplan_resourcecheck").getBoolean("isdefault"));
        assertFalse(BusinessDataServiceHelper.loadSingle(322L, "msplan_resourcecheck").getBoolean("isdefault"));
        assertFalse(BusinessDataServiceHelper.loadSingle(320L, "msplan_resourcecheck").getBoolean("isdefault"));
    }

    @Test
    public void auditOfABatchAuditsTheChecksTheValidatorPasses() throws Exception {
        OperationResult r = Runner.op("msplan_resourcecheck", "audit", Runner.read("examples/data/resourcecheck/audit.json"), plugin(), new ArrayList<>());
        // Exactly one message is expected, for RC-3's empty check range, and the trailing '|'
        // comes from errors.
        assertEquals("编码“RC-3”对应的检查范围为空。|", errors(r));
        StringBuilder saved = new StringBuilder();
        // A null filter loads every stored check, ordered by number.
        for (DynamicObject o : BusinessDataServiceHelper.load("msplan_resourcecheck", "number,status", null, "number")) {
            saved.append(o.getString("number")).append(':').append(o.getString("status")).append(' ');
        }
        // The stored listing holds exactly RC-1, RC-2 and RC-4, each with status C.
        assertEquals("RC-1:C RC-2:C RC-4:C ", saved.toString());
    }

    @Test
    public void unauditIsRefusedWhileAnAuditedGroupUsesTheCheck() {
        // RC-G is an audited group check (range B) whose groupcheckentry points at 331 (RC-A).
        Runner.load(JSON.parseObject("{'msplan_resourcecheck': [{'id': 331, 'number': 'RC-A', 'checkrange': 'A', 'status': 'C'},"
            + "{'id': 332, 'number': 'RC-G', 'checkrange': 'B', 'status': 'C', 'groupcheckentry': [{'resourcecheckitem': 331}]}]}"));
        OperationResult r = Operation.run("msplan_resourcecheck", "unaudit",
            new DynamicObject[] {BusinessDataServiceHelper.loadSingle(331L, "msplan_resourcecheck")}, OperateOption.create(), plugin());
        // The refusal names the check being unaudited and lists the referring group in brackets.
        assertTrue(errors(r), errors(r).contains("RC-A") && errors(r).contains("[RC-G]"));
    }
}
